package com.telrivio.core

import java.util.Locale

/** Replacements that mean "remove this word entirely". Handled by a
 *  dedicated path (delete the word, then tidy the spacing) rather than
 *  substitution, since these directives carry no text to substitute in. */
private val REMOVAL_DIRECTIVES: Set<String> =
    setOf("(remove)", "(drop)", "remove", "drop")

/**
 * Apply a rewrite to render the corrected sentence. Prefers substituting the
 * example's span when the row carries one; otherwise uses the curated `after`
 * sentence, and failing that substitutes `weak` in the `before` sentence.
 */
fun insightRewrite(example: InsightExample, weak: String, option: String): String {
    val span = example.span
    // A blank span counts as absent and falls through to `after`.
    if (span != null && span.trim().isNotEmpty()) {
        return insightPreview(example.before, span, option)
    }
    val after = example.after
    if (after != null && after.trim().isNotEmpty()) return after
    return insightPreview(example.before, weak, option)
}

/**
 * Word-boundary, case-insensitive substitution of `weak` with `replacement` in
 * `example`, preserving the matched token's original casing onto the
 * replacement (ALL-CAPS -> ALL-CAPS, Title -> Title; otherwise the replacement
 * is used verbatim). Returns `example` unchanged if `weak` is empty, the
 * replacement is empty and not a removal directive, the regex can't be built,
 * or nothing matches.
 *
 * A replacement in REMOVAL_DIRECTIVES deletes every match; runs of spaces are
 * then collapsed, spaces before punctuation removed and the result trimmed.
 */
fun insightPreview(example: String, weak: String, replacement: String): String {
    val w = weak.trim()
    if (w.isEmpty()) return example
    val r = replacement.trim()
    // The replacement is trimmed and lowercased first, so "(Remove)" counts as a removal. The
    // removal check comes before the empty check, so a removal never returns early.
    val isRemoval = REMOVAL_DIRECTIVES.contains(r.lowercase(Locale.ROOT))
    if (!isRemoval && r.isEmpty()) return example

    val re = try {
        Regex("\\b" + Regex.escape(w) + "\\b", RegexOption.IGNORE_CASE)
    } catch (e: Exception) {
        return example
    }
    val matches = re.findAll(example).toList()
    if (matches.isEmpty()) return example

    val sb = StringBuilder(example)
    // Replace from the last match backwards so each earlier match's range still points at the
    // right text after a replacement changes the length.
    for (m in matches.reversed()) {
        val piece = if (isRemoval) "" else insightCaseMatched(r, m.value)
        // The range end is inclusive, hence the +1.
        sb.replace(m.range.first, m.range.last + 1, piece)
    }
    var out = sb.toString()
    if (isRemoval) {
        out = out.replace(Regex(" +"), " ")
            .replace(Regex(" ([,.;:!?])"), "$1")
            .trim()
    }
    return out
}

/** Carry the matched token's casing onto the replacement. "WE" -> "US",
 *  "We" -> "Us", anything else verbatim. */
private fun insightCaseMatched(replacement: String, matched: String): String {
    // A match counts as ALL-CAPS only if it has letters and every letter is uppercase. A match
    // with no letters falls through.
    val uppers = matched.filter { it.isLetter() }
    if (uppers.isNotEmpty() && uppers.all { it.isUpperCase() }) {
        return replacement.uppercase(Locale.ROOT)
    }
    val first = matched.firstOrNull()
    if (first != null && first.isUpperCase()) {
        return if (replacement.isEmpty()) replacement
        else replacement[0].uppercaseChar() + replacement.substring(1)
    }
    return replacement
}

/** Masks the span in the sentence with [CLOZE_BLANK_TOKEN]. */
fun clozeBlank(sentence: String, span: String): String =
    insightPreview(sentence, span, CLOZE_BLANK_TOKEN)

/** Sentinel substituted for the matched span in [clozeBlank]. */
const val CLOZE_BLANK_TOKEN = "____"
