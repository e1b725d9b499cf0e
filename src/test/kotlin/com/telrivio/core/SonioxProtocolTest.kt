/*
 * Covers both directions of the Soniox realtime protocol: decoding server frames into results,
 * errors or a malformed marker, building the start message from a language plan, and the transport
 * state machine's reaction to an expired timer. Each test feeds literal JSON or inputs and
 * compares against fully built expected values, so defaults and nulls are pinned exactly.
 */
package com.telrivio.core

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SonioxProtocolTest {
    @Test
    fun `token frame decodes every token field`() {
        // The second token omits timing, confidence and language; the expected SonioxToken shows
        // these decode as null rather than as defaults such as 0.
        val frame = SonioxProtocol.decode(
            """{"tokens":[{"text":"Hi","start_ms":0,"end_ms":240,"confidence":0.9,"is_final":true,"language":"en"},""" +
                """{"text":" there","is_final":false}],"final_audio_proc_ms":240}""",
        )
        val result = (frame as SonioxFrame.Result).frame
        assertFalse(result.finished)
        assertEquals(240, result.finalAudioProcMs)
        assertEquals(SonioxToken("Hi", 0, 240, 0.9, true, "en"), result.tokens[0])
        assertEquals(SonioxToken(" there", null, null, null, false, null), result.tokens[1])
    }

    @Test
    fun `finished, error and malformed frames`() {
        val finished = (SonioxProtocol.decode("""{"finished":true}""") as SonioxFrame.Result).frame
        assertTrue(finished.finished)
        assertTrue(finished.tokens.isEmpty())

        assertEquals(
            SonioxFrame.Error(429, "too many", SonioxProviderErrorType.LIMIT_EXCEEDED),
            SonioxProtocol.decode("""{"error_code":429,"error_message":"too many","error_type":"limit_exceeded"}"""),
        )
        // A missing error_type decodes to a null type, while an unrecognised one ("odd") maps to
        // UNKNOWN; the test keeps the two cases apart.
        assertNull((SonioxProtocol.decode("""{"error_code":500}""") as SonioxFrame.Error).type)
        assertEquals(
            SonioxProviderErrorType.UNKNOWN,
            (SonioxProtocol.decode("""{"error_code":1,"error_type":"odd"}""") as SonioxFrame.Error).type,
        )

        assertSame(SonioxFrame.Malformed, SonioxProtocol.decode("not json"))
        // Valid JSON with none of the expected keys, or a tokens value that is not an array, also
        // yields the Malformed singleton rather than an exception.
        assertSame(SonioxFrame.Malformed, SonioxProtocol.decode("""{"status":"ok"}"""))
        assertSame(SonioxFrame.Malformed, SonioxProtocol.decode("""{"tokens":"x"}"""))
    }

    @Test
    fun `config frame carries the language plan and context`() {
        // The inputs "en-US", "de_DE" and "EN" are expected to collapse to the hints en and de in
        // that order, and the blank context term is dropped.
        val plan = SonioxLanguagePolicy.config(
            listOf("en-US", "de_DE", "EN"),
            SonioxLanguagePolicy.ContextMode.DICTIONARY_TERMS_V2,
            listOf("Sysalia", " "),
        )
        val json = SonioxConfig(
            languageHints = plan.languageHints,
            strictHints = plan.strictHints,
            enableLanguageIdentification = plan.enableLanguageIdentification,
            context = SonioxContext(plan.contextTerms),
        ).messageJson("temp-key")
        assertEquals("temp-key", json.getString("api_key"))
        assertEquals("pcm_s16le", json.getString("audio_format"))
        // Audio format and rate are not passed in, so the message is expected to carry pcm_s16le
        // at 16000 Hz by default.
        assertEquals(16000, json.getInt("sample_rate"))
        assertEquals(listOf("en", "de"), json.getJSONArray("language_hints").toList())
        assertTrue(json.getBoolean("language_hints_strict"))
        assertTrue(json.getBoolean("enable_language_identification"))
        assertEquals(listOf("Sysalia"), json.getJSONObject("context").getJSONArray("terms").toList())

        // No languages and no context mode: the hint keys and the context are left out.
        val bare = SonioxLanguagePolicy.config(emptyList(), SonioxLanguagePolicy.ContextMode.NONE, listOf("Sysalia"))
        val bareJson: JSONObject = SonioxConfig(bare.languageHints, bare.strictHints, bare.enableLanguageIdentification)
            .messageJson("k")
        assertFalse(bareJson.has("language_hints"))
        assertFalse(bareJson.has("language_hints_strict"))
        assertFalse(bareJson.has("context"))
        // Under ContextMode.NONE the plan itself holds no terms, not just the JSON.
        assertTrue(bare.contextTerms.isEmpty())
    }

    @Test
    fun `an expired phase timer falls back with that phase's failure`() {
        val snapshot = ASRRouteSnapshot(ASRRoute.SONIOX_REALTIME, 1, "ref", null, 60.0)
        val machine = SonioxTransportMachine()
        machine.apply(SonioxTransportInput.AdmissionResolved(SonioxAdmissionOutcome.Soniox(snapshot)))
        // After admission to the realtime route, expiry of timer 1 is expected to yield exactly
        // two effects in this order: a Groq fallback claim with CONNECT_FAILED, then closing the
        // connection.
        val effects = machine.apply(SonioxTransportInput.TimerExpired(1))
        assertEquals(
            listOf(SonioxTransportEffect.ClaimGroqFallback(SonioxFailure.CONNECT_FAILED), SonioxTransportEffect.CloseConnection),
            effects,
        )
    }
}
