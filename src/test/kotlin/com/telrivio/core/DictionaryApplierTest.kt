/*
 * Checks how DictionaryApplier proposes hints from a user dictionary for a draft: misheard spans
 * recorded on an entry, near-exact misspellings of manual entries, the stricter rule for spans of
 * common words, and spoken email addresses found by their cue word.
 */
package com.telrivio.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DictionaryApplierTest {
    /**
     * Builds an entry with one recorded mishearing and the number of times it was seen.
     */
    private fun entry(canonical: String, heard: String, count: Int) =
        DictionaryEntry(canonical, confusions = listOf(DictionaryEntry.Confusion(heard, count)))

    @Test
    fun `a dictionary entry claims the misheard words in a draft`() {
        val dict = UserDictionary(listOf(entry("Sysalia", "sis alia", 1)))
        val hint = DictionaryApplier().candidateHints("open sis alia now", dict).single()
        assertEquals("Sysalia", hint.canonical)
        assertEquals("sis alia", hint.heardNear)
        // A span recorded against the entry that appears verbatim in the draft is trusted highly.
        assertEquals(HintTrust.high, hint.trust)
    }

    @Test
    fun `a close misspelling of a manual entry is marked near-exact`() {
        val dict = UserDictionary()
        dict.addManual("Kubernetes")
        // "kubernetis" differs from the manual entry by one letter, so it is offered as
        // near-exact.
        val hint = DictionaryApplier().candidateHints("we deploy on kubernetis today", dict).single()
        assertEquals("Kubernetes", hint.canonical)
        assertEquals("kubernetis", hint.nearExact)
        assertTrue(DictionaryApplier().candidateHints("we deploy on the cluster today", dict).isEmpty())
    }

    @Test
    fun `common-word spans need two observations and stopword spans never count`() {
        val draft = "ask time on the call"
        val once = DictionaryApplier().candidateHints(draft, UserDictionary(listOf(entry("Tymon", "time on", 1))))
        // "time on" seen only once still yields a hint, but without heardNear.
        assertNull(once.single().heardNear)
        val twice = DictionaryApplier().candidateHints(draft, UserDictionary(listOf(entry("Tymon", "time on", 2))))
        assertEquals("time on", twice.single().heardNear)
        val stop = UserDictionary(listOf(entry("Witha", "with a", 5)))
        // "with a" is made of stopwords, so even five observations produce no hint.
        assertTrue(DictionaryApplier.observedMishearingHints("go with a friend", stop.all).isEmpty())
    }

    @Test
    fun `a spoken address is cued by its cue word even with punctuation attached`() {
        // The colon attached to "email" does not stop it acting as the cue, and "gmail dot com" is
        // read as the domain gmail.com.
        val span = AddressCarrier.detectAddressSpan(AddressCarrier.addressTokens("my email: john at gmail dot com"))

        assertTrue(span!!.hasExplicitCue)
        assertEquals("gmail.com", span.domain)
    }
}
