/*
 * Keeps one JSON file per takeId under root, holding owner, fingerprint and count. bump reads the
 * previous record, derives the next count and rewrites the file. Every method locks one shared
 * monitor, so calls on one instance never interleave.
 */
package com.telrivio.core

import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Persisted identical-non-progress streak, keyed by takeId, so the count survives process death.
 *
 * Value = (fingerprint, count). bump() increments while the stored owner and fingerprint match,
 * otherwise resets to 1.
 */
class DurableNonProgressStreakStore(private val root: File) {
    private val monitor = Any()

    private fun fileFor(takeId: String) = File(root, "$takeId.json")

    fun bump(takeId: String, owner: DurableTakeOwner, fingerprint: String): Int = synchronized(monitor) {
        val file = fileFor(takeId)
        var prevFp: String? = null
        var prevCount = 0
        // A missing or unparsable file, or one stored for another owner or session generation,
        // leaves prevFp null, so the streak restarts.
        runCatching {
            val obj = JSONObject(file.readText())
            if (obj.optString("ownerId") == owner.userId &&
                obj.optLong("ownerGeneration") == owner.sessionGeneration
            ) {
                prevFp = obj.optString("fingerprint")
                prevCount = obj.optInt("count")
            }
        }
        // Example: stored fingerprint "a" with count 2; bump with "a" gives 3, with "b" gives 1.
        val count = if (prevFp == fingerprint.take(256)) prevCount + 1 else 1
        // Write failures are swallowed, so the count is returned even when it was not persisted.
        runCatching {
            root.mkdirs()
            file.writeText(
                JSONObject()
                    .put("ownerId", owner.userId)
                    .put("ownerGeneration", owner.sessionGeneration)
                    .put("fingerprint", fingerprint.take(256))
                    .put("count", count)
                    .toString(),
            )
        }
        count
    }

    /** Current streak (fingerprint, count) WITHOUT mutating. */
    fun read(takeId: String): Pair<String, Int>? = synchronized(monitor) {
        // Returns null if the file is missing or unparsable, or lacks either key; the owner is not
        // checked.
        runCatching {
            val obj = JSONObject(fileFor(takeId).readText())
            Pair(obj.getString("fingerprint"), obj.getInt("count"))
        }.getOrNull()
    }

    fun clear(takeId: String) = synchronized(monitor) {
        val file = fileFor(takeId)
        // A missing file counts as cleared; only a failed delete throws.
        if (file.exists() && !file.delete()) throw IOException("non-progress streak clear failed")
    }

    /**
     * Deletes every file in root, ignoring each failure; root itself stays.
     */
    fun wipeAll() = synchronized(monitor) { runCatching { root.listFiles()?.forEach { it.delete() } } }
}
