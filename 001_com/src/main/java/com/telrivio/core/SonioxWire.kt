package com.telrivio.core

import org.json.JSONObject

object SonioxWire {
    const val TEMP_KEY_TTL_SECONDS = 60L

    sealed interface AdmissionParse {
        data class Outcome(
            val outcome: SonioxAdmissionOutcome,
            val tempKey: String?
        ) : AdmissionParse
        data object ConsentBlocked : AdmissionParse
        data object Malformed : AdmissionParse
    }

    fun parseAdmissionResponse(
        status: Int,
        retryAfterHeader: String?,
        body: String,
        nowEpochMs: Long
    ): AdmissionParse {
        // An unparseable body becomes null rather than throwing, so every status below maps it to
        // Malformed.
        val json = try {
            JSONObject(body)
        } catch (_: Exception) {
            null
        }
        return when (status) {
            200 -> parseAdmissionObject(json, nowEpochMs)
            403 -> if (json?.optString("error") == "consent_required") {
                AdmissionParse.ConsentBlocked
            } else {
                AdmissionParse.Malformed
            }

            503 -> {
                if (json?.optString("error") != "admission_unavailable") {
                    AdmissionParse.Malformed
                } else {
                    // A missing or non-numeric Retry-After header falls back to 2 seconds, and a
                    // negative value becomes 0, so " 5 " gives 5, "abc" gives 2 and "-3" gives 0.
                    val retry = retryAfterHeader?.trim()?.toIntOrNull() ?: 2
                    AdmissionParse.Outcome(
                        outcome = SonioxAdmissionOutcome.Unavailable(
                            retryAfterSeconds = maxOf(retry, 0)
                        ),
                        tempKey = null
                    )
                }
            }

            else -> AdmissionParse.Malformed
        }
    }

    private fun parseAdmissionObject(root: JSONObject?, nowEpochMs: Long): AdmissionParse {
        root ?: return AdmissionParse.Malformed
        // A missing or unrecognised route is treated as Malformed rather than as an error.
        return when (root.optionalString("route") ?: return AdmissionParse.Malformed) {
            "completed" -> AdmissionParse.Outcome(
                outcome = SonioxAdmissionOutcome.Completed,
                tempKey = null
            )

            "groq_batch" -> AdmissionParse.Outcome(
                outcome = SonioxAdmissionOutcome.GroqBatch(
                    root.optString("reason", "unspecified")
                ),
                tempKey = null
            )

            "retry_later" -> {
                // A missing retry delay makes the whole response Malformed, and a negative delay
                // is clamped to 0.
                val retryMillis = root.optionalInt("retry_after_ms")
                    ?: return AdmissionParse.Malformed
                AdmissionParse.Outcome(
                    outcome = SonioxAdmissionOutcome.RetryLater(maxOf(retryMillis, 0)),
                    tempKey = null
                )
            }

            "soniox_realtime" -> {
                // The temp key, session, reference id, config version and duration are all
                // required. Only context_mode may be absent.
                val tempKey = root.optionalString("temp_api_key")
                    ?: return AdmissionParse.Malformed
                val session = root.optJSONObject("session")
                    ?: return AdmissionParse.Malformed
                val referenceId = session.optionalString("reference_id")
                    ?: return AdmissionParse.Malformed
                val configVersion = session.optionalInt("config_version")
                    ?: return AdmissionParse.Malformed
                val durationSeconds = session.optionalInt("max_session_duration_seconds")
                    ?: return AdmissionParse.Malformed
                // Key expiry uses the local clock at parse time, so nowEpochMs = 1_000_000 gives
                // keyExpiryEpochMs = 1_060_000.
                AdmissionParse.Outcome(
                    outcome = SonioxAdmissionOutcome.Soniox(
                        ASRRouteSnapshot(
                            route = ASRRoute.SONIOX_REALTIME,
                            routeConfigVersion = configVersion,
                            sessionReferenceId = referenceId,
                            keyExpiryEpochMs = nowEpochMs + TEMP_KEY_TTL_SECONDS * 1_000L,
                            maxSessionDurationSeconds = durationSeconds.toDouble(),
                            contextMode = SonioxFirstStreamContextMode.fromWire(
                                session.optionalString("context_mode")
                            )
                        )
                    ),
                    tempKey = tempKey
                )
            }

            else -> AdmissionParse.Malformed
        }
    }

    sealed interface StateResolve {
        data class State(val state: String) : StateResolve
        data object Retryable : StateResolve
        data object Unauthenticated : StateResolve
        data object InvalidTake : StateResolve
        data object Malformed : StateResolve
    }

    data class CompletionEcho(
        val resolve: StateResolve,
        val winnerClassification: String? = null,
        val winnerFingerprint: String? = null
    )

    fun parseTranscriptionCompleteResponse(status: Int, body: String): StateResolve =
        parseOkStateEnvelope(status, body)

    fun parseClaimFallbackResponse(status: Int, body: String): StateResolve =
        parseOkStateEnvelope(status, body)

    fun parseCompletionEcho(status: Int, body: String): CompletionEcho {
        val resolve = parseOkStateEnvelope(status, body)
        /**
         * The winner fields are read only from 200 bodies, even when ok is false. Any other status
         * leaves both null.
         */
        val root = if (status == 200) {
            try {
                JSONObject(body)
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
        return CompletionEcho(
            resolve = resolve,
            winnerClassification = root?.optionalString("context_classification"),
            winnerFingerprint = root?.optionalString("raw_fingerprint")
        )
    }

    private fun parseOkStateEnvelope(status: Int, body: String): StateResolve {
        val root = try {
            JSONObject(body)
        } catch (_: Exception) {
            return StateResolve.Malformed
        }
        // A 200 response with ok true but no "state" falls through and ends as Malformed.
        if (status == 200 && root.optBoolean("ok", false)) {
            val state = root.optionalString("state")
            if (state != null) {
                return StateResolve.State(state)
            }
        }
        if (status == 401 && root.optString("error") == "unauthenticated") {
            return StateResolve.Unauthenticated
        }
        if (status == 400 && root.optString("error") == "invalid_take") {
            return StateResolve.InvalidTake
        }
        // This applies at any status, but only when the body says ok is false and retryable is
        // true; with no "ok" field it never counts as retryable.
        if (!root.optBoolean("ok", true) && root.optBoolean("retryable", false)) {
            return StateResolve.Retryable
        }
        return StateResolve.Malformed
    }

    fun completionState(header: String?): String? {
        // A missing or whitespace-only header yields null, never an empty string.
        val state = header?.trim().orEmpty()
        return state.takeIf { it.isNotEmpty() }
    }
}
