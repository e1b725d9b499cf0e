package com.telrivio.core

/**
 * Turns the take's selected languages and the route's first-stream context mode into the Soniox
 * session settings: base-code language hints, strictness, language identification and the context
 * terms actually attached.
 */
object SonioxLanguagePolicy {
    enum class ContextMode { NONE, DICTIONARY_TERMS_V2 }

    data class Plan(
        val languageHints: List<String>,
        val strictHints: Boolean,
        val enableLanguageIdentification: Boolean,
        val contextTerms: List<String>,
    )

    /** "en-US", "EN_gb" and " en " all give "en"; a blank code gives "". */
    fun normalizeBaseCode(code: String): String =
        code.trim().lowercase().substringBefore('-').substringBefore('_')

    fun config(
        languages: List<String>,
        contextMode: ContextMode,
        contextEntries: List<String>,
    ): Plan {
        val hints = languages.map(::normalizeBaseCode).filter { it.isNotEmpty() }.distinct()
        return Plan(
            languageHints = hints,
            // Hints restrict recognition only when the user chose languages; several hints need
            // identification to tell which one was spoken.
            strictHints = hints.isNotEmpty(),
            enableLanguageIdentification = hints.size > 1,
            contextTerms = when (contextMode) {
                ContextMode.NONE -> emptyList()
                ContextMode.DICTIONARY_TERMS_V2 -> contextEntries.filter { it.isNotBlank() }
            },
        )
    }
}
