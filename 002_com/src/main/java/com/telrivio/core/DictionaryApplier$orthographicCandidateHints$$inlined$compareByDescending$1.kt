/*
 * Orders orthographic matches by exact, descending, because b is compared against a.
 */
package com.telrivio.core

import kotlin.Comparator

class OrthographicByExactDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as DictionaryApplier.OrthoMatch).exact, (a as DictionaryApplier.OrthoMatch).exact)
}
