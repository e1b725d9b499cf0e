/*
 * Holds the settings for one Soniox streaming session and builds its JSON start message from them.
 * The model and audio format are fixed constants, while the language and context fields are
 * optional.
 */
package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

data class SonioxConfig(
    val languageHints: List<String>,
    val strictHints: Boolean = true,
    val enableLanguageIdentification: Boolean = false,
    val context: SonioxContext? = null
) {
    fun messageJson(apiKey: String): JSONObject = JSONObject().apply {
        put("api_key", apiKey)
        put("model", MODEL)
        put("audio_format", AUDIO_FORMAT)
        put("sample_rate", SAMPLE_RATE)
        put("num_channels", NUM_CHANNELS)
        put("enable_endpoint_detection", false)
        // The hint, strictness and identification fields are sent together, and only when at least
        // one hint exists, so strictHints and enableLanguageIdentification have no effect on an
        // empty hint list.
        if (languageHints.isNotEmpty()) {
            put("language_hints", JSONArray(languageHints))
            put("language_hints_strict", strictHints)
            put("enable_language_identification", enableLanguageIdentification)
        }
        // Context is left out when it is null or when its term list is empty.
        context?.terms?.takeIf { it.isNotEmpty() }?.let { terms ->
            put("context", JSONObject().put("terms", JSONArray(terms)))
        }
    }

    companion object {
        const val MODEL = "stt-rt-v5"
        const val AUDIO_FORMAT = "pcm_s16le"
        /**
         * Together with AUDIO_FORMAT and NUM_CHANNELS, this describes 16 kHz mono 16-bit
         * little-endian PCM.
         */
        const val SAMPLE_RATE = 16000
        const val NUM_CHANNELS = 1
    }
}
