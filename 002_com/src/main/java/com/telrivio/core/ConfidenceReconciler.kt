/*
 * Replaces low-confidence words in a transcript with words a second recognizer (the oracle) heard,
 * but only when several pieces of evidence agree. `reconcile` copies the input words and then
 * works through each window. It takes the words lying fully inside the window and aligns each
 * flagged word against the window's hypothesis tokens, using the confident neighbours on either
 * side. This yields at most one candidate per flag. The candidates are then filtered by canonical
 * terms, a real-word check, partial-result agreement and edit distance before any is written. A
 * rejected step never throws; it appends a tagged reason to the refusals list. The `edited` set is
 * shared across windows, so a word is changed at most once.
 */
package com.telrivio.core

object ConfidenceReconciler {

    data class Word(
        var text: String,
        val startMs: Int,
        val endMs: Int,
        val confidence: Double,
    )

    data class Segment(val startS: Double, val endS: Double)

    data class Window(
        val startMs: Int,
        val endMs: Int,
        val text: String,
        val segments: List<Segment>,
    )

    data class Swap(
        val heard: String,
        val replacement: String,
        val confidence: Double,
        val kind: String,
        val index: Int,
    )

    data class Result(
        val text: String,
        val swaps: List<Swap>,
        val refusals: List<String>,
    )

    const val ANCHOR_CONFIDENCE = 0.80

    /**
     * Lowercases, turns the curly apostrophe into a straight one, and keeps only ASCII letters,
     * digits and apostrophes, so "It's," becomes "it's" and accented letters vanish.
     */
    fun normalizedWord(w: String): String =
        w.lowercase()
            .replace('’', '\'')
            .filter { it in 'a'..'z' || it in '0'..'9' || it == '\'' }

    /**
     * Levenshtein distance over normalized forms, divided by the longer length, so 0.0 means
     * identical. For "there" vs "their" the distance is 2 substitutions over length 5, giving 0.4.
     * A word that normalizes to empty scores 1.0.
     */
    internal fun normalizedDistance(a: String, b: String): Double {
        val x = normalizedWord(a)
        val y = normalizedWord(b)
        if (x.isEmpty() || y.isEmpty()) return 1.0
        val d = Array(x.length + 1) { IntArray(y.length + 1) }
        for (i in 0..x.length) d[i][0] = i
        for (j in 0..y.length) d[0][j] = j
        for (i in 1..x.length) for (j in 1..y.length) {
            d[i][j] = minOf(
                d[i - 1][j] + 1,
                d[i][j - 1] + 1,
                d[i - 1][j - 1] + if (x[i - 1] == y[j - 1]) 0 else 1,
            )
        }
        return d[x.length][y.length].toDouble() / maxOf(x.length, y.length)
    }
    const val MAX_NORMALIZED_DISTANCE = 0.5

    private val WS = Regex("""(?U)\s+""")
    /**
     * Used with `matches`, so the whole token must be a letter or digit, then letters, digits,
     * apostrophes or hyphens, then an optional run of punctuation.
     */
    private val CLEAN_TOKEN = Regex("""[A-Za-z0-9][A-Za-z0-9'\-]*[,.;:!?]*""")

    /**
     * Keys are "heard>replacement" pairs of normalized words.
     */
    private val FRAME_PAIRS = setOf("it's>is", "its>is")

    const val FRAME_COVER_TOLERANCE_MS = 300

    private fun trailingPunctuation(w: String): String =
        w.takeLastWhile { it in ",.;:!?" }

    private fun endsSentence(w: String): Boolean =
        w.lastOrNull()?.let { it in ".?!" } ?: false

    private fun lexical(w: String): String =
        w.dropLast(trailingPunctuation(w).length)

    fun reconcile(
        input: List<Word>,
        windows: List<Window>,
        threshold: Double,
        canonicals: List<String>,
        isRealWord: (String) -> Boolean,
        oracleAvailable: Boolean,
        partialAlternates: Map<Int, Set<String>> = emptyMap(),
        takeEndMs: Int? = null,
        frameVoteWithoutCoverage: Boolean = false,
    ): Result {
        // Word.text is mutable, so edits go into copies and the caller's list keeps its original
        // text.
        val words = input.map { it.copy() }
        val swaps = mutableListOf<Swap>()
        val refusals = mutableListOf<String>()
        val edited = mutableSetOf<Int>()

        // Without an oracle the text comes back unchanged, with a single refusal and no swaps.
        if (!oracleAvailable) {
            return Result(joined(words), emptyList(), listOf("oracle_unavailable"))
        }
        val canonLower = HashMap<String, String>()
        // When several canonicals normalize alike, the first spelling in the list wins.
        for (c in canonicals) canonLower.putIfAbsent(normalizedWord(c), c)

        for (win in windows) {
            // A word that straddles either window boundary is never considered for this window.
            val region = words.indices.filter {
                words[it].startMs >= win.startMs && words[it].endMs <= win.endMs
            }
            if (region.isEmpty()) { refusals += "empty_region"; continue }
            // Punctuation-only tokens are removed so they cannot break the adjacency that anchor
            // matching relies on.
            var hyp = win.text.split(WS).filter { normalizedWord(it).isNotEmpty() }
            val first = win.segments.firstOrNull()
            val last = win.segments.lastOrNull()
            if (hyp.size >= 3 && first != null && last != null) {
                // Drop hypothesis tokens that may be words cut off at a window
                // edge before aligning against the oracle words.
                val cutLead = win.startMs > 0 && first.startS < 0.15
                // Segment times are seconds from the window start. For a 0–5000 ms window that
                // ends before the take end, a last segment ending after 4.85 s drops the final
                // token.
                val cutTrail = (takeEndMs == null || win.endMs < takeEndMs) &&
                    last.endS > (win.endMs - win.startMs) / 1000.0 - 0.15
                if (cutLead) hyp = hyp.drop(1)
                if (cutTrail) hyp = hyp.dropLast(1)
            }
            val hypNorm = hyp.map(::normalizedWord)
            // Holds region indices of words that consecutively spell a multi-word canonical
            // phrase; single-word canonicals are caught later through canonLower.
            val protected = HashSet<Int>()
            val regionNorm = region.map { normalizedWord(words[it].text) }
            for (canon in canonLower.values) {
                val parts = canon.split(WS).map(::normalizedWord).filter(String::isNotEmpty)
                if (parts.size < 2 || regionNorm.size < parts.size) continue
                for (i in 0..regionNorm.size - parts.size) {
                    if (regionNorm.subList(i, i + parts.size) == parts) {
                        for (j in i until i + parts.size) protected += region[j]
                    }
                }
            }

            val cands = mutableListOf<Pair<Int, String>>()
            // Maps the hypothesis index of the left anchor (-1 for a take start) to the flag that
            // claimed it; a value of -1 marks a slot spoiled by reuse.
            val claimed = HashMap<Int, Int>()
            val flaggedInRegion = region.filter { words[it].confidence < threshold }
            if (flaggedInRegion.isEmpty()) { refusals += "no_flag_in_region"; continue }
            for (k in flaggedInRegion) {
                val pos = region.indexOf(k)
                // These find the nearest word at or above ANCHOR_CONFIDENCE on each side. The gap
                // test below then requires both immediate neighbours to be confident. With the
                // flag at region position 4, anchors at 3 and 5 pass, but anchors at 3 and 6 are
                // refused as anchor_gap.
                val left = (pos - 1 downTo 0).map { region[it] }
                    .firstOrNull { words[it].confidence >= ANCHOR_CONFIDENCE }
                val right = (pos + 1 until region.size).map { region[it] }
                    .firstOrNull { words[it].confidence >= ANCHOR_CONFIDENCE }
                // The first word of a take that starts at 0 may be anchored
                // on its right side only.
                val takeStart = k == 0 && left == null && win.startMs == 0
                if (left == null && !takeStart || right == null) {
                    refusals += "no_confident_anchor:${words[k].text}"; continue
                }
                if (!takeStart) {
                    if (region.indexOf(right) - region.indexOf(left!!) != 2) {
                        refusals += "anchor_gap:${words[k].text}"; continue
                    }
                } else if (region.indexOf(right) != 1) {
                    refusals += "anchor_gap:${words[k].text}"; continue
                }
                val rNorm = normalizedWord(words[right].text)
                // Positions where the left anchor is followed two tokens later by the right
                // anchor; the replacement is the middle token, pairs[0] + 1. For a take start, -1
                // selects token 0 and requires token 1 to equal the right anchor.
                val pairs: List<Int> = if (takeStart) {
                    if (hypNorm.size >= 2 && hypNorm[1] == rNorm) listOf(-1) else emptyList()
                } else {
                    val lNorm = normalizedWord(words[left!!].text)
                    (0 until hypNorm.size - 2).filter {
                        hypNorm[it] == lNorm && hypNorm[it + 2] == rNorm
                    }
                }
                // Exactly one bracket is required: several is ambiguous, and none implies an
                // insertion or deletion between the anchors.
                if (pairs.size != 1) {
                    refusals += "${if (pairs.size > 1) "ambiguous_anchor" else "ins_del_between_anchors"}:${words[k].text}"
                    continue
                }
                // Two flags must never take their replacement from the same
                // hypothesis slot; a reused slot refuses both of them.
                val prior = claimed[pairs[0]]
                if (prior != null) {
                    refusals += "bracket_reused:${words[k].text}"
                    // After the earlier candidate is withdrawn, the slot is set to -1, so a third
                    // claimant refuses only itself.
                    if (prior >= 0) {
                        // Withdraw the earlier claimant's candidate as well.
                        cands.removeAll { it.first == prior }
                        refusals += "bracket_reused:${words[prior].text}"
                        claimed[pairs[0]] = -1
                    }
                    continue
                }
                // The slot is claimed before the no_diff and clean checks, so a flag refused there
                // still blocks the slot for later flags.
                claimed[pairs[0]] = k
                val rep = hyp[pairs[0] + 1]
                if (normalizedWord(rep) == normalizedWord(words[k].text)) {
                    refusals += "no_diff:${words[k].text}"; continue
                }
                if (!CLEAN_TOKEN.matches(rep)) {
                    refusals += "rep_not_clean:$rep"; continue
                }
                // Trailing punctuation is stripped from the replacement; the heard word's own
                // punctuation is reattached when writing.
                cands += k to lexical(rep)
            }
            if (cands.isEmpty()) continue

            for ((k, rep) in cands) {
                val w = words[k]
                val heard = w.text
                val rn = normalizedWord(rep)
                val hn = normalizedWord(heard)
                // The word was already changed in an earlier window, or became the end of a
                // frame-repaired sentence.
                if (k in edited) { refusals += "overlap:$heard"; continue }
                if (hn in canonLower || k in protected) {
                    refusals += "protects_canonical:$heard"; continue
                }
                val kind: String
                // A canonical match takes priority over the dictionary check; the chosen kind is
                // recorded in the Swap.
                if (rn in canonLower) kind = "dictionary"
                else if (isRealWord(rn)) kind = "word"
                else { refusals += "not_real_word:$rep"; continue }
                // A partial result starting at this word must also have
                // heard the replacement.
                val alternates = partialAlternates[w.startMs]
                // Lookup is by the word's exact start time, and the normalized replacement must
                // appear in that set.
                if (alternates == null || rn !in alternates) {
                    refusals += "no_partial_evidence:$heard"; continue
                }
                val trail = trailingPunctuation(heard)
                // Copies the heard word's initial capital, except that canonicals keep their own
                // spelling.
                val capitalized = if (heard.first().isUpperCase() && rn !in canonLower)
                    rep.replaceFirstChar(Char::uppercaseChar) else rep
                // Frame repair: a sentence opening with "it's"/"its" that the
                // oracle heard as "is" becomes a question.
                if ("$hn>$rn" in FRAME_PAIRS) {
                    if (!frameVoteWithoutCoverage) {
                        refusals += "frame_class_disabled:$heard"; continue
                    }
                    // The word must open the text or follow a word ending in '.', '?' or '!'.
                    if (k > 0 && !endsSentence(words[k - 1].text)) {
                        refusals += "frame_not_sentence_start:$heard"; continue
                    }
                    // The sentence end is the first word from k onward whose text ends in '.', '?'
                    // or '!'; it may be k itself.
                    val end = (k until words.size).firstOrNull {
                        endsSentence(words[it].text)
                    }
                    if (end == null) {
                        refusals += "frame_no_sentence_end:$heard"; continue
                    }
                    if (words[end].text.endsWith("!")) {
                        refusals += "frame_exclamation:$heard"; continue
                    }
                    // The sentence end should lie within the window, give or
                    // take a small tolerance.
                    val covered = words[end].endMs <= win.endMs + FRAME_COVER_TOLERANCE_MS
                    if (!covered && !(frameVoteWithoutCoverage && (hn == "it's" || hn == "its") && rn == "is")) {
                        refusals += "frame_sentence_not_covered:$heard"; continue
                    }
                    words[k].text = capitalized + trail
                    val endWord = words[end].text
                    // Only a period becomes '?'; an end already ending in '?' stays as is. For
                    // example, "It's raining." with an oracle "is" becomes "Is raining?".
                    if (endWord.endsWith(".")) {
                        words[end].text = endWord.dropLast(1) + "?"
                    }
                    // Both the swapped word and the sentence end are marked, so later windows
                    // cannot edit either.
                    edited += k
                    edited += end
                    swaps += Swap(heard, capitalized, w.confidence, "frame", k)
                    continue
                }
                // Reject replacements too far from what was heard.
                if (normalizedDistance(heard, rep) > MAX_NORMALIZED_DISTANCE) {
                    refusals += "npd:$heard->$rep"; continue
                }
                // Heard "kotlin," with canonical "Kotlin" becomes "Kotlin,".
                val s = canonLower[rn] ?: capitalized
                val replacement = s + trail
                words[k].text = replacement
                edited += k
                swaps += Swap(heard, replacement, w.confidence, kind, k)
            }
        }
        return Result(joined(words), swaps, refusals)
    }

    /**
     * Joins with single spaces, since any punctuation is carried inside each word's text.
     */
    private fun joined(words: List<Word>): String =
        words.joinToString(" ") { it.text }
}
