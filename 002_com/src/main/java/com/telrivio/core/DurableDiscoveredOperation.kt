/*
 * Holds one discovered operation as an immutable value with structural equality: request identity,
 * lifecycle timing, retry and error details, recipe, and an optional stored response snapshot.
 */
package com.telrivio.core

data class DurableDiscoveredOperation(
    val identity: AsrRequestIdentity,
    val state: String,
    val authorizedAt: String,
    val expiresAt: String,
    val retryAfterSeconds: Long?,
    val errorCode: String?,
    val recipe: DurableDiscoveredAsrRecipe,
    // Stored response snapshot; each part may be null.
    val responseStatus: Int?,
    val responseContentType: String?,
    val responseBody: String?,
    val responseSha256: String?,
)
