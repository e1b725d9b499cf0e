package com.telrivio.core

import kotlin.math.max
import kotlin.math.min

/**
 * Decides what a substitution means: a correction, a capitalization change,
 * a content edit, or something to ignore.
 */
class EditClassifier {

    /** The verdict on a single atomic change. */
    data class Classification(
        val verdict: Verdict,
        /** How sure we are this is a real fix, 0…1. */
        val confidence: Double,
        val from: String,
        val to: String,
    ) {
        enum class Verdict {
            correction,
            capitalizationOnly,
            contentEdit,
            ignore,
        }
    }

    /**
     * Only substitutions can become corrections; every other kind is ignored with zero confidence.
     */
    fun classify(edit: AtomicEdit, knownLowercased: Set<String> = emptySet()): Classification =
        when (edit.kind) {
            AtomicEdit.Kind.substitution -> {
                val from = edit.from
                val to = edit.to
                when {
                    // Either side empty is an insertion or deletion, never a correction.
                    from.isEmpty() || to.isEmpty() ->
                        Classification(Classification.Verdict.ignore, 0.0, from, to)
                    else -> classifySubstitution(from, to, knownLowercased)
                }
            }
            else ->
                Classification(Classification.Verdict.ignore, 0.0, edit.from, edit.to)
        }

    private fun classifySubstitution(
        from: String,
        to: String,
        knownLowercased: Set<String>,
    ): Classification {
        // Case-only change → a capitalization signal (a styling channel).
        if (from != to && from.lowercase() == to.lowercase()) {
            // A first-letter-only change such as "paris" to "Paris" counts only if the lowercased
            // word is in knownLowercased.
            val styled = isStyledCapitalization(to) || to.lowercase() in knownLowercased
            return if (styled) {
                Classification(Classification.Verdict.capitalizationOnly, 0.7, from, to)
            } else {
                Classification(Classification.Verdict.ignore, 0.0, from, to)
            }
        }

        // Phonetic similarity and length ratio.
        val similarity = Phonetics.similarity(from, to)
        val near = Phonetics.phoneticallyNear(from, to)
        // Both sides are non-empty here, so there is no division by zero: "cat" vs "catalog" gives
        // 3/7, about 0.43.
        val lengthRatio = min(from.length, to.length).toDouble() / max(from.length, to.length)

        // A Double Metaphone match: the same primary phonetic key means the same sound.
        // Only the primary keys are compared.
        val keyFrom = Phonetics.doubleMetaphone(from).primary
        // One-letter keys are too coarse to mean "same sound", so they are skipped.
        if (keyFrom.length >= 2 &&
            keyFrom == Phonetics.doubleMetaphone(to).primary &&
            lengthRatio >= 0.4 && similarity >= 0.4
        ) {
            // Rules run in order and the first match wins: similarity 0.4 gives 0.65, and 0.9 or
            // more hits the 0.9 cap.
            return Classification(Classification.Verdict.correction, min(0.9, 0.45 + 0.5 * similarity), from, to)
        }

        if (near && similarity >= 0.45 && lengthRatio >= 0.4) {
            // Similarity 0.45 gives 0.725, and the 0.95 cap is reached at 0.9.
            return Classification(
                Classification.Verdict.correction,
                min(0.95, 0.5 + 0.5 * similarity),
                from, to,
            )
        }

        // Spelling-similar: could be a correction of a word we can't hear right.
        if (similarity >= 0.6 && lengthRatio >= 0.5) {
            // A flat 0.5, below the minimum confidence of either phonetic rule.
            return Classification(Classification.Verdict.correction, 0.5, from, to)
        }

        // Otherwise: genuine content editing.
        return Classification(Classification.Verdict.contentEdit, 0.0, from, to)
    }

    companion object {
        /** Uppercase after the first character, or an all-caps word, counts as deliberate styling. */
        fun isStyledCapitalization(s: String): Boolean {
            if (s.length < 2) return false
            // Any uppercase after the first character, as in "aB" or "ABC", returns true here.
            if (s.drop(1).any(Character::isUpperCase)) return true
            var letterCount = 0
            for (c in s) {
                if (!c.isLetter()) continue
                letterCount++
                if (!c.isUpperCase()) return false
            }
            return letterCount >= 2
        }
    }
}
