/*
 * Runs one blocking OkHttp call inside a coroutine scope and turns its streamed body into emitted
 * enhancement events. A sibling job does nothing until the scope is cancelled, then aborts the
 * call unless the shared flag says the body already finished. Headers are read before the status
 * is checked, so the completeness callback also fires on error responses. The body is read line by
 * line into the parser, and trailing events are flushed once the stream ends.
 */
package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import okhttp3.Call

/**
 * The suspending body of `BackendProvider.enhanceOnce`: runs the call, parses the SSE stream and
 * emits each [EnhancementEvent] to this collector.
 *
 *  - **The cancel bridge.** A launched job cancels the call when the scope is cancelled before the
 *    request finished, so cancellation reaches the socket while the read blocks.
 *  - **Typed exceptions** ([DictateException.Timeout]/[DictateException.Network]) and the
 *    X-Soniox-Complete capture via [EnhancementRequest.onSonioxComplete].
 */
internal suspend fun FlowCollector<EnhancementEvent>.enhanceOnceBody(
    request: EnhancementRequest,
    call: Call,
    finishedNormally: Ref.BooleanRef,
) {
    coroutineScope {
        // UNDISPATCHED for the preview path: if the producer is cancelled after `call.execute()` returned,
        // send the abort to OkHttp before the blocking read can discover that socket.
        val cancelJob = launch(start = if (request.preview) CoroutineStart.UNDISPATCHED else CoroutineStart.DEFAULT) {
            try {
                awaitCancellation()
            } finally {
                // Reads the flag that the outer finally sets, so cancelling this job after a
                // normal finish leaves the call alone.
                if (!finishedNormally.element) call.cancel()
            }
        }

        try {
            // UNDISPATCHED still permits fast-path execution before suspension. Rejecting here prevents a
            // cancellation that won the race from first handing a live response to the caller.
            if (request.preview) ensureActive()
            val response = try {
                call.execute()
            } catch (e: InterruptedIOException) {
                throw DictateException.Timeout
            } catch (e: IOException) {
                // If the failure came from the bridge cancelling the call, this throws the
                // CancellationException instead of a Network error.
                currentCoroutineContext().ensureActive()
                throw DictateException.Network(e.message ?: "network error")
            }

            response.use { resp ->
                // The completeness tap. Absent/unknown header → callback not invoked.
                request.onSonioxComplete?.let { onComplete ->
                    val s = SonioxWire.completionState(resp.header("X-Soniox-Complete"))
                    // Only the completion value decides whether the callback runs; the winner
                    // value is passed without being checked.
                    if (s != null) {
                        onComplete(
                            s,
                            SonioxWire.completionState(resp.header("X-Soniox-Winner")),
                        )
                    }
                }

                if (!resp.isSuccessful) {
                    // The error body is capped at 2000 characters, and a missing body gives an
                    // empty string.
                    val body = resp.body?.string()?.take(2000) ?: ""
                    throw DictateException.Http(resp.code, body)
                }

                // A success that is not a plain 200 is rejected for preview requests.
                if (request.preview && resp.code != HttpURLConnection.HTTP_OK) {
                    // For example, a 204 passes isSuccessful but is rejected here for preview
                    // requests, while non-preview requests accept any 2xx.
                    throw DictateException.Http(resp.code, "")
                }

                val source = resp.body?.source() ?: throw DictateException.Network("no response body")
                // The effort the server actually ran and its timing segments, taken from the headers.
                val meta =
                    CleanupResponseMeta.fromHeaders(
                        effort = resp.header("X-Cleanup-Effort"),
                        serverTiming = resp.header("Server-Timing"),
                        isolateBoot = resp.header("X-Isolate-Boot"),
                    )

                // Pull-based reader: readUtf8Line() returns one line at a time, or null at end of stream.
                val parser = SseParser()
                while (true) {
                    // Checked once per line, so cancellation stops the loop between reads even
                    // while data keeps arriving.
                    currentCoroutineContext().ensureActive()
                    val line =
                        try {
                            source.readUtf8Line()
                        } catch (e: InterruptedIOException) {
                            currentCoroutineContext().ensureActive()
                            throw DictateException.Timeout
                        } catch (e: IOException) {
                            currentCoroutineContext().ensureActive()
                            throw DictateException.Network(e.message ?: "stream aborted")
                        } ?: break
                    // SseParser splits on '\n'; re-append the newline that readUtf8Line() stripped.
                    for (event in parser.consume((line + "\n").toByteArray())) {
                        // Events from one line are emitted in parser order, and emit may suspend
                        // until the collector is ready.
                        emit(event)
                    }
                }
                // Stream ended: finish() yields the trailing events for whatever was accumulated;
                // a Done event carries the header metadata.
                for (event in parser.finish()) {
                    emit(
                        when {
                            // Only Done events get the header metadata, and only when fromHeaders
                            // returned one; every other event passes through unchanged.
                            event is EnhancementEvent.Done && meta != null -> event.copy(meta = meta)
                            else -> event
                        },
                    )
                }
            }
        } finally {
            // This runs on success, error and cancellation alike, and it sets the flag before
            // cancelling the bridge so that job's finally sees true.
            finishedNormally.element = true
            cancelJob.cancel()
        }
    }
}
