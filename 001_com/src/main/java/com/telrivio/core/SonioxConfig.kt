package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

data class SonioxConfig(
    val languageHints: List<String>,
    val strictHints: Boolean = true,
    val enableLanguageIdentification: Boolean = false,
    val context: SonioxContext? = null,
) {
    fun messageJson(apiKey: String): JSONObject = JSONObject().apply {
        put("api_key", apiKey)
        put("model", MODEL)
        put("audio_format", AUDIO_FORMAT)
        put("sample_rate", SAMPLE_RATE)
        put("num_channels", NUM_CHANNELS)
        put("enable_endpoint_detection", false)
        // Strictness and language identification are sent only alongside at least one hint; with
        // no hints, all three keys are left out.
        if (languageHints.isNotEmpty()) {
            put("language_hints", JSONArray(languageHints))
            put("language_hints_strict", strictHints)
            put("enable_language_identification", enableLanguageIdentification)
        }
        // Context is left out when it is null or its terms list is empty.
        context?.terms?.takeIf { it.isNotEmpty() }?.let {
            put("context", JSONObject().put("terms", JSONArray(it)))
        }
    }

    companion object {
        const val MODEL = "stt-rt-v5"
        const val AUDIO_FORMAT = "pcm_s16le"
        const val SAMPLE_RATE = 16000
        const val NUM_CHANNELS = 1
    }
}
