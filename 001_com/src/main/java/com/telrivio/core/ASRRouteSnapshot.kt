package com.telrivio.core

data class ASRRouteSnapshot(
    val route: ASRRoute,
    val routeConfigVersion: Int,
    val sessionReferenceId: String,
    val keyExpiryEpochMs: Long?,
    val maxSessionDurationSeconds: Double,
    val contextMode: SonioxFirstStreamContextMode = SonioxFirstStreamContextMode.NONE,
) {
    /**
     * Always "groq". It is not a constructor parameter, so copy() and equals ignore it.
     */
    val recoveryEngine: String = "groq"
}
