package com.telrivio.core

/**
 * Reconciles a **biased** ASR transcript against its **unbiased** baseline so that dictionary
 * spellings are pulled in without disturbing the surrounding words.
 *
 * A dictionary canonical is only applied at a position where the two transcripts differ by a
 * single canonical token and the heard side is phonetically close to it: either one out-of-vocab
 * token, or two tokens that together sound like the canonical ([isSplitConsolidation]).
 *
 * Matching is case-insensitive and token-based; replacements are spliced in whole-word, so
 * separators and surrounding text are preserved.
 */
object ASRReconciler {

    /** One auto-applied correction: the heard token(s) → canonical spelling. */
    data class Replacement(val heard: String, val canonical: String)

    data class Result(val text: String, val replacements: List<Replacement>)

    /** Maximum normalized phonetic distance for recovering a single heard token as a canonical. */
    const val recoveryNpd = 0.5

    /** Maximum normalized phonetic distance for a two-token heard span joined into one canonical. */
    const val splitRecoveryNpd = 0.35

    /**
     * Repairs the unbiased transcript with single-word [canonicals] that the biased pass produced.
     *
     * A `[from, to]` diff run is recovered only when all hold:
     * 1. `to` is exactly one token and maps to a single-word canonical,
     * 2. `from` is 1..2 tokens and differs from the canonical (case-insensitive),
     * 3. a one-token `from` is not a real word, is within [recoveryNpd] of the canonical and occurs
     *    exactly once in the unbiased transcript; a two-token `from` passes [isSplitConsolidation]
     *    and occurs exactly once as a consecutive pair.
     *
     * Each heard form is applied at most once, and only where it occurs exactly once in the text.
     */
    fun reconcile(
        unbiased: String, biased: String,
        canonicals: List<String>,
        isRealWord: (String) -> Boolean
    ): Result {
        val unbiasedTokens = Tokenizer.words(unbiased)
        // Empty input or no canonicals leaves the unbiased text as is, with no replacements.
        if (unbiasedTokens.isEmpty() || canonicals.isEmpty()) return Result(unbiased, emptyList())
        val u = unbiasedTokens.map { DictionaryApplier.normalizedSurface(it) }

        // Only single-word canonicals can stand against a one-token `to`; the first spelling wins.
        val canonicalBySurface = HashMap<String, String>()
        for (phrase in canonicals) {
            // Multi-word canonicals cannot match a one-token `to` run, so they are skipped here.
            if (Tokenizer.words(phrase).size != 1) continue
            val k = DictionaryApplier.normalizedSurface(phrase)
            if (k !in canonicalBySurface) canonicalBySurface[k] = phrase
        }
        if (canonicalBySurface.isEmpty()) return Result(unbiased, emptyList())

        val acceptOrder = ArrayList<Replacement>()
        val seen = HashSet<String>()

        for (run in EditDiffer.runs(unbiased, biased)) {
            if (run.to.size != 1) continue                 // require exactly one canonical in `to`
            if (run.from.size !in 1..2) continue           // `from` must be short + contiguous
            val heard = run.from.joinToString(" ")
            val fromNorm = run.from.map { DictionaryApplier.normalizedSurface(it) }
            val canonical = canonicalBySurface[DictionaryApplier.normalizedSurface(run.to[0])] ?: continue
            if (heard.lowercase() == canonical.lowercase()) continue   // already the canonical spelling

            if (run.from.size == 1) {
                if (isRealWord(heard) ||
                    DictionaryApplier.normalizedPhoneticDistance(heard, canonical) > recoveryNpd
                ) continue
                // A heard token that occurs more than once in the unbiased text is ambiguous, so
                // it is skipped.
                if (u.count { it == fromNorm[0] } != 1) continue
            } else {
                if (!isSplitConsolidation(run.from, canonical, isRealWord)) continue
                // The heard pair must occur exactly once as consecutive tokens.
                var pairCount = 0
                for (i in 0 until u.size - 1) {
                    if (u[i] == fromNorm[0] && u[i + 1] == fromNorm[1]) pairCount++
                }
                if (pairCount != 1) continue
            }
            // Heard forms are deduplicated case-insensitively. The first run that accepts a form
            // keeps its canonical.
            if (seen.add(heard.lowercase())) acceptOrder.add(Replacement(heard, canonical))
        }
        if (acceptOrder.isEmpty()) return Result(unbiased, emptyList())

        var out = unbiased
        val applied = ArrayList<Replacement>()
        for (r in acceptOrder) {
            // The text may have changed from earlier replacements, so uniqueness is checked again
            // here. A form that is no longer unique is dropped from the result.
            out = replaceUniqueWholeWord(out, r.heard, r.canonical) ?: continue   // skip ambiguous matches
            applied.add(r)
        }
        return Result(out, applied)
    }

    /** Whole-word, case-insensitive replacement of every occurrence of [heard] with [canonical]. */
    fun replaceWholeWord(text: String, heard: String, canonical: String): String {
        // The word boundary here only looks at ASCII letters and digits, so an accented neighbour
        // does not block a match.
        val pattern = "(?<![A-Za-z0-9])${Regex.escape(heard)}(?![A-Za-z0-9])"
        val regex = Regex(pattern, RegexOption.IGNORE_CASE)
        // The lambda form inserts canonical literally, so "$" or "\" in it are not read as group
        // references.
        return regex.replace(text) { canonical }
    }

    /** Replace the whole-word [heard] with [canonical] only when it occurs exactly once; else null. */
    fun replaceUniqueWholeWord(text: String, heard: String, canonical: String): String? {
        val regex = Regex(
            "(?<![A-Za-z0-9])${Regex.escape(heard)}(?![A-Za-z0-9])",
            RegexOption.IGNORE_CASE
        )
        // The match count is taken on the same regex before replacing, so at most one span
        // changes.
        return if (regex.findAll(text).count() == 1) regex.replace(text) { canonical } else null
    }

    /**
     * Keeps the biased transcript, but restores unbiased tokens wherever the bias introduced
     * something that is not a trusted variant.
     *
     * 1. Align unbiased vs biased normalized tokens ([align]).
     * 2. Per contiguous non-match **run**:
     *    - inserted biased-only tokens that are a speculative canonical are deleted;
     *    - a run with exactly one substituted biased token that is a speculative canonical keeps it
     *      (recorded as a [Replacement]) when nothing was inserted and the heard side is either one
     *      non-real word within [recoveryNpd] or a split that passes [isSplitConsolidation];
     *    - otherwise the heard unbiased tokens replace that biased token.
     */
    fun reconcileUnion(
        unbiased: String,
        biased: String,
        speculativeCanonicals: List<String>,
        isRealWord: (String) -> Boolean,
    ): Result {
        val speculativeBySurface = HashMap<String, String>()
        for (c in speculativeCanonicals) {
            if (Tokenizer.words(c).size != 1) continue
            val k = DictionaryApplier.normalizedSurface(c)
            if (k !in speculativeBySurface) speculativeBySurface[k] = c
        }
        // With no usable speculative canonicals, the biased text is returned unchanged, not the
        // unbiased one.
        if (speculativeBySurface.isEmpty()) return Result(biased, emptyList())

        val uToks = Tokenizer.words(unbiased)
        val bToks = tokenizedWithRanges(biased)
        val bNorm = bToks.map { DictionaryApplier.normalizedSurface(it.core) }
        if (bNorm.isEmpty()) return Result(biased, emptyList())

        val edits = ArrayList<Edit>()
        val acceptPhrases = ArrayList<Replacement>()

        // The run is cleared after its ops are read, so the caller can keep reusing the same list
        // between matches.
        fun flushRun(run: ArrayList<AlignOp>) {
            if (run.isEmpty()) return
            val fromIdx = ArrayList<Int>(); val toIdx = ArrayList<Int>(); val insIdx = ArrayList<Int>()
            for (op in run) when (op) {
                is AlignOp.Sub -> { fromIdx.add(op.a); toIdx.add(op.b) }
                is AlignOp.Delete -> fromIdx.add(op.a)
                is AlignOp.Insert -> insIdx.add(op.b)
                is AlignOp.Match -> Unit
            }
            run.clear()

            // Inserted biased-only tokens that are a speculative canonical are dropped.
            for (j in insIdx) {
                if (speculativeBySurface[bNorm[j]] == null) continue
                val range = expandedDeleteRange(bToks[j].fullStart, bToks[j].fullEnd, biased)
                edits.add(Edit(range.first, range.second, ""))
            }

            // Only a run with exactly one substituted biased token can keep or restore a
            // canonical. Other runs only lose their speculative insertions.
            if (toIdx.size != 1) return
            val canonical = speculativeBySurface[bNorm[toIdx[0]]] ?: return
            val from = fromIdx.map { uToks[it] }

            val safe = insIdx.isEmpty() &&
                ((from.size == 1 &&
                    !isRealWord(from[0]) &&
                    DictionaryApplier.normalizedPhoneticDistance(from[0], canonical) <= recoveryNpd) ||
                    isSplitConsolidation(from, canonical, isRealWord))
            if (safe) {
                acceptPhrases.add(Replacement(from.joinToString(" "), canonical))   // keep the biased canonical
            } else if (from.isNotEmpty()) {
                // Not a trusted variant: put the unbiased tokens back in place of the biased one.
                edits.add(Edit(bToks[toIdx[0]].coreStart, bToks[toIdx[0]].coreEnd, from.joinToString(" ")))
            }
        }

        val run = ArrayList<AlignOp>()
        for (op in align(uToks.map { DictionaryApplier.normalizedSurface(it) }, bNorm)) {
            // Each Match closes the current run of non-matching ops, so a run is one contiguous
            // disagreement between the transcripts.
            if (op is AlignOp.Match) flushRun(run) else run.add(op)
        }
        flushRun(run)

        if (edits.isEmpty()) return Result(biased, acceptPhrases)
        // Collapse overlapping edits to disjoint spans, then splice right-to-left so earlier
        // offsets stay valid.
        val merged = mergeOverlaps(edits.sortedBy { it.start })
        val sb = StringBuilder(biased)
        // Splicing from the rightmost edit back keeps the offsets of the earlier edits valid.
        for (e in merged.asReversed()) sb.replace(e.start, e.end, e.replacement)
        // Trimming removes leftover whitespace when a deleted token sat at either end of the text.
        return Result(sb.toString().trim(), acceptPhrases)
    }

    /**
     * Input must be sorted by start. Overlapping edits collapse into one span whose replacements
     * are concatenated in order. Edits that only touch (start == previous end) stay separate.
     */
    private fun mergeOverlaps(sorted: List<Edit>): List<Edit> {
        val out = ArrayList<Edit>()
        for (e in sorted) {
            val last = out.lastOrNull()
            if (last == null || e.start >= last.end) out.add(e)
            else out[out.size - 1] = Edit(last.start, maxOf(last.end, e.end), last.replacement + e.replacement)
        }
        return out
    }

    // ============================================================
    // token-range helpers + removal
    // ============================================================

    /** A whitespace-separated token: its edge-punctuation-stripped core plus the core and full ranges. */
    data class TokenRange(val core: String, val coreStart: Int, val coreEnd: Int, val fullStart: Int, val fullEnd: Int)

    fun tokenizedWithRanges(text: String): List<TokenRange> {
        val out = ArrayList<TokenRange>()
        val n = text.length
        var i = 0
        while (i < n) {
            while (i < n && text[i].isWhitespace()) i++
            if (i >= n) break
            val fullStart = i
            var e = i
            while (e < n && !text[e].isWhitespace()) e++
            val (cs, ce) = stripEdgePunct(text, fullStart, e)
            // A token made only of edge punctuation has an empty core and gets no range. Indices
            // into bToks therefore count only tokens with a core.
            if (cs < ce) out.add(TokenRange(text.substring(cs, ce), cs, ce, fullStart, e))
            i = e
        }
        return out
    }

    private fun stripEdgePunct(text: String, from: Int, to: Int): Pair<Int, Int> {
        var lo = from; var hi = to
        while (lo < hi) { val cp = text.codePointAt(lo); if (!isEdgePunctCp(cp)) break; lo += Character.charCount(cp) }
        while (hi > lo) { val cp = text.codePointBefore(hi); if (!isEdgePunctCp(cp)) break; hi -= Character.charCount(cp) }
        return lo to hi
    }

    /** Punctuation (except apostrophe and hyphen-minus) and symbols are stripped from token edges. */
    private fun isEdgePunctCp(cp: Int): Boolean {
        val type = Character.getType(cp)
        val isPunct = type == Character.START_PUNCTUATION.toInt() || type == Character.END_PUNCTUATION.toInt() ||
            type == Character.CONNECTOR_PUNCTUATION.toInt() || type == Character.DASH_PUNCTUATION.toInt() ||
            type == Character.FINAL_QUOTE_PUNCTUATION.toInt() || type == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
            type == Character.OTHER_PUNCTUATION.toInt()
        val isSymbol = type == Character.MATH_SYMBOL.toInt() || type == Character.CURRENCY_SYMBOL.toInt() ||
            type == Character.MODIFIER_SYMBOL.toInt() || type == Character.OTHER_SYMBOL.toInt()
        // Apostrophes and hyphens survive at token edges, so forms like "o'clock" or a leading "-"
        // stay part of the core.
        return (isPunct && cp != '\''.code && cp != '-'.code) || isSymbol
    }

    /** Widen a deletion range over one adjacent separator so no double/stray space remains. */
    private fun expandedDeleteRange(start: Int, end: Int, text: String): Pair<Int, Int> = when {
        // The preceding separator is taken first, and the following one only at the start of the
        // text. In "a X b", deleting X at [2,3) widens to [1,3) and leaves "a b".
        start > 0 && text[start - 1].isWhitespace() -> (start - 1) to end
        end < text.length && text[end].isWhitespace() -> start to (end + 1)
        else -> start to end
    }

    // ============================================================
    // alignment (Levenshtein traceback)
    // ============================================================

    /** One step of a token alignment; `a` indexes the first list, `b` the second. */
    sealed class AlignOp {
        data class Match(val a: Int, val b: Int) : AlignOp()
        data class Sub(val a: Int, val b: Int) : AlignOp()
        data class Insert(val b: Int) : AlignOp()
        data class Delete(val a: Int) : AlignOp()
    }

    fun align(a: List<String>, b: List<String>): List<AlignOp> {
        val n = a.size; val m = b.size
        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in 0..n) dp[i][0] = i
        for (j in 0..m) dp[0][j] = j
        for (i in 1..n) for (j in 1..m) dp[i][j] =
            if (a[i - 1] == b[j - 1]) dp[i - 1][j - 1]
            else 1 + minOf(dp[i - 1][j - 1], dp[i - 1][j], dp[i][j - 1])
        val ops = ArrayList<AlignOp>()
        var i = n; var j = m
        // Traceback from the bottom-right corner prefers Match, then Sub, then Insert, then
        // Delete, so ties resolve toward substitutions. For a=[x,y] and b=[x,z] this yields
        // Match(0,0), Sub(1,1).
        while (i > 0 || j > 0) when {
            i > 0 && j > 0 && a[i - 1] == b[j - 1] -> { ops.add(AlignOp.Match(i - 1, j - 1)); i--; j-- }
            i > 0 && j > 0 && dp[i][j] == dp[i - 1][j - 1] + 1 -> { ops.add(AlignOp.Sub(i - 1, j - 1)); i--; j-- }
            j > 0 && (i == 0 || dp[i][j] == dp[i][j - 1] + 1) -> { ops.add(AlignOp.Insert(j - 1)); j-- }
            else -> { ops.add(AlignOp.Delete(i - 1)); i-- }
        }
        // Ops are collected end-to-start, so reversing gives them in forward order for the run
        // grouping in reconcileUnion.
        return ops.asReversed()
    }

    /**
     * A splice of the biased transcript: replace the `[start, end)` character range with
     * [replacement] (`""` ⇒ delete the span).
     */
    private data class Edit(val start: Int, val end: Int, val replacement: String)

    /**
     * True when two heard tokens, not both real words and neither already near the canonical on
     * its own (≤ 0.2), together sound like [canonical] within [splitRecoveryNpd].
     */
    fun isSplitConsolidation(
        heardTokens: List<String>,
        canonical: String,
        isRealWord: (String) -> Boolean,
    ): Boolean {
        /**
         * Two real words never count as a split, but one real word paired with a non-word can.
         */
        if (heardTokens.size != 2 || heardTokens.all(isRealWord)) return false
        /**
         * If either token alone is within 0.2 of the canonical, it is treated as a single-token
         * match rather than a split.
         */
        if (heardTokens.any { DictionaryApplier.normalizedPhoneticDistance(it, canonical) <= 0.2 }) {
            return false
        }
        return DictionaryApplier.normalizedPhoneticDistance(heardTokens.joinToString(" "), canonical) <=
            splitRecoveryNpd
    }
}
