package com.telrivio.core

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSync {

    companion object {
        /** Maps a pulled vocab-progress row to a [VocabProgress]. */
        fun vocabProgress(d: JSONObject): VocabProgress = VocabProgress(
            d.optInt("points", 0),
            d.optInt("streak_weeks", 0),
            d.optInt("best_streak", 0),
            d.opt("last_action_week") as? String,
        )

        private fun stringArray(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            val out = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                // Non-string elements are skipped, so the result can be shorter than the array.
                val s = arr.opt(i) as? String ?: continue
                out += s
            }
            return out
        }

        /** A content fingerprint over the slate note's stored fields. */
        internal fun slateRowFingerprint(n: SlateNoteRecord): String {
            // Bytes are sign-extended by toLong(), so every non-ASCII UTF-8 byte also flips the
            // upper 56 bits. Changing this alters every stored fingerprint and makes every
            // remembered row look dirty.
            var h = -3750763034362895579L // FNV-1a offset basis as signed
            fun mix(s: String) {
                for (byte in s.toByteArray(Charsets.UTF_8)) {
                    h = h xor byte.toLong()
                    h *= 0x100000001b3L // FNV-1a prime
                }
                h = h xor 0x1e.toLong() // record-separator
                h *= 0x100000001b3L
            }
            mix(n.title)
            // The title source only enters the hash when it differs from "manual".
            if (n.titleSource != "manual") mix(n.titleSource)
            mix(n.text)
            mix(n.origin)
            mix(if (n.pinned) "1" else "0")
            mix(n.createdAt.toString())
            mix(n.modifiedAt.toString())
            // The hex form is unsigned and has no leading zeros, so its length can vary. It is
            // only ever compared as a whole string.
            return java.lang.Long.toHexString(h)
        }

        /** One usage row → a [UsageDay]; a row without a `day` string is skipped. */
        internal fun usageDay(row: JSONObject): UsageDay? {
            // A missing day or a JSON-null day makes the whole row unusable.
            val day = row.opt("day") as? String ?: return null
            return UsageDay(
                day = day,
                words = row.optInt("words", 0),
                requests = row.optInt("requests", 0),
                seconds = row.optDouble("seconds", 0.0),
            )
        }

        /** The history delta read path: rows ordered by `(updated_at, id)`, paged by [limit] and
         *  [offset], and restricted to rows updated after [since] when one is given. */
        internal fun historyDeltaPath(since: String?, limit: Int, offset: Int): String {
            // Ordering by id after updated_at keeps offset paging stable when several rows share
            // one timestamp.
            var path = "rest/v1/dictation_history?select=*&order=updated_at.asc,id.asc&limit=" + limit +
                "&offset=" + offset
            // A null or empty watermark means no filter, so every row is read from the start.
            if (!since.isNullOrEmpty()) {
                // The watermark is form-encoded, so a "+00:00" offset is sent as "%2B00%3A00"
                // rather than having its plus read as a space.
                path = path + "&updated_at=gt." + URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        /** Splits pulled history rows into live records and deleted ids. The new watermark is the
         *  last row's `updated_at`, or [since] when there is none. */
        internal fun historyDelta(rows: List<JSONObject>, since: String?): HistoryDelta {
        val upserts = ArrayList<HistoryRecord>()
        val deletedIds = ArrayList<String>()
        for (row in rows) {
            if (row.optBoolean("deleted", false)) {
                (row.opt("id") as? String)?.let { deletedIds += it }
                continue
            }
            historyRecord(row)?.let { upserts += it }
        }
        // Rows arrive in ascending updated_at order, so the last row carries the newest timestamp.
        // With no rows, or a last row without a string updated_at, the old watermark is kept.
        val cursor = rows.lastOrNull()?.opt("updated_at") as? String ?: since
        return HistoryDelta(upserts, deletedIds, cursor)
        }

        /** One history row → a [HistoryRecord]; a row without a string id is skipped. */
        internal fun historyRecord(row: JSONObject): HistoryRecord? {
        val id = row.opt("id") as? String ?: return null
        return HistoryRecord(
            id = id,
            raw = row.optString("raw", ""),
            cleaned = row.optString("cleaned", ""),
            usedLlm = row.optBoolean("used_llm", false),
            createdAt = parseEpochSeconds(row.opt("created_at")),
            modifiedAt = parseEpochSeconds(row.opt("modified_at")),
            mode = row.optString("mode", "clean"),
            appName = row.optString("app_name", ""),
            taught = row.optBoolean("taught", false),
            durationSec = row.optDouble("duration", 0.0),
            audioClipId = row.optString("audio_clip_id", ""),
            promptTerms = stringList(row.optJSONArray("prompt_terms")),
            hintTerms = stringList(row.optJSONArray("hint_terms")),
        )
        }

        /** A content fingerprint over the history row's stored fields. */
        internal fun historyRowFingerprint(r: HistoryRecord): String {
        var h = -3750763034362895579L // FNV-1a offset basis as signed
        fun mix(s: String) {
            for (byte in s.toByteArray(Charsets.UTF_8)) {
                h = h xor byte.toLong()
                h *= 0x100000001b3L // FNV-1a prime
            }
            h = h xor 0x1e.toLong() // record-separator
            h *= 0x100000001b3L
        }
        mix(r.raw)
        mix(r.cleaned)
        mix(if (r.usedLlm) "1" else "0")
        mix(r.createdAt.toString())
        mix(r.modifiedAt.toString())
        mix(r.mode)
        mix(r.appName)
        mix(if (r.taught) "1" else "0")
        // The value hashes in Kotlin's Double form, so a duration of 1 becomes "1.0".
        mix(r.durationSec.toString())
        mix(r.audioClipId)
        for (t in r.promptTerms) mix(t)
        // Marks where prompt terms end, so moving a term from one list to the other changes the
        // fingerprint. An empty list otherwise adds nothing.
        mix("\u001e")
        for (t in r.hintTerms) mix(t)
        return java.lang.Long.toHexString(h)
        }

        /** Fingerprints (by lower-cased id) of pulled history rows whose merged copy is unchanged,
         *  so the next push skips them. */
        fun seededHistoryFingerprints(
        pulled: List<HistoryRecord>,
        merged: List<HistoryRecord>,
        ): Map<String, String> {
        if (pulled.isEmpty()) return emptyMap()
        // If two merged rows share an id after lower-casing, the later one is the one compared.
        val mergedById = merged.associateBy { it.id.lowercase() }
        val seeded = HashMap<String, String>()
        for (p in pulled) {
            val k = p.id.lowercase()
            val m = mergedById[k] ?: continue
            val fp = historyRowFingerprint(p)
            if (historyRowFingerprint(m) == fp) seeded[k] = fp
        }
        return seeded
        }

        /** The clip delta read path; the clip sibling of [historyDeltaPath]. */
        internal fun clipsDeltaPath(since: String?, limit: Int, offset: Int): String {
            var path = "rest/v1/dictation_clips?select=*&order=updated_at.asc,id.asc&limit=" + limit +
                "&offset=" + offset
            if (!since.isNullOrEmpty()) {
                path = path + "&updated_at=gt." + URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        /** Splits pulled clip rows into live records and deleted ids; the clip sibling of
         *  [historyDelta]. */
        internal fun clipsDelta(rows: List<JSONObject>, since: String?): ClipDelta {
        val upserts = ArrayList<DictationClipRecord>()
        val deletedIds = ArrayList<String>()
        for (row in rows) {
            if (row.optBoolean("deleted", false)) {
                (row.opt("id") as? String)?.let { deletedIds += it }
                continue
            }
            clipRecord(row)?.let { upserts += it }
        }
        val newSince = rows.lastOrNull()?.opt("updated_at") as? String ?: since
        return ClipDelta(upserts, deletedIds, newSince)
        }

        /** One clip row → a [DictationClipRecord]; a row without a string id is skipped. */
        internal fun clipRecord(row: JSONObject): DictationClipRecord? {
        val id = row.opt("id") as? String ?: return null
        return DictationClipRecord(
            id = id,
            historyId = row.optString("history_id", ""),
            storagePath = row.optString("storage_path", ""),
            codec = row.optString("codec", ""),
            bitrate = row.optInt("bitrate", 0),
            bytes = row.optInt("bytes", 0),
            durationSec = row.optDouble("duration_sec", 0.0),
            createdAt = parseEpochSeconds(row.opt("created_at")),
            modifiedAt = parseEpochSeconds(row.opt("modified_at")),
        )
        }

        /** A content fingerprint over the clip row's stored fields. */
        internal fun clipRowFingerprint(c: DictationClipRecord): String {
        var h = -3750763034362895579L // FNV-1a offset basis as signed
        fun mix(s: String) {
            for (byte in s.toByteArray(Charsets.UTF_8)) {
                h = h xor byte.toLong()
                h *= 0x100000001b3L // FNV-1a prime
            }
            h = h xor 0x1e.toLong() // record-separator
            h *= 0x100000001b3L
        }
        mix(c.historyId)
        mix(c.storagePath)
        mix(c.codec)
        mix(c.bitrate.toString())
        mix(c.bytes.toString())
        mix(c.durationSec.toString())
        mix(c.createdAt.toString())
        mix(c.modifiedAt.toString())
        return java.lang.Long.toHexString(h)
        }

        /** Fingerprints (by lower-cased id) of pulled clips whose merged copy is unchanged, so the
         *  next push skips them. */
        fun seededClipFingerprints(
        pulled: List<DictationClipRecord>,
        merged: List<DictationClipRecord>,
        ): Map<String, String> {
        // With nothing pulled there is nothing known to match the server, so nothing is seeded.
        if (pulled.isEmpty()) return emptyMap()
        val mergedById = merged.associateBy { it.id.lowercase() }
        val seeded = HashMap<String, String>()
        for (p in pulled) {
            val k = p.id.lowercase()
            val m = mergedById[k] ?: continue
            val fp = clipRowFingerprint(p)
            if (clipRowFingerprint(m) == fp) seeded[k] = fp
        }
        return seeded
        }

        private fun stringList(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            val out = ArrayList<String>(arr.length())
            // Unlike stringArray, this keeps one item per element, converting non-strings through
            // optString.
            for (i in 0 until arr.length()) out += arr.optString(i)
            return out
        }

        /** Split the entries into dirty (not yet pushed with this fingerprint) and stamp every
         *  entry's fingerprint. [lastPushed] maps id → fingerprint. */
        internal fun dirtyEntries(
            entries: List<DictionaryEntry>,
            lastPushed: Map<String, String>,
        ): Pair<List<DictionaryEntry>, Map<String, String>> {
            val fingerprints = HashMap<String, String>(entries.size)
            val dirty = ArrayList<DictionaryEntry>()
            for (e in entries) {
                val fp = rowFingerprint(e)
                // This map holds every current entry, so ids no longer present drop out of it.
                fingerprints[e.id] = fp
                // An id with no remembered fingerprint yields null, which never equals a hex
                // string, so new entries are always dirty.
                if (lastPushed[e.id] != fp) dirty += e
            }
            return dirty to fingerprints
        }

        /** Seed the remembered-fingerprint map with entries known equal to the server (just
         *  pulled + they survived the merge), so the first push skips re-uploading them. An entry
         *  whose merged copy differs from the pulled one is not seeded. */
        fun seededFingerprints(
            pulled: List<DictionaryEntry>,
            merged: List<DictionaryEntry>,
        ): Map<String, String> {
            if (pulled.isEmpty()) return emptyMap()
            // Dictionary ids are matched exactly, while history, clip and slate ids are matched
            // after lower-casing.
            val mergedById = merged.associateBy { it.id }
            val seeded = HashMap<String, String>()
            for (p in pulled) {
                // Only pulled rows still present after the merge can be seeded.
                val m = mergedById[p.id] ?: continue       // pulled row dropped by the merge
                val fp = rowFingerprint(p)
                // A row edited by the merge keeps no seed, so the next push uploads it.
                if (rowFingerprint(m) == fp) seeded[p.id] = fp
            }
            return seeded
        }

        /** A full pull replaces the remembered map with [seeded]; otherwise [seeded] is merged
         *  into [existing]. */
        fun updatedFingerprints(
        existing: Map<String, String>,
        seeded: Map<String, String>,
        fullPull: Boolean,
        ): Map<String, String> = if (fullPull) seeded else existing + seeded

        /** Fingerprints (by lower-cased id) of pulled slate notes whose merged copy is unchanged,
         *  so the next push skips them. */
        fun seededSlateFingerprints(
        pulled: List<SlateNoteRecord>,
        merged: List<SlateNoteRecord>,
        ): Map<String, String> {
        if (pulled.isEmpty()) return emptyMap()
        val mergedById = merged.associateBy { it.id.lowercase() }
        val seeded = HashMap<String, String>()
        for (p in pulled) {
            val k = p.id.lowercase()
            val m = mergedById[k] ?: continue
            val fp = slateRowFingerprint(p)
            if (slateRowFingerprint(m) == fp) seeded[k] = fp
        }
        return seeded
        }

        /** A content fingerprint over the dictionary entry's uploaded fields. */
        internal fun rowFingerprint(e: DictionaryEntry): String {
            var h = -3750763034362895579L           // FNV-1a 64 offset basis, as signed Long
            fun mix(s: String) {
                for (b in s.toByteArray(Charsets.UTF_8)) {
                    h = h xor b.toLong()
                    h *= 0x100000001b3L              // FNV-1a 64 prime
                }
                // Closing each field with the separator keeps field boundaries in the hash, so
                // "ab"+"c" and "a"+"bc" give different fingerprints.
                h = h xor 0x1E                        // ASCII record-separator: delimits fields
                h *= 0x100000001b3L
            }
            mix(e.canonical)
            e.variants.forEach { mix(it) }
            mix(if (e.pinnedReplacement) "1" else "0")
            mix(e.provenance.name)
            mix(e.score.toString())
            mix(e.confirmations.toString())
            mix(e.reverts.toString())
            mix(e.createdAt.toString())
            mix(e.lastSeenAt.toString())
            (e.confusions ?: emptyList()).forEach {
                mix(it.heard)
                mix(it.count.toString())
                mix(it.lastSeenAt.toString())
            }
            return java.lang.Long.toHexString(h)
        }
    }
}
