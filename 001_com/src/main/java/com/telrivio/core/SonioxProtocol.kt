package com.telrivio.core

import org.json.JSONObject

/** The single Soniox frame decoder: every Soniox text frame decodes through decode(). */
object SonioxProtocol {
    /** Decodes one Soniox WebSocket text frame. */
    fun decode(text: String): SonioxFrame {
        // Any text that is not a JSON object decodes as Malformed instead of throwing.
        val envelope = try {
            JSONObject(text)
        } catch (e: Exception) {
            return SonioxFrame.Malformed
        }

        // Error frames take priority: a frame carrying a well-formed
        // error_code IS the error, whatever else it holds. A malformed
        // error_code does not claim the frame as an error; the frame then
        // decodes as its result shape below (or Malformed if neither shape
        // is present).
        if (envelope.has("error_code")) {
            // Int.MIN_VALUE marks an error_code that cannot be read as an int. Such a frame falls
            // through to the result checks.
            val errorCode = envelope.optInt("error_code", Int.MIN_VALUE)
            if (errorCode != Int.MIN_VALUE) {
                // A missing error_message becomes an empty string and does not stop the frame
                // being an error.
                val message = envelope.optString("error_message", "")
                return SonioxFrame.Error(errorCode, message)
            }
        }

        // Unknown server-side fields are ignored.
        if (!envelope.has("tokens")) {
            // Without tokens, only a frame carrying `finished` is a result.
            if (envelope.has("finished")) {
                // The finished key only has to be present. Its value can still decode as false.
                return SonioxFrame.Result(
                    SonioxResultFrame(
                        tokens = emptyList(),
                        finalAudioProcMs = envelope.optionalInt("final_audio_proc_ms"),
                        finished = envelope.optBoolean("finished", false),
                    )
                )
            }
            return SonioxFrame.Malformed
        }

        // A tokens key whose value is not an array makes the whole frame Malformed.
        val tokens = envelope.optJSONArray("tokens") ?: return SonioxFrame.Malformed
        val parsedTokens = List(tokens.length()) { index ->
            val rawToken = tokens.optJSONObject(index) ?: JSONObject()
            SonioxToken(
                text = rawToken.optString("text", ""),
                startMs = rawToken.optionalInt("start_ms"),
                endMs = rawToken.optionalInt("end_ms"),
                confidence = rawToken.optionalDouble("confidence"),
                isFinal = rawToken.optBoolean("is_final", false),
                language = rawToken.optionalString("language"),
            )
        }
        return SonioxFrame.Result(
            SonioxResultFrame(
                tokens = parsedTokens,
                finalAudioProcMs = envelope.optionalInt("final_audio_proc_ms"),
                finished = envelope.optBoolean("finished", false),
            )
        )
    }
}
