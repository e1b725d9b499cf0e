package com.telrivio.core

/**
 * Implementations must supply the first three methods; the rest default to no-ops or null.
 */
interface DurableAsrCheckpointSink {
    fun enqueuePreparedRequest(request: PreparedDurableAsrRequest)
    fun enqueueReceivedResponse(response: ReceivedDurableAsrResponse)
    fun enqueueParsedResult(result: ParsedDurableAsrResult)
    fun enqueueRejectedResponse(response: RejectedDurableAsrResponse) = Unit

    /**
     * Records the request before its response and result, so both follow a request keyed by the
     * same identity.
     */
    fun enqueueDiscoveredCompletion(completion: DiscoveredDurableAsrCompletion) {
        enqueuePreparedRequest(completion.request)
        enqueueReceivedResponse(ReceivedDurableAsrResponse(completion.request.identity, completion.responseBytes))
        enqueueParsedResult(ParsedDurableAsrResult(completion.request.identity, completion.resultBytes))
    }

    /**
     * Returns null unless overridden, so there is nothing to recover by default.
     */
    fun recoveredChunkPrimaryRequest(sequence: Int, manualRetryGeneration: Int): PreparedDurableAsrRequest? = null
    fun enqueuePlannedChunk(entry: DurableChunkPlanEntry) = Unit
    fun enqueueChunkResolution(sequence: Int, resolution: String) = Unit
    fun enqueueChunkPlanSeal(totalSamples: Long) = Unit
}
