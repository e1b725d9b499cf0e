package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

class SupabaseSync {

    companion object {

        /** Page every source collection instead of trusting a single bounded response. */
        internal suspend fun collectPages(
            pageLimit: Int,
            fetch: suspend (offset: Int) -> List<JSONObject>,
        ): List<JSONObject> {
            // Ends on the first page shorter than pageLimit, so pageLimit must equal the limit
            // fetch asks for. For example, at 100 per page 250 rows take offsets 0, 100 and 200.
            // Exactly 200 rows cost a third fetch that comes back empty.
            val rows = mutableListOf<JSONObject>()
            var offset = 0
            while (true) {
                val page = fetch(offset)
                rows.addAll(page)
                if (page.size < pageLimit) break
                offset += pageLimit
            }
            return rows
        }

        /**
         * Ordered by updated_at, then entry_key. A non-empty [since] limits the read to rows
         * updated strictly after it; without one the whole table is read.
         */
        internal fun dictionaryDeltaPath(since: String?, limit: Int, offset: Int): String {
            var query =
                "rest/v1/dictionary_entries?select=*&order=updated_at.asc,entry_key.asc" +
                "&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) {
                // Encoded because a '+' in a timestamp offset would otherwise be read as a space
                // in the query.
                query += "&updated_at=gt." + java.net.URLEncoder.encode(since, "UTF-8")
            }
            return query
        }

        /** Split delta rows into entries and deleted keys; the last row's updated_at becomes the watermark. */
        internal fun delta(rows: List<JSONObject>, since: String?): DictionaryDelta {
            val entries = mutableListOf<DictionaryEntry>()
            val deleted = mutableListOf<String>()
            // A deleted row contributes only its key, and one without a string entry_key is
            // dropped.
            rows.forEach { row ->
                if (row.optBoolean("deleted", false)) {
                    (row.opt("entry_key") as? String)?.let(deleted::add)
                } else {
                    entry(row)?.let(entries::add)
                }
            }
            return DictionaryDelta(
                entries = entries,
                deletedEntryKeys = deleted,
                watermark = rows.lastOrNull()?.opt("updated_at") as? String ?: since,
            )
        }

        // ---- Slate notes ----

        internal fun slateDeltaPath(since: String?, limit: Int, offset: Int): String {
            var path = "rest/v1/slate_notes?select=*&order=updated_at.asc,id.asc&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + java.net.URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun slateDelta(rows: List<JSONObject>, since: String?): SlateDelta {
            val notes = mutableListOf<SlateNoteRecord>()
            val deleted = mutableListOf<String>()
            rows.forEach { row ->
                if (row.optBoolean("deleted", false)) {
                    (row.opt("id") as? String)?.let(deleted::add)
                } else {
                    slateNote(row)?.let(notes::add)
                }
            }
            return SlateDelta(
                notes = notes,
                deletedIds = deleted,
                watermark = rows.lastOrNull()?.opt("updated_at") as? String ?: since,
            )
        }

        internal fun slateNote(row: JSONObject): SlateNoteRecord? {
            // A row without a string id is dropped rather than stored under an empty key.
            val id = row.opt("id") as? String ?: return null
            return SlateNoteRecord(
                id = id,
                title = row.optString("title", ""),
                text = row.optString("text", ""),
                origin = row.optString("origin", "manual"),
                pinned = row.optBoolean("pinned", false),
                createdAt = parseEpochSeconds(row.opt("created_at")),
                modifiedAt = parseEpochSeconds(row.opt("modified_at")),
                titleSource = row.optString("title_source", "manual"),
            )
        }

        // ---- Slate collections ----

        internal fun slateCollectionsDeltaPath(since: String?, limit: Int, offset: Int): String {
            var path = "rest/v1/slate_collections?select=*&order=updated_at.asc,id.asc&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + java.net.URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun slateCollectionDelta(rows: List<JSONObject>, since: String?): SlateCollectionDelta {
            val collections = mutableListOf<SlateCollectionRecord>()
            val deleted = mutableListOf<String>()
            rows.forEach { row ->
                if (row.optBoolean("deleted", false)) {
                    (row.opt("id") as? String)?.let(deleted::add)
                } else {
                    slateCollection(row)?.let(collections::add)
                }
            }
            return SlateCollectionDelta(
                collections = collections,
                deletedIds = deleted,
                watermark = rows.lastOrNull()?.opt("updated_at") as? String ?: since,
            )
        }

        internal fun slateCollection(row: JSONObject): SlateCollectionRecord? {
            val id = row.opt("id") as? String ?: return null
            return SlateCollectionRecord(
                id = id,
                name = row.optString("name", ""),
                modifiedAt = parseEpochSeconds(row.opt("modified_at")),
            )
        }

        /** Both the name and modified_at move the hash. */
        internal fun slateCollectionFingerprint(c: SlateCollectionRecord): String {
            // Each character is xored in and multiplied. The trailing 0xFF step marks a field
            // boundary, so "ab"+"c" and "a"+"bc" hash differently.
            var h = -0x340d631b7bdddcdbL
            fun mix(s: String) {
                s.forEach { h = (h xor it.code.toLong()) * 0x100000001b3L }
                h = (h xor 0xFF) * 0x100000001b3L
            }
            mix(c.name)
            mix(c.modifiedAt.toString())
            // Unsigned hex with leading zeros dropped, so the length can vary.
            return java.lang.Long.toHexString(h)
        }

        // ---- Slate note meta (collection pointer + pin + archive) ----

        internal fun slateMetaDeltaPath(since: String?, limit: Int, offset: Int): String {
            var path = "rest/v1/slate_note_meta?select=*&order=updated_at.asc,note_id.asc&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + java.net.URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun slateMetaDelta(rows: List<JSONObject>, since: String?): SlateMetaDelta {
            // There is no deleted branch here. Rows without note_id are dropped, but the watermark
            // still comes from the last row.
            val metas = rows.mapNotNull { slateMeta(it) }
            return SlateMetaDelta(
                rows = metas,
                watermark = rows.lastOrNull()?.opt("updated_at") as? String ?: since,
            )
        }

        internal fun slateMeta(row: JSONObject): SlateNoteMeta? {
            val noteId = row.opt("note_id") as? String ?: return null
            return SlateNoteMeta(
                noteId = noteId,
                collectionId = row.opt("collection_id") as? String,
                collectionModifiedAt = parseEpochSeconds(row.opt("collection_modified_at")),
                pinned = row.optBoolean("pinned", false),
                pinnedModifiedAt = parseEpochSeconds(row.opt("pinned_modified_at")),
                archived = row.optBoolean("archived", false),
                archivedModifiedAt = parseEpochSeconds(row.opt("archived_modified_at")),
            )
        }

        /** Every field except noteId, incl. all three modified_at values. */
        internal fun slateMetaFingerprint(m: SlateNoteMeta): String {
            var h = -0x340d631b7bdddcdbL
            fun mix(s: String) {
                s.forEach { h = (h xor it.code.toLong()) * 0x100000001b3L }
                h = (h xor 0xFF) * 0x100000001b3L
            }
            // A null collectionId hashes the same as an empty one.
            mix(m.collectionId ?: "")
            mix(m.collectionModifiedAt.toString())
            mix(if (m.pinned) "1" else "0")
            mix(m.pinnedModifiedAt.toString())
            mix(if (m.archived) "1" else "0")
            mix(m.archivedModifiedAt.toString())
            return java.lang.Long.toHexString(h)
        }

        fun cluster(d: JSONObject): InsightCluster? {
            val id = (d.opt("id") as? String).orEmpty()
            val weak = (d.opt("weak") as? String).orEmpty()
            if (id.isEmpty() || weak.isEmpty()) return null
            return InsightCluster(
                id = id,
                weak = weak,
                suggested = stringArray(d.optJSONArray("suggested")),
                levelAlternatives = stringArray(d.optJSONArray("levels")),
                rationale = d.optString("rationale", ""),
                occurrences = d.optInt("occurrences", 0),
                examples = exampleArray(d.optJSONArray("examples")),
                clusterKind = d.optString("cluster_kind", ""),
                removable = d.optBoolean("removable", false),
                claimScope = if (d.isNull("claim_scope")) null else d.optString("claim_scope", "").ifEmpty { null },
            )
        }
        private fun exampleArray(arr: JSONArray?): List<InsightExample> {
            arr ?: return emptyList()
            return (0 until arr.length()).mapNotNull { example(arr.opt(it)) }
        }
        fun example(any: Any?): InsightExample? {
            // A bare string is accepted as an example with only its before text.
            if (any is String) return any.trim().takeIf { it.isNotEmpty() }?.let { InsightExample(it) }
            val d = any as? JSONObject ?: return null
            val before = (d.opt("before") as? String).orEmpty().trim()
            if (before.isEmpty()) return null
            // The span is kept only if it occurs in before, ignoring case.
            val span = (d.opt("span") as? String)?.trim()?.takeIf { it.isNotEmpty() && before.contains(it, ignoreCase = true) }
            val after = (d.opt("after") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            return InsightExample(before, span, after)
        }
        fun vocabItem(d: JSONObject): VocabItem? {
            val word = (d.opt("word") as? String).orEmpty()
            if (word.isEmpty()) return null
            // A row with an unrecognised status is dropped rather than given a default.
            val status = VocabStatus.fromWire((d.opt("status") as? String).orEmpty()) ?: return null
            return VocabItem(
                word = word,
                replaces = d.opt("replaces") as? String,
                status = status,
                committedAt = d.optString("committed_at", ""),
                adoptedAt = d.opt("adopted_at") as? String,
                lastSeenAt = d.opt("last_seen_at") as? String,
                kind = d.optString("kind", "word"),
            )
        }
        fun reviewItem(d: JSONObject): ReviewItem? {
            val word = (d.opt("word") as? String).orEmpty()
            if (word.isEmpty()) return null
            return ReviewItem(
                word = word,
                replaces = d.opt("replaces") as? String,
                exampleSentence = d.optString("example_sentence", ""),
                exampleSpan = d.opt("example_span") as? String,
                reviewStage = d.optInt("review_stage", 0),
                nextReviewAt = d.opt("next_review_at") as? String,
            )
        }
        fun tighten(d: JSONObject): TightenItem? {
            val id = (d.opt("id") as? String).orEmpty()
            val before = (d.opt("before") as? String).orEmpty()
            val after = (d.opt("after") as? String).orEmpty()
            // All three fields are required; any empty one drops the item.
            if (id.isEmpty() || before.isEmpty() || after.isEmpty()) return null
            return TightenItem(id, before, after)
        }
    }

}
