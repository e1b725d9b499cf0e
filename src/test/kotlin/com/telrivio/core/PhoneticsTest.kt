/*
 * Pins the numbers Phonetics produces: edit distance, normalized similarity and the sound-alike
 * check, including empty and punctuated input.
 */
package com.telrivio.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PhoneticsTest {
    @Test
    fun `core smoke values hold`() {
        assertEquals(3, Phonetics.levenshtein("kitten", "sitting"))
        assertEquals(1.0, Phonetics.similarity("sysalia", "sysalia"))
    }

    @Test
    fun `edge cases of distance and similarity`() {
        assertEquals(5, Phonetics.levenshtein("", "hello"))
        // Distance is case-sensitive, similarity is not.
        assertEquals(1, Phonetics.levenshtein("Sysalia", "sysalia"))
        // After case folding only the final punctuation differs, one edit over six characters, so
        // similarity is 1 − 1/6 ≈ 0.833.
        assertEquals(1.0 - 1.0 / 6, Phonetics.similarity("Shrug.", "shrug,"), 1e-9)
        assertEquals(1.0, Phonetics.similarity("", ""))
    }

    @Test
    fun `sound-alikes are near and unrelated words are not`() {
        assertTrue(Phonetics.phoneticallyNear("Smith", "Smyth"))
        assertFalse(Phonetics.phoneticallyNear("Smith", "Jones"))
        // Digit strings are expected never to count as near, even when identical.
        assertFalse(Phonetics.phoneticallyNear("123", "123"))
    }
}
