package com.telrivio.core

/**
 * Equality covers every field, so records differ if any response field differs.
 */
data class DurableDiscoveredOperation(
    val identity: AsrRequestIdentity,
    val state: String,
    val authorizedAt: String,
    val expiresAt: String,
    val retryAfterSeconds: Long?,
    val errorCode: String?,
    val recipe: DurableDiscoveredAsrRecipe,
    val responseStatus: Int?,
    val responseContentType: String?,
    val responseBody: String?,
    val responseSha256: String?,
)
