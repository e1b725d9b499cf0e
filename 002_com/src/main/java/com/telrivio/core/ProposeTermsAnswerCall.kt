/*
 * Posts inserted and final text plus candidate terms to the propose-terms backend function under a
 * learning contract, and parses the reply. A second request, identical except for its contract, is
 * sent only when the first reply's acknowledged contract yields a retry contract that also
 * commits. In every other case the first body is parsed.
 */
package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

private suspend fun BackendProvider.proposeTermsAnswerCall(
    candidates: List<String>,
    inserted: String,
    final: String
): TermProposerAnswer {
    // Copies the candidates so both requests and the parsing see one fixed list.
    val requestedCandidates = candidates.toList()
    // Read before any request, so the commit below is checked against the generation that was
    // current when this call began.
    val requestGeneration = BackendProvider.learningContractGeneration
    val firstContract = BackendProvider.negotiatedLearningContract
        ?: "contextual-versioned-v3"
    val client = baseClient.newBuilder()
        .callTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .build()
    val firstBody = executeBody(
        client,
        functionRequest("propose-terms")
            .post(
                payloadFor(
                    inserted,
                    final,
                    requestedCandidates,
                    firstContract
                ).toString()
                    .toRequestBody(jsonMedia)
            )
            .build()
    )
    // Null means the first reply needs no retry, so it is parsed as the answer.
    val fallback = BackendProvider.learningContractRetry(
        requested = firstContract,
        acknowledged = acknowledgedContract(firstBody)
    ) ?: return BackendProvider.parseAnswer(firstBody, requestedCandidates)
    // Committing uses the generation read before the first request. A null result keeps the first
    // answer.
    val retryContract = BackendProvider.commitNegotiatedLearningContract(
        fallback,
        requestGeneration
    ) ?: return BackendProvider.parseAnswer(firstBody, requestedCandidates)
    val retryBody = executeBody(
        client,
        functionRequest("propose-terms")
            .post(
                payloadFor(
                    inserted,
                    final,
                    requestedCandidates,
                    retryContract
                ).toString()
                    .toRequestBody(jsonMedia)
            )
            .build()
    )
    return BackendProvider.parseAnswer(retryBody, requestedCandidates)
}

private fun executeBody(client: OkHttpClient, request: Request): String {
    val response = try {
        client.newCall(request).execute()
    } catch (error: InterruptedIOException) {
        throw DictateException.Timeout
    } catch (error: IOException) {
        throw DictateException.Network(error.message ?: "network error")
    }
    response.use { completed ->
        val body = completed.body?.string().orEmpty()
        if (!completed.isSuccessful) throw DictateException.Http(completed.code, body)
        return body
    }
}

private fun payloadFor(
    inserted: String,
    final: String,
    candidates: List<String>,
    learningContract: String
) = JSONObject().apply {
    put("inserted", inserted)
    put("final", final)
    // The candidates key is left out entirely when the list is empty.
    if (candidates.isNotEmpty()) put("candidates", JSONArray(candidates))
    put("learningContract", learningContract)
}
