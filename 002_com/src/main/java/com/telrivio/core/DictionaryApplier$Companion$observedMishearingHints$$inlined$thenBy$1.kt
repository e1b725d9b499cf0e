/*
 * Breaks ties left by the wrapped comparator by ordering observed mishearing candidates on their
 * entry's canonical text, ascending; a nonzero earlier result always wins.
 */
package com.telrivio.core

import kotlin.Comparator

class ObservedMishearingHintsThenByCanonical<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as DictionaryApplier.Companion.ObservedCandidate).entry.canonical, (b as DictionaryApplier.Companion.ObservedCandidate).entry.canonical)
    }
}
