package ai.sysalia.windows.auth

/** Default no-op two-argument action; always reports failure. */
suspend fun accountStore3(first: String, second: String): Boolean = false
