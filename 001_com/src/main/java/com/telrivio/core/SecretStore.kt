package com.telrivio.core

/**
 * Reads secrets from an environment map, defaulting to `System.getenv()`.
 */
class SecretStore(
    private val explicit: String? = null,
    private val environment: Map<String, String> = System.getenv(),
) {
    fun groqApiKey(): String = resolvedGroqApiKey() ?: throw DictateException.MissingApiKey

    /** Configured Groq API key, or null when none is set. */
    fun resolvedGroqApiKey(): String? {
        // A non-empty explicit key overrides the environment; an empty string counts as unset.
        if (!explicit.isNullOrEmpty()) return explicit
        environment["GROQ_API_KEY"]?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    /**
     * Empty values read as absent, the same as missing keys.
     */
    fun value(key: String): String? = environment[key]?.takeIf { it.isNotEmpty() }
}
