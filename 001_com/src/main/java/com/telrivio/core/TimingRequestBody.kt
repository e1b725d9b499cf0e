package com.telrivio.core

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class TimingRequestBody(
    private val rawRequestBody: RequestBody,
    private val options: TranscriptionOptions,
    private val trace: TakeTimingTrace,
    private val chunkSequence: Int?,
) : RequestBody() {
    override fun contentType(): MediaType? = rawRequestBody.contentType()

    override fun contentLength(): Long = rawRequestBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // A null operationKind counts as ASR. Only a "chunk/" prefix selects the chunk stage.
        val stage = if (options.operationKind?.startsWith("chunk/") == true) {
            TakeTimingTrace.Stage.CHUNK_FIRST_UPLOAD_BYTE
        } else {
            TakeTimingTrace.Stage.ASR_FIRST_UPLOAD_BYTE
        }
        // Marked before any byte is written, so this records when the upload starts.
        trace.mark(stage)
        chunkSequence?.let { trace.markChunk(it, TakeTimingTrace.ChunkStage.FIRST_UPLOAD_BYTE) }
        rawRequestBody.writeTo(sink)
    }
}
