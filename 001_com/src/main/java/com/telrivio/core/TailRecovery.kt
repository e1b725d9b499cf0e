package com.telrivio.core

object TailRecovery {
    data class Shortfall(val anchor: List<String>, val tail: List<String>, val body: List<String>)
    const val MIN_TAIL_WORDS = 5
    const val ANCHOR_LEN = 5
    const val AGREEMENT_FLOOR = 0.8

    internal fun tokens(s: String) = Tokenizer.words(s).map { it.lowercase() }

    /** Unique match of pass2's tail inside pass1 whose right remainder is a genuine tail. Multiple/duplicate/short/disagreeing anchors are unsafe and rejected. */
    fun detectShortfall(pass1: String, pass2: String): Shortfall? {
        val t1 = tokens(pass1); val t2 = tokens(pass2)
        if (t2.size < MIN_TAIL_WORDS) return null
        val anchor = t2.takeLast(ANCHOR_LEN)
        // The anchor must occur exactly once in pass1; zero or repeated matches leave the split
        // point ambiguous.
        val ends = occurrenceEnds(anchor, t1)
        if (ends.size != 1) return null
        val end = ends[0]
        val tail = t1.subList(end + 1, t1.size).toList()
        if (tail.size < 5) return null
        val body = t1.subList(0, end + 1).toList()
        // The body is compared with all of pass2, anchor included, so both passes must agree up to
        // the split.
        if (similarity(body, t2) < AGREEMENT_FLOOR) return null
        return Shortfall(anchor, tail, body)
    }

    /** Accept evidence only when the retry independently contains the same anchor, the two prefixes agree, and its continuation closely matches the already-proven tail. */
    fun retryConfirms(retry: String, shortfall: Shortfall): Boolean {
        val tr = tokens(retry)
        val ends = occurrenceEnds(shortfall.anchor, tr)
        if (ends.size != 1) return false
        val retryBody = tr.subList(0, ends[0] + 1)
        if (similarity(retryBody, shortfall.body) < AGREEMENT_FLOOR) return false
        val retryTail = tr.subList(ends[0] + 1, tr.size)
        if (retryTail.size < MIN_TAIL_WORDS) return false
        return similarity(retryTail, shortfall.tail) >= AGREEMENT_FLOOR
    }

    internal fun occurrenceEnds(needle: List<String>, hay: List<String>): List<Int> {
        // An empty needle, or a hay shorter than the needle, gives no matches.
        if (needle.isEmpty() || hay.size < needle.size) return emptyList()
        return (0..hay.size - needle.size)
            .filter { hay.subList(it, it + needle.size) == needle }
            .map { it + needle.size - 1 }
    }

    internal fun similarity(a: List<String>, b: List<String>): Double {
        if (a.isEmpty() && b.isEmpty()) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0
        // Single-row Levenshtein: dp[j] is the edit distance between a's first i words and b's
        // first j.
        val dp = IntArray(b.size + 1) { it }
        for (i in 1..a.size) {
            var prev = dp[0]; dp[0] = i
            for (j in 1..b.size) {
                val cur = dp[j]
                dp[j] = if (a[i - 1] == b[j - 1]) prev else 1 + minOf(prev, dp[j], dp[j - 1])
                prev = cur
            }
        }
        // Example: [a,b,c] vs [a,x,c] is distance 1, giving 1 - 1/3 ≈ 0.67, below AGREEMENT_FLOOR.
        return 1 - dp[b.size].toDouble() / maxOf(a.size, b.size)
    }
}
