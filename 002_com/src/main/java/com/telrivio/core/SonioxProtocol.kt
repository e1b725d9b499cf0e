/*
 * Parses one text frame from the streaming transcription service into a SonioxFrame. Unparseable
 * JSON is Malformed, an integer error_code makes an Error, and otherwise a tokens array or a bare
 * finished flag makes a Result. The optional* helpers below treat absent, JSON-null and wrongly
 * typed values as null, so partial frames still decode.
 */
package com.telrivio.core

import org.json.JSONObject

object SonioxProtocol {
    fun decode(text: String): SonioxFrame {
        val json = try {
            JSONObject(text)
        } catch (_: Exception) {
            return SonioxFrame.Malformed
        }
        if (json.has("error_code")) {
            // Int.MIN_VALUE marks a non-numeric error_code; such a frame is not an Error and falls
            // through to the token checks.
            val code = json.optInt("error_code", Int.MIN_VALUE)
            if (code != Int.MIN_VALUE) {
                return SonioxFrame.Error(
                    code,
                    json.optString("error_message", ""),
                    SonioxProviderErrorType.classify(json.optionalString("error_type"))
                )
            }
        }
        if (!json.has("tokens")) {
            // Without tokens, only a frame that has finished becomes a Result; for example,
            // {"finished": true} yields an empty-token Result.
            return if (json.has("finished")) {
                SonioxFrame.Result(
                    SonioxResultFrame(
                        tokens = emptyList(),
                        finalAudioProcMs = json.optionalInt("final_audio_proc_ms"),
                        finished = json.optBoolean("finished", false)
                    )
                )
            } else {
                SonioxFrame.Malformed
            }
        }
        // A tokens value that is not an array, such as a string, makes the frame Malformed.
        val rawTokens = json.optJSONArray("tokens") ?: return SonioxFrame.Malformed
        val tokens = (0 until rawTokens.length()).map { index ->
            val token = rawTokens.optJSONObject(index) ?: JSONObject()
            SonioxToken(
                text = token.optString("text", ""),
                startMs = token.optionalInt("start_ms"),
                endMs = token.optionalInt("end_ms"),
                confidence = token.optionalDouble("confidence"),
                isFinal = token.optBoolean("is_final", false),
                language = token.optionalString("language")
            )
        }
        return SonioxFrame.Result(
            SonioxResultFrame(
                tokens = tokens,
                finalAudioProcMs = json.optionalInt("final_audio_proc_ms"),
                finished = json.optBoolean("finished", false)
            )
        )
    }
}

/**
 * An empty string also returns null, so callers see a single absent state.
 */
fun JSONObject.optionalString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

/**
 * Only Number values convert, so the quoted string "12" gives null, and 12.9 truncates to 12.
 */
fun JSONObject.optionalInt(key: String): Int? =
    if (has(key) && !isNull(key)) (opt(key) as? Number)?.toInt() else null

fun JSONObject.optionalDouble(key: String): Double? =
    if (has(key) && !isNull(key)) (opt(key) as? Number)?.toDouble() else null

/** Call form used by the checkpoint and routing-hint parsers: optionalString(obj, "key"). */
@JvmName("optionalStringOf")
fun optionalString(obj: JSONObject, key: String): String? = obj.optionalString(key)

@JvmName("optionalIntOf")
fun optionalInt(obj: JSONObject, key: String): Int? = obj.optionalInt(key)

@JvmName("optionalDoubleOf")
fun optionalDouble(obj: JSONObject, key: String): Double? = obj.optionalDouble(key)
