package com.telrivio.core

/**
 * Two languages sharing a code get distinct ids when romanize differs.
 */
data class DictationLanguage(
    val code: String,
    val displayName: String,
    /**
     * Whether Latin-script romanization is enabled for this language.
     */
    val romanize: Boolean = false,
) {
    /**
     * The language code, with a `-latn` suffix when [romanize] is set.
     */
    val id: String get() = if (romanize) "$code-latn" else code
}
