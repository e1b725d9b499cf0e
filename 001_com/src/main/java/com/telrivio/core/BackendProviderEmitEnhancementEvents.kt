package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Serialise one EnhancementRequest and stream the SSE reply into typed events. */
fun BackendProvider.enhanceOnce(
    request: EnhancementRequest,
): Flow<EnhancementEvent> = flow {
    val bodyJson = JSONObject().apply {
        put("rawTranscript", request.rawTranscript)
        put("hints", JSONArray().apply { request.hints.forEach { put(BackendProvider.hintJson(it)) } })
        put("mode", request.mode.raw)
        request.systemOverride?.let { put("system", it) }
        request.userOverride?.let { put("userOverride", it) }
        request.chunk?.let { c ->
            put("chunk", JSONObject().apply {
                put("index", c.index)
                put("startsMidThought", c.startsMidThought)
                put("endsMidThought", c.endsMidThought)
                put("previousContext", c.previousContext)
                put("nextContext", c.nextContext)
                put("retry", c.retry)
            })
        }
        request.boundaryRepair?.let { b ->
            put("boundaryRepair", JSONObject().apply {
                put("left", b.left)
                put("right", b.right)
            })
        }
        // Context is omitted entirely unless isMeaningful holds.
        request.context?.takeIf { it.isMeaningful }?.let { c ->
            put("context", JSONObject().apply {
                put("kind", c.kind.wire)
                put("app", c.app)
                put("field", c.field)
                put("sample", c.sample)
            })
        }
        // Language is sent only when it is not English; English requests omit the field.
        request.language?.takeIf { !DictationPipeline.isEnglishLang(it) }
            ?.let { put("language", it) }
        request.scriptMode?.let { put("scriptMode", it) }
    }.toString()

    val builder = functionRequest("enhance")
        .post(bodyJson.toRequestBody(jsonMedia))
        .header("Accept", "text/event-stream")
    request.takeId?.let { builder.header("X-Take-Id", it) }
    val httpRequest = builder.build()

    // Streaming client: no whole-call callTimeout, a read timeout between
    // bytes instead. `newBuilder()` shares the base client's connection pool.
    val streamingClient = baseClient.newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    val call = streamingClient.newCall(httpRequest)

    var finishedNormally = false
    coroutineScope {
        // Bridge coroutine cancellation to okhttp so a collector that stops
        // the collection aborts the in-flight request; the `finally` below
        // ends the bridge once the request is over.
        val cancelBridge = launch {
            try {
                awaitCancellation()
            } finally {
                if (!finishedNormally) call.cancel()
            }
        }
        try {
            val response = try {
                call.execute()
            } catch (e: InterruptedIOException) {
                throw DictateException.Timeout
            } catch (e: IOException) {
                // If the failure came from cancelling the call, this throws the cancellation
                // instead of a Network error.
                currentCoroutineContext().ensureActive()
                throw DictateException.Network(e.message ?: "network error")
            }
            response.use { resp ->
                if (!resp.isSuccessful) {
                    // The error body is cut to 2000 characters for the exception detail.
                    val detail = resp.body?.string()?.take(2000).orEmpty()
                    throw DictateException.Http(resp.code, detail)
                }
                val source = resp.body?.source()
                    ?: throw DictateException.Network("no response body")
                val parser = SseParser()
                while (true) {
                    // Checked per line so a cancelled collector stops before the next read.
                    currentCoroutineContext().ensureActive()
                    val line = try {
                        source.readUtf8Line()
                    } catch (e: InterruptedIOException) {
                        currentCoroutineContext().ensureActive()
                        throw DictateException.Timeout
                    } catch (e: IOException) {
                        // A cancel closes the stream under the read; surface
                        // it as a cancellation rather than a network error.
                        currentCoroutineContext().ensureActive()
                        throw DictateException.Network(e.message ?: "stream aborted")
                    } ?: break
                    // readUtf8Line strips the terminator; restoring "\n" keeps blank lines visible
                    // to the parser as frame separators.
                    val frameBytes = (line + "\n").toByteArray(Charsets.UTF_8)
                    for (event in parser.consume(frameBytes)) emit(event)
                }
                // Flush any event left pending without a closing blank line.
                for (event in parser.finish()) emit(event)
            }
        } finally {
            // Must be set before cancelling the bridge so its finally does not cancel the call.
            finishedNormally = true
            cancelBridge.cancel()
        }
    }
}
