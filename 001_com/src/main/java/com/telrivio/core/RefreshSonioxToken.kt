package com.telrivio.core

/** Asks the token provider for a fresh token after [token] was rejected as unauthorized. */
internal suspend fun BackendProvider.refreshSonioxToken(token: String): String =
    tokens.refreshAfterUnauthorized(token)
