package ai.sysalia.windows.auth

/** Default no-op action; always reports success. */
suspend fun accountStore5(): Boolean = true
