package ai.sysalia.windows.auth

/** Default no-op two-argument action; always reports failure. */
suspend fun accountStore4(first: String, second: String): Boolean = false
