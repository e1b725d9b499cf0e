/*
 * Token-level diff between the text dictation inserted and the text the user kept. Tokens come from
 * Tokenizer.words, so edge punctuation is ignored and letter case is kept: "paris" against "Paris"
 * is a change. The two token lists are aligned by their longest common subsequence; every maximal
 * stretch between aligned tokens is one Run. diff splits one run into word-level edits.
 */
package com.telrivio.core

object EditDiffer {

    /** One changed stretch: the inserted tokens [from] that the final text replaced with [to]. */
    data class Run(val from: List<String>, val to: List<String>)

    /** A run with [toStart], the index in the final tokens of its first token (or of the token after a deletion). */
    data class IndexedRun(val run: Run, val toStart: Int)

    /** The changed runs between two texts, in text order. Identical texts give none. */
    fun runs(a: String, b: String): List<Run> =
        indexedRuns(Tokenizer.words(a), Tokenizer.words(b)).map { it.run }

    /**
     * The changed runs between two token lists, each with its position in [to]. Tokens are
     * compared exactly; a run is never empty on both sides.
     */
    fun indexedRuns(from: List<String>, to: List<String>): List<IndexedRun> {
        val n = from.size
        val m = to.size
        // lcs[i][j] = length of the longest common subsequence of from[i..] and to[j..].
        val lcs = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) {
            for (j in m - 1 downTo 0) {
                lcs[i][j] = if (from[i] == to[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
            }
        }
        val out = ArrayList<IndexedRun>()
        var i = 0
        var j = 0
        var runFrom = 0
        var runTo = 0
        fun flush() {
            if (i > runFrom || j > runTo) {
                out.add(IndexedRun(Run(from.subList(runFrom, i).toList(), to.subList(runTo, j).toList()), runTo))
            }
        }
        while (i < n || j < m) {
            when {
                i < n && j < m && from[i] == to[j] && lcs[i][j] == lcs[i + 1][j + 1] + 1 -> {
                    flush()
                    i++; j++
                    runFrom = i; runTo = j
                }
                j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1]) -> i++
                else -> j++
            }
        }
        flush()
        return out
    }

    /**
     * Word-level edits inside one run, by minimal edit distance: pairs of tokens become
     * substitutions, leftover inserted tokens deletions (to = ""), leftover final tokens
     * insertions (from = ""). Tokens equal on both sides yield no edit.
     */
    fun diff(from: List<String>, to: List<String>): List<AtomicEdit> {
        val n = from.size
        val m = to.size
        // cost[i][j] = edit distance between from[i..] and to[j..].
        val cost = Array(n + 1) { IntArray(m + 1) }
        for (i in n downTo 0) {
            for (j in m downTo 0) {
                cost[i][j] = when {
                    i == n -> m - j
                    j == m -> n - i
                    else -> minOf(
                        cost[i + 1][j + 1] + if (from[i] == to[j]) 0 else 1,
                        cost[i + 1][j] + 1,
                        cost[i][j + 1] + 1,
                    )
                }
            }
        }
        val edits = ArrayList<AtomicEdit>()
        var i = 0
        var j = 0
        while (i < n || j < m) {
            if (i < n && j < m && cost[i][j] == cost[i + 1][j + 1] + (if (from[i] == to[j]) 0 else 1)) {
                if (from[i] != to[j]) edits.add(AtomicEdit(AtomicEdit.Kind.substitution, from[i], to[j]))
                i++; j++
            } else if (i < n && (j == m || cost[i][j] == cost[i + 1][j] + 1)) {
                edits.add(AtomicEdit(AtomicEdit.Kind.deletion, from[i], ""))
                i++
            } else {
                edits.add(AtomicEdit(AtomicEdit.Kind.insertion, "", to[j]))
                j++
            }
        }
        return edits
    }
}
