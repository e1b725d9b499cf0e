/*
 * Maps rows of the Supabase REST tables to local records and back, and fingerprints records so
 * that unchanged rows can be recognised. A delta pull runs through three steps. The path builder
 * makes the query. The page splitter maps each live row through the per-row mapper, collects the
 * ids of rows flagged deleted and takes the next watermark from the last row. After a merge, the
 * seeded-fingerprint functions hash each pulled record against its merged local copy, and
 * historyRowJson builds the rows to push. Nothing is cached between calls, so the only order
 * needed is to feed each returned watermark into the next path.
 */
package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every member lives in the companion object, so callers use SupabaseSync.reviewItem(...) and so
 * on without making an instance.
 */
class SupabaseSync {
    companion object {
        /** Parse a review queue row. Nullable columns tolerate JSON null. */
        fun reviewItem(d: JSONObject): ReviewItem? {
            // org.json opt(...) returns the JSONObject.NULL sentinel for an
            // explicit JSON null, and optString() would turn it into the text
            // "null". The opt()-plus-type-check form filters the sentinel out.
            val word = d.opt("word") as? String ?: ""
            // A missing, null, non-string or empty word drops the whole row rather than yielding
            // an item with a blank word.
            if (word.isEmpty()) return null
            return ReviewItem(
                word = word,
                replaces = d.opt("replaces") as? String,
                exampleSentence = d.optString("example_sentence", ""),
                exampleSpan = d.opt("example_span") as? String,
                stage = d.optInt("review_stage", 0),
                nextReviewAt = d.opt("next_review_at") as? String,
            )
        }

        /** Parse a tighten row; returns null when id, before or after is missing or empty. */
        fun tighten(d: JSONObject): TightenItem? {
            val id = d.opt("id") as? String ?: ""
            val before = d.opt("before") as? String ?: ""
            val after = d.opt("after") as? String ?: ""
            // All three fields are required: a row with id "a", before "x" and an empty after
            // returns null.
            if (id.isEmpty() || before.isEmpty() || after.isEmpty()) return null
            return TightenItem(id, before, after)
        }

        /** Parse a vocab progress row. */
        fun vocabProgress(d: JSONObject): VocabProgress = VocabProgress(
            points = d.optInt("points", 0),
            streakWeeks = d.optInt("streak_weeks", 0),
            bestStreak = d.optInt("best_streak", 0),
            lastActionWeek = d.opt("last_action_week") as? String,
        )

        /** Collect the string entries of a JSON array, skipping anything that isn't a string. */
        private fun stringArray(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            val out = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                (arr.opt(i) as? String)?.let(out::add)
            }
            return out
        }

        /** Stable content hash of a Slate note, used for change detection. */
        internal fun slateRowFingerprint(n: SlateNoteRecord): String {
            // Each fingerprint function starts from this same fixed seed and folds in characters
            // with x * 31 + code. Long overflow wraps silently in Kotlin, so long text never
            // throws.
            var x = -0x340d631b7bdddcdbL
            fun mix(s: String) { for (ch in s) { x = x * 31 + ch.code } }
            mix(n.title)
            // A "manual" title source adds nothing to the hash, so changing it to "manual" from an
            // empty source leaves the fingerprint the same, while any other value changes it.
            if (n.titleSource != "manual") mix(n.titleSource)
            mix(n.text); mix(n.origin); mix(if (n.pinned) "1" else "0")
            mix(n.createdAt.toString()); mix(n.modifiedAt.toString())
            // The hex is of the unsigned 64-bit value with no leading zeros, so fingerprints can
            // differ in length and should only be compared for equality.
            return java.lang.Long.toHexString(x)
        }

        /** Parse one usage row. Null when the day key is missing. */
        internal fun usageDay(row: JSONObject): UsageDay? {
            // Without a string day the row is skipped; words, requests and seconds fall back to
            // zero when absent.
            val day = row.opt("day") as? String ?: return null
            return UsageDay(day, row.optInt("words", 0), row.optInt("requests", 0), row.optDouble("seconds", 0.0))
        }

        // -- Delta-sync row mapping + watermark -----------

        /** Delta pull path: rows past `since` in (updated_at, id) order. */
        internal fun historyDeltaPath(since: String?, limit: Int, offset: Int): String {
            // Ordering by id after updated_at gives rows that share a timestamp a fixed order,
            // which keeps limit and offset paging stable, for example limit=500&offset=500 for the
            // second page.
            var path = "rest/v1/dictation_history?select=*&order=updated_at.asc,id.asc&limit=$limit&offset=$offset"
            // The watermark is URL-encoded because ISO timestamps can hold "+" and ":", and a raw
            // "+" in a query string is read as a space. A null or empty since pulls from the
            // start.
            if (!since.isNullOrEmpty()) path += "&updated_at=gt.${java.net.URLEncoder.encode(since, "UTF-8")}"
            return path
        }

        /** Split a delta page into history records + deleted ids and advance the
         *  watermark to the last row's updated_at, keeping `since` when there
         *  is none. */
        internal fun historyDelta(rows: List<JSONObject>, since: String?): HistoryDelta {
            val changed = mutableListOf<HistoryRecord>()
            val deleted = mutableListOf<String>()
            for (row in rows) {
                // Tombstone rows contribute only their id, and a tombstone without a string id is
                // dropped.
                if (row.optBoolean("deleted", false)) {
                    (row.opt("id") as? String)?.let(deleted::add)
                    continue
                }
                historyRecord(row)?.let(changed::add)
            }
            // The watermark comes from the last row even when it is a tombstone. For pages ending
            // at updated_at "T2" it becomes "T2", an empty page returns since unchanged, and a
            // last row lacking a string updated_at also keeps since.
            val watermark = rows.lastOrNull()?.let { (it.opt("updated_at") as? String) } ?: since
            return HistoryDelta(changed, deleted, watermark)
        }

        internal fun historyRecord(row: JSONObject): HistoryRecord? {
            // Only a string id is required. Every other column has a default, such as mode "clean"
            // and zero duration, so sparse rows still map.
            val id = row.opt("id") as? String ?: return null
            return HistoryRecord(
                id = id,
                raw = row.optString("raw", ""),
                cleaned = row.optString("cleaned", ""),
                usedLlm = row.optBoolean("used_llm", false),
                createdAt = parseEpochSeconds(row.opt("created_at")),
                modifiedAt = parseEpochSeconds(row.opt("modified_at")),
                mode = row.optString("mode", "clean"),
                appName = row.opt("app_name") as? String ?: "",
                taught = row.optBoolean("taught", false),
                durationSec = row.optDouble("duration", 0.0),
                audioClipId = row.optString("audio_clip_id", ""),
                promptTerms = stringList(row.optJSONArray("prompt_terms")),
                hintTerms = stringList(row.optJSONArray("hint_terms")),
                // Rows without origin fields default to empty.
                originPlatform = row.opt("origin_platform") as? String ?: "",
                originDeviceName = row.opt("origin_device_name") as? String ?: "",
            )
        }

        /** Build the JSON row pushed for one history record. */
        internal fun historyRowJson(r: HistoryRecord): JSONObject = JSONObject().apply {
            put("id", r.id)
            put("raw", r.raw)
            put("cleaned", r.cleaned)
            put("used_llm", r.usedLlm)
            // rowIso multiplies by 1000 and truncates: 1.2345 s becomes 1234 ms, so the half
            // millisecond is lost on push.
            put("created_at", rowIso(r.createdAt))
            put("modified_at", rowIso(r.modifiedAt))
            put("mode", r.mode)
            put("taught", r.taught)
            put("duration", r.durationSec)
            put("audio_clip_id", r.audioClipId)
            put("prompt_terms", JSONArray(r.promptTerms))
            put("hint_terms", JSONArray(r.hintTerms))
            put("deleted", false)
            // Empty app name and origin fields are left out of the payload instead of being sent
            // as "", which matches historyRecord turning absent keys back into "".
            if (r.appName.isNotEmpty()) put("app_name", r.appName)
            if (r.originPlatform.isNotEmpty()) put("origin_platform", r.originPlatform)
            if (r.originDeviceName.isNotEmpty()) put("origin_device_name", r.originDeviceName)
        }

        /** ISO-8601 instant for epoch seconds, truncated to whole milliseconds. */
        private fun rowIso(epochSec: Double): String =
            java.time.format.DateTimeFormatter.ISO_INSTANT
                .format(java.time.Instant.ofEpochMilli((epochSec * 1000.0).toLong()))

        /** Stable content hash over every synced field of a history row. */
        internal fun historyRowFingerprint(r: HistoryRecord): String {
            // The id is not hashed, since callers key fingerprints by id, so two records differing
            // only in id hash alike.
            var x = -0x340d631b7bdddcdbL
            fun mix(s: String) { for (ch in s) x = x * 31 + ch.code }
            mix(r.raw); mix(r.cleaned); mix(if (r.usedLlm) "1" else "0")
            mix(r.createdAt.toString()); mix(r.modifiedAt.toString())
            mix(r.mode); mix(r.appName); mix(if (r.taught) "1" else "0")
            mix(r.durationSec.toString()); mix(r.audioClipId)
            for (t in r.promptTerms) mix(t)
            // The separator splits the two term lists, so promptTerms ["a"] with hintTerms []
            // hashes differently from [] with ["a"].
            mix("\u001e")
            for (t in r.hintTerms) mix(t)
            // Origin is folded in only when the row carries it.
            if (r.originPlatform.isNotEmpty() || r.originDeviceName.isNotEmpty()) {
                // Rows whose origin fields are both empty skip this block entirely, so they hash
                // as if the record had no origin fields.
                mix("\u001eorigin")
                mix(r.originPlatform); mix(r.originDeviceName)
            }
            return java.lang.Long.toHexString(x)
        }

        /** Fingerprints of the pulled rows whose merged local copy hashes the
         *  same, keyed by lowercased id. */
        fun seededHistoryFingerprints(
            pulled: List<HistoryRecord>,
            merged: List<HistoryRecord>,
        ): Map<String, String> {
            // An empty pull returns at once without indexing the merged list.
            if (pulled.isEmpty()) return emptyMap()
            // Ids are lowercased on both sides so case differences still match. If merged holds
            // duplicate ids, associateBy keeps the last one.
            val mergedById = merged.associateBy { it.id.lowercase() }
            val seeded = HashMap<String, String>()
            for (p in pulled) {
                val id = p.id.lowercase()
                // A pulled record with no merged copy is left out of the result.
                val local = mergedById[id] ?: continue
                val fp = historyRowFingerprint(p)
                // A fingerprint is recorded only when the merged copy hashes the same as the
                // pulled row. Where the merge kept different local content, the id stays out of
                // the map.
                if (historyRowFingerprint(local) == fp) seeded[id] = fp
            }
            return seeded
        }

        internal fun clipsDeltaPath(since: String?, limit: Int, offset: Int): String {
            var path = "rest/v1/dictation_clips?select=*&order=updated_at.asc,id.asc&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) path += "&updated_at=gt.${java.net.URLEncoder.encode(since, "UTF-8")}"
            return path
        }

        /** Split a clips delta page into metadata records + deleted ids.
         *  Watermarks off updated_at, matching history. */
        internal fun clipsDelta(rows: List<JSONObject>, since: String?): ClipDelta {
            val clips = mutableListOf<DictationClipRecord>()
            val deleted = mutableListOf<String>()
            for (row in rows) {
                if (row.optBoolean("deleted", false)) {
                    (row.opt("id") as? String)?.let(deleted::add)
                    continue
                }
                clipRecord(row)?.let(clips::add)
            }
            // Watermarking follows the same rule as historyDelta: the last row's string
            // updated_at, otherwise since.
            val watermark = rows.lastOrNull()?.let { (it.opt("updated_at") as? String) } ?: since
            return ClipDelta(clips, deleted, watermark)
        }

        internal fun clipRecord(row: JSONObject): DictationClipRecord? {
            // As with history rows, only a string id is required; a row without one is skipped
            // rather than failing the page.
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

        /** Stable content fingerprint for a clip row. */
        internal fun clipRowFingerprint(c: DictationClipRecord): String {
            // The clip id is left out of the hash, and numbers are hashed through their toString
            // text, so 1.0 and 1 seconds differ only if their Double text differs.
            var x = -0x340d631b7bdddcdbL
            fun mix(s: String) { for (ch in s) x = x * 31 + ch.code }
            mix(c.historyId); mix(c.storagePath); mix(c.codec)
            mix(c.bitrate.toString()); mix(c.bytes.toString()); mix(c.durationSec.toString())
            mix(c.createdAt.toString()); mix(c.modifiedAt.toString())
            return java.lang.Long.toHexString(x)
        }

        /** Fingerprints of the pulled clips whose merged local copy hashes the
         *  same, keyed by lowercased id. */
        fun seededClipFingerprints(
            pulled: List<DictationClipRecord>,
            merged: List<DictationClipRecord>,
        ): Map<String, String> {
            if (pulled.isEmpty()) return emptyMap()
            val mergedById = merged.associateBy { it.id.lowercase() }
            val seeded = HashMap<String, String>()
            for (p in pulled) {
                val id = p.id.lowercase()
                val local = mergedById[id] ?: continue
                val fp = clipRowFingerprint(p)
                if (clipRowFingerprint(local) == fp) seeded[id] = fp
            }
            return seeded
        }

        private fun stringList(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            val out = ArrayList<String>(arr.length())
            // Unlike stringArray, every position yields an entry, so the list length always equals
            // the array length.
            for (i in 0 until arr.length()) out.add(arr.optString(i))
            return out
        }
    }
}
