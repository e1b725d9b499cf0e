/*
 * Delegates content type, length and bytes to the wrapped upload body, and records timing marks on
 * the trace each time writing begins.
 */
package com.telrivio.core

import okhttp3.RequestBody

import okio.BufferedSink

/** Wraps an ASR upload body and marks the first upload byte on the take's timing trace. */
private class TranscribeRequestBody(
    private val rawRequestBody: RequestBody,
    private val options: TranscriptionOptions,
    private val trace: TakeTimingTrace,
    private val chunkSequence: Int?
) : RequestBody() {
    override fun contentType() = rawRequestBody.contentType()
    override fun contentLength() = rawRequestBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // An operation kind starting with chunk/ selects the chunk stage. Any other kind, or a
        // null kind, selects the ASR stage.
        val stage = if (options.operationKind?.startsWith("chunk/") == true) {
            TakeTimingTrace.Stage.CHUNK_FIRST_UPLOAD_BYTE
        } else {
            TakeTimingTrace.Stage.ASR_FIRST_UPLOAD_BYTE
        }
        trace.mark(stage)
        chunkSequence?.let { trace.markChunk(it, TakeTimingTrace.ChunkStage.FIRST_UPLOAD_BYTE) }
        rawRequestBody.writeTo(sink)
    }
}
