/*
 * Orders observed mishearing candidates by count, highest first, because b's count is compared
 * against a's.
 */
package com.telrivio.core

import kotlin.Comparator

class ObservedMishearingHintsByCountDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as DictionaryApplier.Companion.ObservedCandidate).count, (a as DictionaryApplier.Companion.ObservedCandidate).count)
}
