/*
 * Acts as a tie-breaker after the wrapped comparator: when it returns zero, orthographic matches
 * compare by coverage descending, because b is compared against a.
 */
package com.telrivio.core

import kotlin.Comparator

class OrthographicThenByCoverageDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((b as DictionaryApplier.OrthoMatch).coverage, (a as DictionaryApplier.OrthoMatch).coverage)
    }
}
