/*
 * Turns Supabase REST rows into local sync records and builds the paged query paths that fetch
 * them. Each table has a matching path builder and delta parser. collectPages calls a
 * caller-supplied fetch at growing offsets built from one of those paths, then hands the collected
 * rows to the delta parser for that table. The parser returns records, tombstoned ids and a new
 * watermark, which the caller passes back as `since` on the next pull. The companion also parses
 * insight clusters, examples and vocab items from JSON and makes string fingerprints of collection
 * and meta records.
 */
package com.telrivio.core

import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSync {
    companion object {
        /**
         * Works in UTC, not the device zone, so every device picks the same week. A Sunday instant
         * maps to the Monday six days earlier, and a Monday maps to itself. The result is the date
         * as an ISO yyyy-MM-dd string.
         */
        internal fun currentWeekStartUtc(now: Instant = Instant.now()): String {
            val date = now.atZone(ZoneOffset.UTC).toLocalDate()
            return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
        }

        /**
         * Stops at the first page shorter than pageLimit. With a limit of 100 and pages of 100,
         * 100 and 37 rows, it fetches offsets 0, 100 and 200 and returns 237 rows. When the total
         * is an exact multiple of the limit, one extra fetch returns an empty page and ends the
         * loop.
         */
        internal suspend fun collectPages(
            pageLimit: Int,
            fetch: suspend (offset: Int) -> List<JSONObject>,
        ): List<JSONObject> {
            val all = mutableListOf<JSONObject>()
            var offset = 0
            while (true) {
                val page = fetch(offset)
                all.addAll(page)
                if (page.size < pageLimit) break
                offset += pageLimit
            }
            return all
        }

        internal fun dictionaryDeltaPath(
            since: String?,
            limit: Int,
            offset: Int,
        ): String {
            // Sorting on entry_key after updated_at gives rows with equal timestamps a fixed
            // order, so offset paging neither skips nor repeats them.
            var path =
                "rest/v1/dictionary_entries?select=*&order=updated_at.asc,entry_key.asc" +
                    "&limit=$limit&offset=$offset"
            // A null or empty `since` adds no filter, so the pull starts from the first row. The
            // timestamp is URL-encoded because characters such as '+' would otherwise be misread
            // in the query string.
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun delta(
            rows: List<JSONObject>,
            since: String?,
        ): DictionaryDelta {
            val entries = mutableListOf<DictionaryEntry>()
            val deleted = mutableListOf<String>()
            for (row in rows) {
                // A tombstone row adds only its entry_key to `deleted`. If the key is missing or
                // not a string, the row is dropped without notice.
                if (row.optBoolean("deleted", false)) {
                    (row.opt("entry_key") as? String)?.let { deleted.add(it) }
                    continue
                }
                entry(row)?.let { entries.add(it) }
            }
            // Relies on the ascending updated_at order from dictionaryDeltaPath, so the last row
            // holds the newest timestamp. Tombstones and rows that entry() rejects still move the
            // watermark forward. An empty page keeps the old `since`.
            val watermark = (rows.lastOrNull()?.opt("updated_at") as? String) ?: since
            return DictionaryDelta(entries, deleted, watermark)
        }

        // slate_notes tombstone pull: paginated notes since a watermark.
        internal fun slateDeltaPath(
            since: String?,
            limit: Int,
            offset: Int,
        ): String {
            // Same paging and filter rules as dictionaryDeltaPath, with id as the tie-breaker.
            var path =
                "rest/v1/slate_notes?select=*&order=updated_at.asc,id.asc" +
                    "&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun slateDelta(
            rows: List<JSONObject>,
            since: String?,
        ): SlateDelta {
            val notes = mutableListOf<SlateNoteRecord>()
            val deleted = mutableListOf<String>()
            for (row in rows) {
                if (row.optBoolean("deleted", false)) {
                    (row.opt("id") as? String)?.let { deleted.add(it) }
                    continue
                }
                slateNote(row)?.let { notes.add(it) }
            }
            // The watermark comes from the last row even when that row was a tombstone or was
            // skipped. With no rows, `since` is kept.
            val watermark = (rows.lastOrNull()?.opt("updated_at") as? String) ?: since
            return SlateDelta(notes, deleted, watermark)
        }

        internal fun slateNote(row: JSONObject): SlateNoteRecord? {
            // A row without a string id cannot be matched to a local note, so it yields null and
            // slateDelta leaves it out. Missing origin and title_source default to "manual".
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

        // slate_collections tombstone pull.
        internal fun slateCollectionsDeltaPath(
            since: String?,
            limit: Int,
            offset: Int,
        ): String {
            var path =
                "rest/v1/slate_collections?select=*&order=updated_at.asc,id.asc" +
                    "&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun slateCollectionDelta(
            rows: List<JSONObject>,
            since: String?,
        ): SlateCollectionDelta {
            val collections = mutableListOf<SlateCollectionRecord>()
            val deleted = mutableListOf<String>()
            for (row in rows) {
                if (row.optBoolean("deleted", false)) {
                    (row.opt("id") as? String)?.let { deleted.add(it) }
                    continue
                }
                slateCollection(row)?.let { collections.add(it) }
            }
            // Same watermark rule as slateDelta: last row's updated_at, or `since` when the page
            // is empty.
            val watermark = (rows.lastOrNull()?.opt("updated_at") as? String) ?: since
            return SlateCollectionDelta(collections, deleted, watermark)
        }

        internal fun slateCollection(row: JSONObject): SlateCollectionRecord? {
            val id = row.opt("id") as? String ?: return null
            return SlateCollectionRecord(
                id = id,
                name = row.optString("name", ""),
                modifiedAt = parseEpochSeconds(row.opt("modified_at")),
            )
        }

        internal fun slateCollectionFingerprint(c: SlateCollectionRecord): String {
            // Feeds the name and then the modifiedAt text through the mix helper using one shared
            // mutable box, and returns the final value in hex. The id is not included, so
            // fingerprints are only comparable for the same collection. Keep the field order fixed
            // so values computed at different times still match.
            val h = Ref.LongRef()
            h.element = -0x340d631b7bdddcdbL
            slateCollectionFingerprintMix(h, c.name)
            slateCollectionFingerprintMix(h, c.modifiedAt.toString())
            return java.lang.Long.toHexString(h.element)
        }

        // slate_note_meta pull: rows carry no tombstones, only per-field values
        // each with its own modified timestamp.
        internal fun slateMetaDeltaPath(
            since: String?,
            limit: Int,
            offset: Int,
        ): String {
            var path =
                "rest/v1/slate_note_meta?select=*&order=updated_at.asc,note_id.asc" +
                    "&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun slateMetaDelta(
            rows: List<JSONObject>,
            since: String?,
        ): SlateMetaDelta {
            // Meta rows carry no deleted flag, so every row with a string note_id becomes a
            // record.
            val metas = mutableListOf<SlateNoteMeta>()
            for (row in rows) {
                slateMeta(row)?.let { metas.add(it) }
            }
            val watermark = (rows.lastOrNull()?.opt("updated_at") as? String) ?: since
            return SlateMetaDelta(metas, watermark)
        }

        internal fun slateMeta(row: JSONObject): SlateNoteMeta? {
            // collection_id is read with a String cast, so a missing value or JSON null both
            // become null. Each field keeps its own modified time, which lets the caller compare
            // fields one by one.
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

        internal fun slateMetaFingerprint(m: SlateNoteMeta): String {
            val h = Ref.LongRef()
            h.element = -0x340d631b7bdddcdbL
            // A null collectionId is mixed as "". The six fields are mixed in a fixed order, and
            // noteId is left out.
            slateMetaFingerprintMix(h, m.collectionId ?: "")
            slateMetaFingerprintMix(h, m.collectionModifiedAt.toString())
            slateMetaFingerprintMix(h, if (m.pinned) "1" else "0")
            slateMetaFingerprintMix(h, m.pinnedModifiedAt.toString())
            slateMetaFingerprintMix(h, if (m.archived) "1" else "0")
            slateMetaFingerprintMix(h, m.archivedModifiedAt.toString())
            return java.lang.Long.toHexString(h.element)
        }

        fun cluster(d: JSONObject): InsightCluster? {
            // A missing or non-string id or weak becomes "", and the check below rejects it. Both
            // must be non-empty for a cluster to exist.
            val id = d.opt("id") as? String ?: ""
            val weak = d.opt("weak") as? String ?: ""
            if (id.isEmpty() || weak.isEmpty()) return null
            return InsightCluster(
                id = id,
                weak = weak,
                suggested = stringArray(d.optJSONArray("suggested")),
                levels = stringArray(d.optJSONArray("levels")),
                rationale = d.optString("rationale", ""),
                occurrences = d.optInt("occurrences", 0),
                examples = exampleArray(d.optJSONArray("examples")),
                clusterKind = d.optString("cluster_kind", ""),
                removable = d.optBoolean("removable", false),
                // A missing, JSON-null or empty claim_scope reads as null.
                claimScope = if (d.isNull("claim_scope")) null else d.optString("claim_scope", "").ifEmpty { null },
            )
        }

        private fun exampleArray(arr: JSONArray?): List<InsightExample> {
            // A missing array gives an empty list. Entries that example() rejects are skipped, and
            // the rest keep their order.
            if (arr == null) return emptyList()
            return buildList {
                for (i in 0 until arr.length()) example(arr.opt(i))?.let(::add)
            }
        }

        /**
         * Tolerant carrier parse.
         *
         * A blank-`before` carrier drops. A blank/absent/mismatched `span` is
         * stripped independently. An absent/blank `after` yields null. Bare-string
         * carriers are accepted as `before`, and unknown keys are ignored.
         */
        fun example(any: Any?): InsightExample? {
            // A bare string is trimmed. If only whitespace is left, it yields null.
            if (any is String) {
                val t = any.trim()
                return if (t.isEmpty()) null else InsightExample(before = t)
            }
            // Anything that is neither a string nor a JSONObject, such as a number, yields null.
            val obj = any as? JSONObject ?: return null
            val before = (obj.opt("before") as? String)?.trim() ?: ""
            if (before.isEmpty()) return null
            // The span check ignores case, but the span keeps its own casing. With before "Send it
            // now", span "IT" is kept. With span "bye", span becomes null while the example itself
            // is kept.
            val span = (obj.opt("span") as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                if (before.contains(it, ignoreCase = true)) it else null
            }
            val after = (obj.opt("after") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            return InsightExample(before = before, span = span, after = after)
        }

        fun vocabItem(d: JSONObject): VocabItem? {
            // A missing or non-string word is treated like an empty one and drops the item.
            val word = d.opt("word") as? String ?: ""
            if (word.isEmpty()) return null
            // A status that fromWire does not recognise also drops the item, so unknown statuses
            // never reach the caller.
            val status = VocabStatus.fromWire(d.opt("status") as? String ?: "") ?: return null
            // committedAt falls back to "", while replaces, adoptedAt and lastSeenAt stay null
            // when absent or not strings.
            return VocabItem(
                word = word,
                replaces = d.opt("replaces") as? String,
                status = status,
                committedAt = d.optString("committed_at", ""),
                adoptedAt = d.opt("adopted_at") as? String,
                lastSeenAt = d.opt("last_seen_at") as? String,
                // An absent kind reads as "word".
                kind = d.optString("kind", "word"),
            )
        }
    }
}
