package com.telrivio.core

/**
 * The supported dictation languages, plus helpers that map selected ids and
 * language names to language codes.
 */
object DictationLanguages {

    val all: List<DictationLanguage> = listOf(
        DictationLanguage("en", "English"),
        DictationLanguage("af", "Afrikaans"),
        DictationLanguage("sq", "Albanian"),
        DictationLanguage("am", "Amharic"),
        DictationLanguage("ar", "Arabic"),
        DictationLanguage("hy", "Armenian"),
        DictationLanguage("as", "Assamese"),
        DictationLanguage("az", "Azerbaijani"),
        DictationLanguage("ba", "Bashkir"),
        DictationLanguage("eu", "Basque"),
        DictationLanguage("be", "Belarusian"),
        DictationLanguage("bn", "Bengali"),
        DictationLanguage("bs", "Bosnian"),
        DictationLanguage("br", "Breton"),
        DictationLanguage("bg", "Bulgarian"),
        DictationLanguage("my", "Burmese"),
        DictationLanguage("yue", "Cantonese"),
        DictationLanguage("ca", "Catalan"),
        DictationLanguage("zh", "Chinese"),
        DictationLanguage("hr", "Croatian"),
        DictationLanguage("cs", "Czech"),
        DictationLanguage("da", "Danish"),
        DictationLanguage("nl", "Dutch"),
        DictationLanguage("et", "Estonian"),
        DictationLanguage("fo", "Faroese"),
        DictationLanguage("fi", "Finnish"),
        DictationLanguage("fr", "French"),
        DictationLanguage("gl", "Galician"),
        DictationLanguage("ka", "Georgian"),
        DictationLanguage("de", "German"),
        DictationLanguage("el", "Greek"),
        DictationLanguage("gu", "Gujarati"),
        DictationLanguage("ht", "Haitian Creole"),
        DictationLanguage("ha", "Hausa"),
        DictationLanguage("haw", "Hawaiian"),
        DictationLanguage("he", "Hebrew"),
        DictationLanguage("hi", "Hindi"),
        DictationLanguage("hu", "Hungarian"),
        DictationLanguage("is", "Icelandic"),
        DictationLanguage("id", "Indonesian"),
        DictationLanguage("it", "Italian"),
        DictationLanguage("ja", "Japanese"),
        DictationLanguage("jw", "Javanese"),
        DictationLanguage("kn", "Kannada"),
        DictationLanguage("kk", "Kazakh"),
        DictationLanguage("km", "Khmer"),
        DictationLanguage("ko", "Korean"),
        DictationLanguage("lo", "Lao"),
        DictationLanguage("la", "Latin"),
        DictationLanguage("lv", "Latvian"),
        DictationLanguage("ln", "Lingala"),
        DictationLanguage("lt", "Lithuanian"),
        DictationLanguage("lb", "Luxembourgish"),
        DictationLanguage("mk", "Macedonian"),
        DictationLanguage("mg", "Malagasy"),
        DictationLanguage("ms", "Malay"),
        DictationLanguage("ml", "Malayalam"),
        DictationLanguage("mt", "Maltese"),
        DictationLanguage("mi", "Maori"),
        DictationLanguage("mr", "Marathi"),
        DictationLanguage("mn", "Mongolian"),
        DictationLanguage("ne", "Nepali"),
        DictationLanguage("no", "Norwegian"),
        DictationLanguage("nn", "Norwegian Nynorsk"),
        DictationLanguage("oc", "Occitan"),
        DictationLanguage("ps", "Pashto"),
        DictationLanguage("fa", "Persian"),
        DictationLanguage("pl", "Polish"),
        DictationLanguage("pt", "Portuguese"),
        DictationLanguage("pa", "Punjabi"),
        DictationLanguage("ro", "Romanian"),
        DictationLanguage("ru", "Russian"),
        DictationLanguage("sa", "Sanskrit"),
        DictationLanguage("sr", "Serbian"),
        DictationLanguage("sn", "Shona"),
        DictationLanguage("sd", "Sindhi"),
        DictationLanguage("si", "Sinhala"),
        DictationLanguage("sk", "Slovak"),
        DictationLanguage("sl", "Slovenian"),
        DictationLanguage("so", "Somali"),
        DictationLanguage("es", "Spanish"),
        DictationLanguage("su", "Sundanese"),
        DictationLanguage("sw", "Swahili"),
        DictationLanguage("sv", "Swedish"),
        DictationLanguage("tl", "Tagalog"),
        DictationLanguage("tg", "Tajik"),
        DictationLanguage("ta", "Tamil"),
        DictationLanguage("tt", "Tatar"),
        DictationLanguage("te", "Telugu"),
        DictationLanguage("th", "Thai"),
        DictationLanguage("bo", "Tibetan"),
        DictationLanguage("tr", "Turkish"),
        DictationLanguage("tk", "Turkmen"),
        DictationLanguage("uk", "Ukrainian"),
        DictationLanguage("ur", "Urdu"),
        DictationLanguage("uz", "Uzbek"),
        DictationLanguage("vi", "Vietnamese"),
        DictationLanguage("cy", "Welsh"),
        DictationLanguage("yi", "Yiddish"),
        DictationLanguage("yo", "Yoruba"),
        DictationLanguage("hi", "Hinglish (experimental)", romanize = true),
    )

    /**
     * The first entry is the default, so English must stay at the head of the list; moving another
     * entry up changes every fallback below.
     */
    val default: DictationLanguage = all.first()

    /**
     * The first entry whose id matches wins, and an unknown id falls back to the default instead
     * of failing, so callers never get null.
     */
    fun byId(id: String?): DictationLanguage =
        all.firstOrNull { it.id == id } ?: default

    /**
     * Resolve a list of selected ids into the language codes to send.
     *   - empty list → English
     *   - otherwise  → the distinct codes of the selected languages
     *
     * Returns (codes, shouldRomanizePrompt).
     */
    fun resolve(ids: List<String>): Pair<List<String>, Boolean> {
        // No selection means English with no romanization; this returns the literal "en", not the
        // default's code.
        if (ids.isEmpty()) {
            return listOf("en") to false
        }
        // One romanizing selection is enough to set the flag for the whole request, even when
        // other languages are also selected.
        val hasRomanize = ids.any { byId(it).romanize }
        // Unknown ids are not dropped here: they resolve to the default's code. distinct() keeps
        // first-occurrence order, so ["fr", "xx", "fr"] gives ["fr", default code].
        val preservedCodes = ids
            .map { byId(it).code }
            .distinct()
        val codes = if (preservedCodes.isEmpty()) {
            listOf("en")
        } else {
            preservedCodes
        }
        return codes to hasRomanize
    }

    /** True when [id] names one of [all]. */
    fun isSupported(id: String): Boolean = all.any { it.id == id }

    /** Drop unknown and duplicate ids; falls back to the default language. */
    fun sanitize(ids: List<String>): List<String> {
        // Unlike resolve, unknown ids are removed rather than mapped to the default. Order of
        // first occurrence is kept, so ["de", "zz", "en", "de"] gives ["de", "en"].
        val valid = ids.filter { id -> all.any { it.id == id } }.distinct()
        // The result is never empty, so a stored selection always names at least one real
        // language.
        return if (valid.isEmpty()) listOf(default.id) else valid
    }

    /**
     * Map a language name (any casing, surrounding whitespace allowed) to its
     * language code. Unknown inputs are passed through lowercased/trimmed.
     */
    fun whisperLangCode(raw: String): String {
        // Kotlin's lowercase() does not depend on the device locale, so names containing "i" match
        // the keys under any locale. Only outer whitespace is trimmed.
        val lower = raw.trim().lowercase()
        // Blank input gives "" rather than any language code.
        if (lower.isEmpty()) return ""

        // Keys must be lowercase, and multi-word keys use a single space, because lookup uses only
        // the trimmed, lowercased input; "haitian  creole" with two spaces does not match. Aliases
        // such as "castilian", "flemish" and "mandarin" map to the same codes as the main names.
        val fromName = mapOf(
            "afrikaans" to "af", "albanian" to "sq", "amharic" to "am", "arabic" to "ar",
            "armenian" to "hy", "assamese" to "as", "azerbaijani" to "az", "bashkir" to "ba",
            "basque" to "eu", "belarusian" to "be", "bengali" to "bn", "bosnian" to "bs",
            "breton" to "br", "bulgarian" to "bg", "burmese" to "my", "cantonese" to "yue",
            "castilian" to "es", "catalan" to "ca", "chinese" to "zh",
            "croatian" to "hr", "czech" to "cs", "danish" to "da", "dutch" to "nl",
            "english" to "en", "estonian" to "et", "faroese" to "fo", "finnish" to "fi",
            "flemish" to "nl", "french" to "fr", "galician" to "gl", "georgian" to "ka",
            "german" to "de", "greek" to "el", "gujarati" to "gu", "haitian" to "ht",
            "haitian creole" to "ht", "hausa" to "ha", "hawaiian" to "haw", "hebrew" to "he",
            "hindi" to "hi", "hungarian" to "hu", "icelandic" to "is", "indonesian" to "id",
            "italian" to "it", "japanese" to "ja", "javanese" to "jw", "kannada" to "kn",
            "kazakh" to "kk", "khmer" to "km", "korean" to "ko", "lao" to "lo", "latin" to "la",
            "latvian" to "lv", "letzeburgesch" to "lb", "lingala" to "ln", "lithuanian" to "lt",
            "luxembourgish" to "lb", "macedonian" to "mk", "malagasy" to "mg", "malay" to "ms",
            "malayalam" to "ml", "maltese" to "mt", "mandarin" to "zh", "maori" to "mi",
            "marathi" to "mr", "moldavian" to "ro", "moldovan" to "ro", "mongolian" to "mn",
            "myanmar" to "my", "nepali" to "ne", "norwegian" to "no", "norwegian nynorsk" to "nn",
            "nynorsk" to "nn", "occitan" to "oc", "panjabi" to "pa", "pashto" to "ps",
            "persian" to "fa", "polish" to "pl", "portuguese" to "pt", "punjabi" to "pa",
            "pushto" to "ps", "romanian" to "ro", "russian" to "ru", "sanskrit" to "sa",
            "serbian" to "sr", "shona" to "sn", "sindhi" to "sd", "sinhala" to "si",
            "sinhalese" to "si", "slovak" to "sk", "slovenian" to "sl", "somali" to "so",
            "spanish" to "es", "sundanese" to "su", "swahili" to "sw", "swedish" to "sv",
            "tagalog" to "tl", "tajik" to "tg", "tamil" to "ta", "tatar" to "tt",
            "telugu" to "te", "thai" to "th", "tibetan" to "bo", "turkish" to "tr",
            "turkmen" to "tk", "ukrainian" to "uk", "urdu" to "ur", "uzbek" to "uz",
            "valencian" to "ca", "vietnamese" to "vi", "welsh" to "cy", "yiddish" to "yi",
            "yoruba" to "yo",
        )
        // Examples: " French " gives "fr", "Mandarin" gives "zh", and "FR" is not a key, so it
        // passes through as "fr".
        fromName[lower]?.let { return it }

        // Unknown names pass through as given, trimmed and lowercased.
        return lower
    }

}
