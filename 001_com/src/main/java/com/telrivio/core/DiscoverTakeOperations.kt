package com.telrivio.core

import java.util.UUID

import okhttp3.Request

internal class DiscoverTakeOperations(
    private val takeId: String,
    private val provider: BackendProvider
) {
    suspend fun discover(): DurableTakeOperationDiscovery {
        // Uppercase or non-canonical ids fail the require; malformed ones throw from
        // UUID.fromString.
        require(takeId.lowercase() == UUID.fromString(takeId).toString()) {
            "takeId must be a lowercase UUID"
        }
        var bearer = provider.tokens.accessToken()
        var refreshed = false
        while (true) {
            val request: Request = provider.functionRequest("transcribe", bearer)
                .url("${provider.config.url}/functions/v1/transcribe?take_id=$takeId")
                .get()
                .build()
            val response = provider.executeDurableTranscriptionCall(provider.baseClient, request)
            val status = response.code
            val retryAfter = response.header("Retry-After")
            // Status and Retry-After are read first; use closes the response once the body is
            // read.
            val body = response.use { it.body?.string().orEmpty() }
            if (status == 200) return DurableTakeOperationDiscovery.parse(body, takeId)
            // A single token refresh is attempted on the first 401.
            if (status == 401 && !refreshed) {
                refreshed = true
                bearer = provider.tokens.refreshAfterUnauthorized(bearer)
                continue
            }
            // Any other status, or a second 401 after refreshing, surfaces with its body and
            // Retry-After.
            throw DictateException.Http(status, body, retryAfter)
        }
    }
}
