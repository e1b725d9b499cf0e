/*
 * Acts as a tie-breaker after the wrapped comparator: when it returns zero, orthographic matches
 * compare by canonical text ascending, ordering otherwise equal matches by spelling.
 */
package com.telrivio.core

import kotlin.Comparator

class OrthographicThenByCanonical<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as DictionaryApplier.OrthoMatch).canonical, (b as DictionaryApplier.OrthoMatch).canonical)
    }
}
