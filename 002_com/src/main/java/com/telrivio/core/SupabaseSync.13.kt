/*
 * Tracks local changes and decodes rows for syncing the dictionary and slate notes. Each entry
 * gets a content fingerprint. dirtyEntries compares current fingerprints with the map saved after
 * the last push to pick what to upload. After a pull, seededFingerprints or
 * seededSlateFingerprints record only the rows the merge left as pulled, and updatedFingerprints
 * folds those into the saved map. entry turns a JSON row into a DictionaryEntry, filling defaults
 * and parsing timestamps through parseEpochSeconds. The private subscription helpers judge a
 * single billing row against a caller-supplied clock.
 */
package com.telrivio.core

import androidx.compose.runtime.internal.StabilityInferred
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * Instances hold no state; the work is done by companion helpers, plus the DictionaryDelta holder.
 */
@StabilityInferred(parameters = 0)
class SupabaseSync {

    companion object {

        /** Split the local dictionary into dirty entries + refreshed fingerprint map. */
        internal fun dirtyEntries(
            entries: List<DictionaryEntry>,
            lastPushed: Map<String, String>
        ): Pair<List<DictionaryEntry>, Map<String, String>> {
            // Both collections are built in one pass, so each entry is hashed exactly once.
            val currentPrints = HashMap<String, String>(entries.size)
            val delta = ArrayList<DictionaryEntry>()
            for (entry in entries) {
                val fingerprint = rowFingerprint(entry)
                // Every current entry is recorded, dirty or not, so ids deleted locally drop out
                // of the returned map. For example, entries A(p1) and B(p2) with lastPushed {A:p1,
                // C:p9} give delta [B] and map {A:p1, B:p2}.
                currentPrints[entry.id.value] = fingerprint
                // An id missing from lastPushed looks up null, which never equals a fingerprint,
                // so new entries are always dirty.
                if (lastPushed[entry.id.value] != fingerprint) delta.add(entry)
            }
            return delta to currentPrints
        }

        /**
         * Seed the per-entry fingerprint map from what a pull adopted. Only entries whose post-merge
         * state STILL matches the pulled row are seeded — so a locally-won conflict stays "dirty".
         */
        fun seededFingerprints(
            pulled: List<DictionaryEntry>,
            merged: List<DictionaryEntry>
        ): Map<String, String> {
            if (pulled.isEmpty()) return emptyMap()
            val mergedById = merged.associateBy { it.id.value }
            val seeded = HashMap<String, String>()
            for (p in pulled) {
                // Pulled rows that are absent from the merged list are skipped and stay unseeded.
                val finalEntry = mergedById[p.id.value] ?: continue
                val pulledFingerprint = rowFingerprint(p)
                // When the local side won the merge, the final fingerprint differs and no seed is
                // written, so the next dirtyEntries call still sees the entry as changed.
                if (rowFingerprint(finalEntry) == pulledFingerprint) seeded[p.id.value] = pulledFingerprint
            }
            return seeded
        }

        /** A full pull REPLACES the fingerprint cache with the seeded map; otherwise the seeded
         * map is merged over the existing one (`plus` — the seeded values win). */
        fun updatedFingerprints(
            existing: Map<String, String>,
            seeded: Map<String, String>,
            fullPull: Boolean
        ): Map<String, String> = if (fullPull) seeded else existing + seeded

        /**
         * Slate twin of [seededFingerprints]: only rows whose post-merge state STILL matches the
         * pulled row seed their fingerprint. Both sides are normalized to lowercase ids, so
         * pulled/merged ids pair regardless of case.
         */
        fun seededSlateFingerprints(
            pulled: List<SlateNoteRecord>,
            merged: List<SlateNoteRecord>
        ): Map<String, String> {
            if (pulled.isEmpty()) return emptyMap()
            // If two merged notes differ only by letter case, associateBy keeps the last one.
            val mergedById = merged.associateBy { it.id.lowercase() }
            val seeded = HashMap<String, String>()
            for (p in pulled) {
                val id = p.id.lowercase()
                val finalNote = mergedById[id] ?: continue
                val pulledFingerprint = slateRowFingerprint(p)
                if (slateRowFingerprint(finalNote) == pulledFingerprint) seeded[id] = pulledFingerprint
            }
            return seeded
        }

        /** Stable content fingerprint (FNV-1a 64) over the entry's content fields, so ANY content
         * change (canonical, a variant, the pin, scores, counts, timestamps, confusions, learning
         * policy or authority events) marks it dirty. */
        internal fun rowFingerprint(e: DictionaryEntry): String {
            // The hash state is a Long, so multiplication wraps at 64 bits as the 64-bit scheme
            // requires.
            var h = -0x340d631b7bdddcdbL // FNV offset
            fun mix(s: String) {
                // Masking with 0xFF turns each signed byte into the range 0 to 255 before the xor.
                for (b in s.toByteArray(Charsets.UTF_8)) {
                    h = h xor (b.toLong() and 0xFF); h *= 0x100000001b3L // FNV prime
                }
                // The separator after each field keeps field boundaries distinct, so variants
                // ["ab"] and ["a","b"] hash differently.
                h = (h xor 0x1F) * 0x100000001b3L // field separator
            }
            // Order is part of the hash: reordering variants, confusions or authority events
            // changes it. The entry id is not hashed.
            mix(e.canonical); e.variants.forEach(::mix)
            mix(if (e.pinnedReplacement) "1" else "0")
            mix(e.provenance.name)
            mix(e.score.toString()); mix(e.confirmations.toString()); mix(e.reverts.toString())
            mix(e.createdAt.toString()); mix(e.lastSeenAt.toString())
            // A null list and an empty list hash the same. Likewise, a null learningPolicy and an
            // empty one hash the same below.
            for (c in e.confusions ?: emptyList()) {
                mix(c.heard); mix(c.count.toString()); mix(c.lastSeenAt.toString())
            }
            mix(e.learningPolicy ?: "")
            for (ev in e.authorityEvents ?: emptyList()) {
                mix(ev)
            }
            // The result is unsigned lowercase hex without leading zeros.
            return java.lang.Long.toHexString(h)
        }

        /** Decode a dictionary row. Returns null when `entry_key` or `canonical` is missing;
         * `id` comes from `entry_key`, and an unreadable provenance falls back to manual. */
        fun entry(row: JSONObject): DictionaryEntry? {
            // The as? cast rejects non-string values as well as absent keys, so a numeric
            // entry_key also yields null.
            val key = row.opt("entry_key") as? String ?: return null
            val canonical = row.opt("canonical") as? String ?: return null
            val variantsJson = row.optJSONArray("variants")
            val variants = ArrayList<String>(variantsJson?.length() ?: 0)
            if (variantsJson != null) {
                for (i in 0 until variantsJson.length()) variants.add(variantsJson.optString(i))
            }
            val provenance = runCatching { EntryProvenance.fromRaw(row.optString("provenance", "manual")) }
                .getOrDefault(EntryProvenance.manual)
            val confusionsJson = row.optJSONArray("confusions")
            val confusions = confusionsJson?.let { arr ->
                ArrayList<DictionaryEntry.Confusion>(arr.length()).apply {
                    for (i in 0 until arr.length()) {
                        // Non-object items and items without a non-empty heard string are dropped.
                        // count defaults to 1, and a bad last_seen_at becomes the current time.
                        val o = arr.optJSONObject(i) ?: continue
                        val heard = o.opt("heard") as? String ?: continue
                        if (heard.isEmpty()) continue
                        add(
                            DictionaryEntry.Confusion(
                                heard = heard,
                                count = o.optInt("count", 1),
                                lastSeenAt = parseEpochSeconds(o.opt("last_seen_at"))
                            )
                        )
                    }
                }
            }
            // score defaults to 0.35 and the counters to 0. A learning_policy that is JSON null,
            // empty, or the literal text null becomes null. Empty authority events are dropped,
            // and the list passes through cappedAuthorityEvents. An empty confusions list is
            // stored as null. The built entry is returned through phoneticNormalized.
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
                learningPolicy = if (row.isNull("learning_policy")) null
                else row.optString("learning_policy").takeIf { it.isNotEmpty() && it != "null" },
                authorityEvents = row.optJSONArray("authority_events")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotEmpty) }
                }.orEmpty().let(DictionaryEntry.Companion::cappedAuthorityEvents),
                confusions = confusions?.takeIf { it.isNotEmpty() },
                id = EntryId(key),
            ).phoneticNormalized()
        }

        /** Parse a PostgREST `timestamptz` (ISO-8601, offset or instant form) into epoch seconds;
         * a non-string or unparseable value falls back to the current time. */
        private fun parseEpochSeconds(value: Any?): Double {
            // Strings are tried as OffsetDateTime first, then as Instant. Dividing milliseconds by
            // 1000.0 keeps the fraction, so 1500 ms becomes 1.5.
            val instant = value as? String ?: return nowSeconds()
            return runCatching { OffsetDateTime.parse(instant).toInstant().toEpochMilli() / 1000.0 }
                .getOrElse { runCatching { Instant.parse(instant).toEpochMilli() / 1000.0 }.getOrElse { nowSeconds() } }
        }

        /** Per-row checks for an Apple subscription row: revoked when `revoked_at` is set; live when
         * not revoked, in a live status, and its expiry or grace expiry is still in the future. */
        private fun pickAppleRowRevoked(r: JSONObject): Boolean = !r.isNull("revoked_at")
        /**
         * The status match is exact and case-sensitive. An empty expiry is passed to
         * dateStillFuture as null, and either future expiry is enough to count the row as live.
         */
        private fun pickAppleRowLive(nowEpochMs: Long, r: JSONObject): Boolean {
            if (pickAppleRowRevoked(r)) return false
            val liveStatuses = setOf("subscribed", "inGracePeriod")
            if (r.optString("status", "") !in liveStatuses) return false
            val livePeriod = BillingState.dateStillFuture(r.optString("expires_at", "").ifEmpty { null }, nowEpochMs)
            return livePeriod ||
                BillingState.dateStillFuture(r.optString("grace_expires_at", "").ifEmpty { null }, nowEpochMs)
        }
    }

    /**
     * Pairs changed entries with deleted keys and an optional watermark. Nothing in this class
     * builds or reads it.
     */
    @StabilityInferred(parameters = 0)
    data class DictionaryDelta(
        val entries: List<DictionaryEntry>,
        val deletedKeys: List<String>,
        val watermark: String?
    )
}
