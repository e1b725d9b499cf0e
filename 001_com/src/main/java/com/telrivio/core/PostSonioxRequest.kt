package com.telrivio.core

import java.util.concurrent.TimeUnit
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun BackendProvider.postSonioxRequest(
    deadlineNanos: Long,
    name: String,
    token: String,
    payload: ByteArray,
): BackendProvider.SonioxHttpResponse {
    // Throws IllegalStateException when nothing is left of the wall.
    val remainingMs = checkNotNull(sonioxRemainingMillis(deadlineNanos)) {
        "soniox wall expired"
    }
    val request = functionRequest(name, token)
        .header("Content-Type", "application/json")
        .post(payload.toRequestBody(jsonMedia))
        .build()
    // Cap this call at the wall's remainder so one hung socket can't outlive it.
    val httpClient = baseClient.newBuilder()
        .callTimeout(remainingMs, TimeUnit.MILLISECONDS)
        .build()
    // Runs a blocking call on the current thread. The body is read inside use, before the response
    // is closed.
    return httpClient.newCall(request).execute().use { resp ->
        BackendProvider.SonioxHttpResponse(
            code = resp.code,
            retryAfter = resp.header("Retry-After"),
            body = resp.body?.string().orEmpty(),
        )
    }
}
