/*
 * Checks that LearningEngine turns a user's correction into a learned dictionary entry that
 * records the misheard form, and that it learns nothing from a swap between common words.
 */
package com.telrivio.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LearningEngineTest {
    @Test
    fun `a corrected word becomes a learned entry with its mishearing`() {
        val dict = UserDictionary()
        val out = LearningEngine().learn("please ping tanya about it", "please ping Tanja about it", dict)
        assertEquals(listOf("Tanja"), out.created)
        val e = dict.get(EntryId.forTerm("Tanja"))!!
        assertEquals(EntryProvenance.learned, e.provenance)
        assertEquals(listOf("tanya"), e.topConfusions)
    }

    @Test
    fun `swapping one common word for another teaches nothing`() {
        val dict = UserDictionary()
        // Both words are ordinary vocabulary, so the dictionary is expected to stay empty.
        LearningEngine().learn("we will go there", "we will go their", dict)
        assertTrue(dict.all.isEmpty())
    }
}
