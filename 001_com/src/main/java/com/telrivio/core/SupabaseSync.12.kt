package com.telrivio.core

import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSync(
    private val config: Config,
    private val typist: Typist,
    private val history: HistoryStore,
    private val dictionary: PersonalDictionary,
) {

    data class DictionaryDelta(
        val entries: List<DictionaryEntry>,
        val deletedKeys: List<String>,
        val watermark: String?,
    )

    companion object {
        /**
         * Non-string input or text that neither parser accepts falls back to the current time, so
         * a bad timestamp never rejects the row.
         */
        private fun parseEpochSeconds(value: Any?): Double {
            val iso = value as? String ?: return nowSeconds()
            return try {
                val instant = try {
                    java.time.OffsetDateTime.parse(iso).toInstant()
                } catch (_: Throwable) {
                    java.time.Instant.parse(iso)
                }
                // Precision stops at milliseconds, so "1970-01-01T00:00:01.5Z" gives 1.5.
                instant.toEpochMilli() / 1000.0
            } catch (_: Throwable) {
                nowSeconds()
            }
        }

        /**
         * Folds each UTF-8 byte into the running 64-bit FNV-1a hash, and the product wraps on
         * overflow.
         */
        private fun mixSlateRowFingerprint(h: Ref.LongRef, s: String) {
            for (b in s.toByteArray(kotlin.text.Charsets.UTF_8)) {
                h.element = (h.element xor (b.toInt() and 0xFF).toLong()) * 1099511628211L
            }
            // A trailing 0x1f separator keeps "ab"+"c" and "a"+"bc" from hashing alike.
            h.element = (h.element xor 0x1f) * 1099511628211L
        }

        private fun mixSlateMetaFingerprint(h: Ref.LongRef, s: String) {
            for (b in s.toByteArray(kotlin.text.Charsets.UTF_8)) {
                h.element = (h.element xor (b.toInt() and 0xFF).toLong()) * 1099511628211L
            }
            h.element = (h.element xor 0x1f) * 1099511628211L
        }

        private fun mixSlateCollectionFingerprint(h: Ref.LongRef, s: String) {
            for (b in s.toByteArray(kotlin.text.Charsets.UTF_8)) {
                h.element = (h.element xor (b.toInt() and 0xFF).toLong()) * 1099511628211L
            }
            h.element = (h.element xor 0x1f) * 1099511628211L
        }

        private fun mixHistoryRowFingerprint(h: Ref.LongRef, s: String) {
            for (b in s.toByteArray(kotlin.text.Charsets.UTF_8)) {
                h.element = (h.element xor (b.toInt() and 0xFF).toLong()) * 1099511628211L
            }
            h.element = (h.element xor 0x1f) * 1099511628211L
        }

        private fun mixClipRowFingerprint(h: Ref.LongRef, s: String) {
            for (b in s.toByteArray(kotlin.text.Charsets.UTF_8)) {
                h.element = (h.element xor (b.toInt() and 0xFF).toLong()) * 1099511628211L
            }
            h.element = (h.element xor 0x1f) * 1099511628211L
        }

        private fun mixRowFingerprint(h: Ref.LongRef, s: String) {
            for (b in s.toByteArray(kotlin.text.Charsets.UTF_8)) {
                h.element = (h.element xor (b.toInt() and 0xFF).toLong()) * 1099511628211L
            }
            h.element = (h.element xor 0x1f) * 1099511628211L
        }

        /** server dictionary row → entry, or null when malformed */
        fun entry(row: JSONObject): DictionaryEntry? {
            // Rows without a string key or canonical form are dropped rather than filled in.
            val key = row.opt("entry_key") as? String ?: return null
            val canonical = row.opt("canonical") as? String ?: return null
            val variantsArr = row.optJSONArray("variants")
            // A missing variants array yields an empty list.
            val variants: List<String> = (0 until (variantsArr?.length() ?: 0))
                .map { variantsArr?.optString(it) ?: "" }
            // An unknown provenance value falls back to manual instead of failing the row.
            val provenance = try {
                EntryProvenance.fromRaw(row.optString("provenance", "manual"))
            } catch (_: Throwable) {
                EntryProvenance.manual
            }
            val confusionsArr = row.optJSONArray("confusions")
            val confusions = confusionsArr?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val c = arr.optJSONObject(i) ?: return@mapNotNull null
                    val heard = c.opt("heard") as? String ?: return@mapNotNull null
                    // Confusions with an empty heard form are skipped, and an all-skipped list
                    // becomes null.
                    if (heard.isEmpty()) return@mapNotNull null
                    DictionaryEntry.Confusion(
                        heard = heard,
                        count = c.optInt("count", 1),
                        lastSeenAt = parseEpochSeconds(c.opt("last_seen_at")),
                    )
                }
            }
            // The result is passed through phoneticNormalized before it is returned.
            return DictionaryEntry(
                canonical = canonical,
                variants = variants,
                pinnedReplacement = row.optBoolean("pinned_replacement", false),
                provenance = provenance,
                score = row.optDouble("score", 0.35),
                confirmations = row.optInt("confirmations", 0),
                reverts = row.optInt("reverts", 0),
                createdAt = parseEpochSeconds(row.opt("created_at")),
                lastSeenAt = parseEpochSeconds(row.opt("last_seen_at")),
                confusions = confusions?.takeIf { it.isNotEmpty() },
                id = EntryId(key),
            ).phoneticNormalized()
        }

        private fun pickAppleRowRevoked(r: JSONObject): Boolean = !r.isNull("revoked_at")
        /**
         * A revoked row is never live, whatever its status or dates say.
         */
        private fun pickAppleRowLive(nowEpochMs: Long, r: JSONObject): Boolean {
            if (pickAppleRowRevoked(r)) return false
            val live = r.optString("status", "") in setOf("subscribed", "inGracePeriod")
            if (!live) return false
            // Either the main expiry or the grace expiry being in the future is enough, and an
            // empty date is passed as null.
            return BillingState.dateStillFuture(r.optString("expires_at", "").takeIf { it.isNotEmpty() }, nowEpochMs) ||
                BillingState.dateStillFuture(r.optString("grace_expires_at", "").takeIf { it.isNotEmpty() }, nowEpochMs)
        }
    }

    // ── account ────────────────────────────────────────────────────────────

    data class ReferralState(
        val code: String,
        val qualifiedCount: Int,
        val pendingCount: Int,
        val cap: Int,
        val bonusWords: Int,
        val proMonthsEarned: Int,
        val complimentaryUntil: String?,
    ) {
        /**
         * Assumes 133 words per minute, so 1000 bonus words round to 8 minutes.
         */
        val bonusMinutes: Int get() = Math.round(bonusWords / 133.0).toInt()
        /** share link a referrer copies to give a friend */
        fun shareUrl(host: String = "https://referrals.example"): String = "$host/r/$code"
    }

    data class UserFact(
        val id: String,
        val category: String,
        val fact: String,
        val status: String,
        val confidence: Int,
        val evidence: List<Evidence>,
    ) {
        data class Evidence(val src: String, val quote: String?, val at: String?)
    }
}
