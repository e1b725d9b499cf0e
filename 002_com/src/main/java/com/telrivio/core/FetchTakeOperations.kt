/*
 * Fetches a take's durable transcription operations with a GET carrying the take id as a query
 * parameter, and parses the 200 body into a DurableTakeOperationDiscovery.
 */
package com.telrivio.core

// Reads an owned take's durable transcription operations through the transcribe
// function, using the user's bearer token. A 401 is retried once with a refreshed
// token; any other non-200 status is thrown as DictateException.Http.
internal suspend fun BackendProvider.discoverTakeOperations(takeId: String): DurableTakeOperationDiscovery {
    // The take id must already be in canonical lowercase UUID form.
    val canonical = java.util.UUID.fromString(takeId).toString()
    // UUID.fromString also accepts shortened groups such as "1-1-1-1-1", which expand to a
    // different canonical string and are rejected here.
    if (canonical != takeId.lowercase()) throw IllegalArgumentException("takeId must be a lowercase UUID")
    var token = tokens.accessToken()
    // Allows only one refresh, so a second 401 with the new token is thrown instead of looping.
    var refreshed = false
    while (true) {
        val request = functionRequest("transcribe", token)
            .url("${config.url}/functions/v1/transcribe?take_id=$takeId")
            .get()
            .build()
        val response = executeDurableTranscriptionCall(baseClient, request)
        // Reads the code, header and body inside use, so the response is closed before any retry.
        val (code, retryAfter, body) = response.use { r ->
            Triple(r.code, r.header("Retry-After"), r.body?.string() ?: "")
        }
        when (code) {
            200 -> return DurableTakeOperationDiscovery.parse(body, takeId)
            401 -> {
                if (!refreshed) {
                    token = tokens.refreshAfterUnauthorized(token)
                    refreshed = true
                    continue
                }
                throw DictateException.Http(code, body, retryAfter)
            }
            else -> throw DictateException.Http(code, body, retryAfter)
        }
    }
}
