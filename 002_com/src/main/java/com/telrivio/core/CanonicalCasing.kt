/*
 * Adopts a proposed form of a word group only when it differs from the current form and the
 * misheard phrase by letter case alone, and the new casing comes from a manual edit, from a token
 * that sentence position cannot explain, or from an observed correction made mid-sentence. The
 * position side works on arrays of Unicode code points. Word starts are found by splitting on
 * whitespace and trimming edge punctuation. A word is mid-sentence when the nearest meaningful
 * code point before it on its line is a letter or digit. FinalPositions computes the code points
 * and word starts once for a final text and answers per-token queries. It answers "not
 * mid-sentence" whenever its start count disagrees with Tokenizer.
 */
package com.telrivio.core

/**
 * Decides which casing the canonical form of a word group keeps when a mutation proposes
 * a new form, and locates word starts and sentence positions in final text.
 *
 * Decisions are made on Unicode scalars and on the original text throughout, so case
 * mappings that change length neither mis-slice the text nor split a surrogate pair.
 */
object CanonicalCasing {

    /** Why the canonical words preceding a mutation exist. */
    sealed class MutationReason {
        /** The speaker edited the text directly; the proposed form is always taken. */
        object ManualEdit : MutationReason()

        /**
         * A correction observed from the engine's output. [midSentence] tells whether the
         * corrected word sits in the middle of a sentence.
         */
        data class ObservedCorrection(val midSentence: Boolean) : MutationReason()

        /** A rewrite the program made itself; the current casing is kept unless it could not have been manufactured. */
        object Derived : MutationReason()
    }

    /**
     * Resolves the casing the canonical form of one word group keeps.
     *
     * @param current the canonical words the group emits today, as one space-joined phrase.
     * @param misheard what the engine actually emitted, the phrase the mutation corrects.
     * @param proposed the candidate words the mutation puts in their place, joined the same way.
     * @return the trimmed candidate when its casing should be adopted, else [current].
     */
    fun resolvedCanonical(
        current: String,
        misheard: String,
        proposed: String,
        reason: MutationReason,
    ): String {
        val candidate = proposed.trim()
        // A blank candidate or one identical to the current form changes nothing.
        if (candidate.isEmpty() || candidate == current) return current
        // Manual edits skip every later check, so they are adopted even when the spelling changes.
        if (reason is MutationReason.ManualEdit) return candidate
        val replaced = misheard.trim()
        val candidateLower = candidate.lowercase()
        val currentLower = current.lowercase()
        // Only casing changes are resolved here; a different spelling keeps the current form.
        if (candidateLower != currentLower) return current
        // The misheard phrase must match case-insensitively too, so only a recasing of what the
        // engine emitted is considered; e.g. current "iphone", misheard "iphone", proposed
        // "iPhone" passes both checks.
        val replacedLower = replaced.lowercase()
        if (replacedLower != candidateLower) return current
        // A token such as "iPhone" or "API" is adopted for every reason, Derived included.
        if (hasUnmanufacturableCapitalization(candidate, current)) return candidate
        // What remains is a plain leading capital that sentence position could produce. "Hello"
        // replacing "hello" is taken only for an observed correction that sits mid-sentence, where
        // starting a sentence cannot explain the capital. ManualEdit already returned above and is
        // listed so the when stays exhaustive.
        return when (reason) {
            is MutationReason.ManualEdit, is MutationReason.Derived -> current
            is MutationReason.ObservedCorrection -> if (reason.midSentence) candidate else current
        }
    }

    /**
     * True when [candidate] introduces a token whose casing could not come from sentence
     * position alone. When the token counts differ, any such token in [candidate] counts;
     * otherwise only tokens that differ from their counterpart in [current].
     */
    fun hasUnmanufacturableCapitalization(candidate: String, current: String): Boolean {
        val currentTokens = whitespaceSeparatedTokens(current)
        val candTokens = whitespaceSeparatedTokens(candidate)
        // Unequal counts leave no pairing by position, so every candidate token is checked; e.g.
        // current "a b" against candidate "AB" gives sizes 2 and 1, and "AB" counts.
        if (currentTokens.size != candTokens.size) return candTokens.any { tokenCarriesChosenCasing(it) }
        // With equal counts, tokens are paired by index and an unchanged token never counts: "API
        // docs" to "API Docs" is false because "API" already existed and "Docs" has a single
        // leading capital.
        return candTokens.indices.any { idx ->
            currentTokens[idx] != candTokens[idx] && tokenCarriesChosenCasing(candTokens[idx])
        }
    }

    /**
     * True for a token with an uppercase letter after a lowercase one ("iPhone", "OAuth"),
     * or with at least two letters that are all uppercase ("API").
     */
    fun tokenCarriesChosenCasing(token: String): Boolean {
        // First pass: an uppercase code point anywhere after a lowercase one proves chosen casing,
        // e.g. "iPhone" at "P" or "McDonald" at "D"; a leading capital alone never triggers it.
        var seenLower = false
        var offset = 0
        while (offset < token.length) {
            val cp = token.codePointAt(offset)
            if (Character.isLowerCase(cp)) seenLower = true
            else if (Character.isUpperCase(cp) && seenLower) return true
            offset += Character.charCount(cp)
        }
        // Second pass counts letters only and skips digits and punctuation: "API" has 3 of 3
        // capitals and "U.S." has 2 of 2, so both are true, while "A" and "4K" have one letter
        // each and are false.
        var letters = 0
        var capitalLetters = 0
        offset = 0
        while (offset < token.length) {
            val cp = token.codePointAt(offset)
            if (!Character.isLetter(cp)) {
                offset += Character.charCount(cp)
                continue
            }
            letters++
            if (Character.isUpperCase(cp)) capitalLetters++
            offset += Character.charCount(cp)
        }
        return letters >= 2 && letters == capitalLetters
    }

    /**
     * Both codePoints and starts are indexed by code point, never by UTF-16 offset, so a start can
     * be passed straight to isMidSentence.
     */
    class FinalPositions(finalText: String) {
        internal val codePoints: IntArray = finalText.codePoints().toArray()
        internal val starts: List<Int> = wordStartIndices(codePoints)

        /**
         * False when the word starts found here disagree with Tokenizer's word count; the
         * positions are then not trusted and no token reads as mid-sentence.
         */
        internal val resolved: Boolean = starts.size == Tokenizer.words(finalText).size

        /**
         * A negative or out-of-range token index answers false instead of throwing.
         */
        fun isMidSentence(tokenIndex: Int): Boolean =
            resolved && tokenIndex >= 0 && tokenIndex < starts.size &&
                    CanonicalCasing.isMidSentence(starts[tokenIndex], codePoints)
    }

    /**
     * True when the nearest code point before [index] on the same line, skipping whitespace
     * and opening punctuation, is a letter or digit.
     */
    fun isMidSentence(index: Int, codePoints: IntArray): Boolean {
        // Walks backward from the code point just before index; index 0 runs no iterations and
        // falls through to false.
        for (i in index - 1 downTo 0) {
            val cp = codePoints[i]
            // The first code point not skipped decides: in "end. Next" the period makes "Next" not
            // mid-sentence, and a comma does the same because it is not a word code point.
            when {
                // Line breaks are tested before the whitespace check because LF and CR also fall
                // in its 9..13 range and would otherwise be skipped.
                cp == '\n'.code || cp == '\r'.code -> return false
                isWhitespaceCodePoint(cp) -> Unit
                // Opening quotes and brackets are skipped, so in "the (big) dog" the word "big"
                // reaches "e" and is mid-sentence.
                isOpeningPunctuationCodePoint(cp) -> Unit
                else -> return isWordCodePoint(cp)
            }
        }
        // Line- or text-initial.
        return false
    }

    /**
     * Start scalar index of every whitespace-separated word, after skipping its leading
     * edge punctuation. Tokens made only of edge punctuation yield no start.
     */
    fun wordStartIndices(codePoints: IntArray): List<Int> {
        val starts = mutableListOf<Int>()
        var i = 0
        while (i < codePoints.size) {
            if (isWhitespaceCodePoint(codePoints[i])) {
                i++
                continue
            }
            // A token runs up to the next whitespace code point or to the end of the array.
            val end = (i until codePoints.size).firstOrNull {
                isWhitespaceCodePoint(codePoints[it])
            } ?: codePoints.size
            var startOfWord = i
            var endOfWord = end
            // Only the leading trim sets the start; the trailing trim just detects tokens made
            // wholly of punctuation. E.g. the code points of "\"Hi!\" ok" give starts [1, 6].
            while (startOfWord < endOfWord && isEdgePunctuationCodePoint(codePoints[startOfWord])) {
                startOfWord++
            }
            while (endOfWord > startOfWord && isEdgePunctuationCodePoint(codePoints[endOfWord - 1])) {
                endOfWord--
            }
            // A token such as "..." adds nothing, while "--" adds its first hyphen because hyphens
            // are never edge punctuation.
            if (startOfWord < endOfWord) starts.add(startOfWord)
            i = end
        }
        return starts
    }

    fun isWordCodePoint(cp: Int): Boolean =
        Character.isLetter(cp) || Character.isDigit(cp)

    /**
     * isSpaceChar covers Unicode space, line and paragraph separators, no-break spaces included;
     * the ranges add tab through carriage return, control codes 28..31 and NEL.
     */
    fun isWhitespaceCodePoint(cp: Int): Boolean =
        Character.isSpaceChar(cp) || cp in 9..13 || cp in 28..31 || cp == 0x85

    /**
     * The range guard keeps toChar from truncating a supplementary code point into an unrelated
     * BMP character that could match the set.
     */
    fun isOpeningPunctuationCodePoint(cp: Int): Boolean =
        cp < Character.MIN_SUPPLEMENTARY_CODE_POINT &&
                "\"'\u201C\u2018([{\u00AB".contains(cp.toChar())

    /**
     * Character.getType returns an Int, so the category constants are widened to match; letters,
     * digits, marks and separators are not listed and are never trimmed.
     */
    private val EDGE_PUNCTUATION_CATEGORIES: Set<Int> = setOf(
        Character.CONNECTOR_PUNCTUATION.toInt(),
        Character.DASH_PUNCTUATION.toInt(),
        Character.START_PUNCTUATION.toInt(),
        Character.END_PUNCTUATION.toInt(),
        Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
        Character.FINAL_QUOTE_PUNCTUATION.toInt(),
        Character.OTHER_PUNCTUATION.toInt(),
        Character.MATH_SYMBOL.toInt(),
        Character.CURRENCY_SYMBOL.toInt(),
        Character.MODIFIER_SYMBOL.toInt(),
        Character.OTHER_SYMBOL.toInt(),
    )

    // Apostrophes and hyphens belong to the word and are never trimmed from its edges.
    fun isEdgePunctuationCodePoint(cp: Int): Boolean {
        // Apostrophe and hyphen-minus belong to the other-punctuation and dash categories listed
        // above, so this return must come first to keep "rock'n'roll" and "well-known" whole.
        if (cp == '\''.code || cp == '-'.code) return false
        return Character.getType(cp) in EDGE_PUNCTUATION_CATEGORIES
    }

    /**
     * Counts code points, not UTF-16 units: one emoji followed by "a" has length 3 but a scalar
     * count of 2.
     */
    fun scalarCount(text: String): Int = text.codePointCount(0, text.length)

    private fun whitespaceSeparatedTokens(text: String): List<String> {
        val tokens = mutableListOf<String>()
        val builder = StringBuilder()
        var offset = 0
        while (offset < text.length) {
            val cp = text.codePointAt(offset)
            // Runs of whitespace collapse, and leading or trailing whitespace makes no empty
            // token; blank text gives an empty list.
            if (isWhitespaceCodePoint(cp)) {
                if (builder.isNotEmpty()) {
                    tokens.add(builder.toString())
                    builder.setLength(0)
                }
            } else {
                builder.appendCodePoint(cp)
            }
            offset += Character.charCount(cp)
        }
        if (builder.isNotEmpty()) tokens.add(builder.toString())
        return tokens
    }
}
