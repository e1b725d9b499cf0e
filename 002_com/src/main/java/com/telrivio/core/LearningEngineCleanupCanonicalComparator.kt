/*
 * Sorts dictionary entries by canonical text lowercased in the root locale, so "Apple" and "apple"
 * compare as equal and both precede "Banana".
 */
package com.telrivio.core

import java.util.Locale

/** Orders dictionary entries by their canonical form, case-insensitively (root locale). */
internal class LearningEngineCleanupCanonicalComparator : Comparator<DictionaryEntry> {
    override fun compare(first: DictionaryEntry, second: DictionaryEntry): Int =
        compareValues(first.canonical.lowercase(Locale.ROOT), second.canonical.lowercase(Locale.ROOT))
}
