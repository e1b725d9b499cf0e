/*
 * Sends a dictation transcript to a cleanup backend and streams the parsed events back, and runs
 * blocking OkHttp calls so that coroutine cancellation reaches them. Both methods use the same
 * pattern. A child coroutine waits for cancellation and cancels the call unless a flag says the
 * call already finished, while the main path blocks in execute and turns IO failures into
 * DictateException. The enhance path builds a JSON body from an EnhancementRequest, chooses the
 * host and timeouts, and re-emits every event to the collector.
 */
package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class BackendProvider {

    /** One POST to `enhance`, streamed back as server-sent events. The target host is the one passed
     *  in, else the request's cleanup route, else Supabase. */
    private fun enhanceOnce(
        host: CleanupHost?,
        request: EnhancementRequest, prevLatency: String? = null, prevCapture: String? = null,
    ): Flow<EnhancementEvent> = flow {
        // The explicit host wins over the route. With a null host and no cleanupRoute, the request
        // goes to SUPABASE.
        val targetHost = host ?: request.cleanupRoute?.current ?: CleanupHost.SUPABASE
        val body = request.toJson().toString()

        // Redirects are disabled on the derived client, so a redirect response reaches asEvents
        // unchanged. A callTimeout of 0 sets no overall limit, so non-preview streams are bounded
        // only by the 60-second read timeout between reads.
        val httpRequest = functionRequest("enhance")
            .post(body.toRequestBody(jsonMedia))
            .header("Accept", "text/event-stream")
            .apply {
                // Each optional header is added only when its value is non-null.
                request.takeId?.let { header("X-Take-Id", it) }
                prevLatency?.let { header("X-Prev-Latency", it) }
                prevCapture?.let { header("X-Prev-Capture", it) }
                // Edge cleanup is served from its own endpoint.
                if (targetHost == CleanupHost.EDGE) url("https://cleanup.example/api/enhance")
            }
            .build()

        // Preview requests get a short timeout.
        val call = baseClient.newBuilder()
            .callTimeout(if (request.preview) 4_000L else 0L, TimeUnit.MILLISECONDS)
            .readTimeout(if (request.preview) 4_000L else 60_000L, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
            .newCall(httpRequest)
        // This flag is set in the finally block, so the bridge never cancels a call that has
        // already completed or failed on its own.
        var finishedNormally = false

        // Cancelling the collector cancels the in-flight call unless the stream already finished.
        coroutineScope {
            // This child only waits. If the collector is cancelled while execute blocks, the scope
            // cancels this child, and its finally cancels the call, which unblocks execute with an
            // IOException.
            val cancelBridge = launch { try { awaitCancellation() } finally { if (!finishedNormally) call.cancel() } }
            try {
                call.execute().use { response ->
                    response.asEvents(request.preview).collect { event ->
                        emit(event)
                    }
                }
            } catch (e: InterruptedIOException) {
                // If the failure came from cancellation, this rethrows the CancellationException,
                // so a cancelled collector is not reported as a timeout.
                currentCoroutineContext().ensureActive()
                // InterruptedIOException is caught before IOException because it is a subclass,
                // and OkHttp timeouts surface as it.
                throw DictateException.Timeout
            } catch (e: IOException) {
                currentCoroutineContext().ensureActive()
                throw DictateException.Network(e.message ?: "network error")
            } finally {
                finishedNormally = true
                // Without this, coroutineScope would wait forever for the bridge's
                // awaitCancellation and never return.
                cancelBridge.cancel()
            }
        }
    }

    /** Executes [request] on the calling thread; cancelling the calling coroutine cancels the call
     *  unless it has already finished. */
    private suspend fun executeDurableTranscriptionCall(client: OkHttpClient, request: Request): Response = coroutineScope {
        val call = client.newCall(request)
        // AtomicBoolean is used because the bridge coroutine may read the flag on another thread
        // than the one that sets it.
        val finishedNormally = AtomicBoolean(false)
        val cancelBridge = launch { try { awaitCancellation() } finally { if (!finishedNormally.get()) call.cancel() } }
        try {
            // The Response is returned open, so the caller owns it and must close it.
            call.execute()
        } catch (error: SSLException) {
            // SSLException is an IOException, so it must be caught first to be mapped through
            // mapSslFailure instead of becoming a generic network error.
            throw error.mapSslFailure()
        } catch (e: InterruptedIOException) {
            currentCoroutineContext().ensureActive()
            throw DictateException.Timeout
        } catch (error: IOException) {
            currentCoroutineContext().ensureActive()
            throw DictateException.Network(error.message ?: "network error")
        } finally {
            finishedNormally.set(true)
            // Cancelling the bridge lets coroutineScope return the response.
            cancelBridge.cancel()
        }
    }

}
