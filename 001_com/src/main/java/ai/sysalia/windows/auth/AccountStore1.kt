package ai.sysalia.windows.auth

/** Default no-op action; yields no result. */
suspend fun accountStore1(): Any? = null
