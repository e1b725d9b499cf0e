package ai.sysalia.windows.sync

import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.data.Prefs
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

// Cloud sync for history. The device holds the full history (HistoryStore); the cloud mirrors it
// for cross-device sync. Sync is incremental (watermark pulls + fingerprint-skip pushes):
//   - start()         → one reconcile right away, then one every periodicMs.
//   - pushSoon()      → debounced flush (one reconcile per burst).
//   - reconcileSoon() → same debounced reconcile.
class HistorySync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
    private val store: HistoryStore,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val periodicMs: Long = DEFAULT_PERIODIC_MS,
    private val flushDebounceMs: Long = DEFAULT_FLUSH_DEBOUNCE_MS,
) {
    // One reconcile at a time so concurrent triggers (periodic + debounce) can't interleave.
    private val mutex = Mutex()
    @Volatile private var userId: String? = null
    // Bumped by start() and wipe(). Any reconcile or delete started under an older epoch
    // drops its result so stale rows can never leak into the next identity.
    @Volatile private var epoch: Int = 0
    private var periodicJob: Job? = null
    private var flushJob: Job? = null

    fun start(userId: String?) {
        epoch++
        val gen = epoch
        this.userId = userId
        // Replaces any earlier loop, so only one periodic loop runs.
        periodicJob?.cancel()
        periodicJob = scope.launch {
            reconcile(userId, gen)
            while (isActive) {
                delay(periodicMs)
                reconcile(userId, gen)
            }
        }
    }

    fun stop() { periodicJob?.cancel(); flushJob?.cancel() }

    /** Schedule a debounced flush — coalesces a burst of saves into one reconcile. */
    fun pushSoon() { pushSoon(userId, epoch) }

    private fun pushSoon(uid: String?, gen: Int) {
        flushJob?.cancel()
        // Only the last call in a burst survives. For example, saves 200 ms apart give one
        // reconcile 600 ms after the last save.
        flushJob = scope.launch { delay(flushDebounceMs); reconcile(uid, gen) }
    }

    fun reconcileSoon() { pushSoon() }

    /** Queue the deletion of one row for the current user. */
    fun commitDelete(id: String) {
        // With no signed-in user the delete is not queued at all.
        val expectedUserId = userId ?: return
        commitDelete(id, expectedUserId)
    }

    fun commitDelete(id: String, expectedUserId: String) {
        scope.launch { commitDeleteNow(id, expectedUserId) }
    }

    // Record an in-history deletion. The mutex makes this atomic with reconcile()'s pendingDeletes
    // snapshot and final clearPendingDeletes: a tombstone landing while a pass is in flight is
    // covered by the NEXT pass instead of being wiped by the in-flight pass's clear.
    // Returns whether the tombstone is durably recorded; it is skipped when the user or epoch changed.
    suspend fun commitDeleteNow(id: String, expectedUserId: String): Boolean {
        // The epoch is captured before waiting for the mutex, so a start() or wipe() while this
        // call waits makes the check fail and no tombstone is written.
        val expectedEpoch = epoch
        val committed = mutex.withLock {
            if (userId == expectedUserId && epoch == expectedEpoch) addPendingDelete(expectedUserId, id) else false
        }
        // The flush carries the same user and epoch, so it is dropped if the identity changes
        // before it runs.
        if (committed) pushSoon(expectedUserId, expectedEpoch)
        return committed
    }

    /** Sign-out / deletion: drop ALL local history + sync state and invalidate any in-flight
     *  reconcile synchronously. */
    fun wipe() {
        val uid = userId
        epoch++                // any reconcile still in flight sees the change and drops
        val gen = epoch
        // The store is cleared right away so history disappears at once, then again under the
        // mutex at the next step: a pull that passed its epoch check just before the bump can
        // still merge rows in between.
        store.wipeLocal()
        scope.launch {
            // Behind the mutex: a pull already applying finishes first, then nothing
            // can merge back (its own epoch check drops it), and clearing the
            // watermarks here means the next identity can only ever do a FULL pull.
            mutex.withLock {
                if (epoch == gen) {   // skipped when a newer start()/wipe() superseded this wipe
                    store.wipeLocal()
                    userId = null
                    // uid was read before the epoch bump, so these are the previous user's keys; a
                    // null uid clears the "anon" keys.
                    prefs.remove(watermarkKey(uid))
                    prefs.remove(fingerprintsKey(uid))
                    prefs.remove(pendingDeletesKey(uid))
                }
            }
        }
    }

    // One full sync pass under the mutex:
    //   1) push pending local deletes, 2) pull the server delta since the watermark and merge it
    //   into the local store, 3) persist the learned watermark, 4) push the merged local store
    //   back, skipping rows whose fingerprint is unchanged.
    // On a fresh device (empty local history) the watermark is ignored and we pull the whole table.
    private suspend fun reconcile(uid: String?, gen: Int) {
        mutex.withLock {
            try {
                if (uid != userId || gen != epoch) return@withLock
                val sync = SupabaseSync(config, tokens, httpClient)

                // 1) Flush pending deletes first so a still-present row can't be re-pushed. They are
                //    cleared only at the end of a pass that got through without an error.
                val pendingDeletes = loadPendingDeletes(uid)
                // A throwing delete aborts the pass before the clear, so the whole queue is sent
                // again on the next pass.
                pendingDeletes.forEach { id -> sync.deleteHistory(id) }

                // 2) Pull only what changed since the watermark — but on a fresh device (empty local)
                //    do a FULL pull.
                val since = if (store.snapshot().isEmpty()) null else prefs.get(watermarkKey(uid))
                val delta = sync.pullHistoryDelta(since)
                if (gen != epoch) return@withLock   // sign-out/user-switch during the network call — drop
                // The unflushed deletes are handed over so incoming rows can't resurrect them.
                val result = store.applyRemoteDelta(delta.records, delta.deletedIds, pendingDeletes)
                // 3) Advance the watermark only when the merge was persisted; otherwise the next
                //    pass re-pulls the same delta.
                if (result.persisted) {
                    // A null watermark keeps the stored one.
                    delta.watermark?.let { prefs.put(watermarkKey(uid), it) }
                }

                // 4) Update the stored fingerprints with those seeded from the pulled rows.
                val fps = SupabaseSync.updatedFingerprints(
                    loadFingerprints(uid),
                    SupabaseSync.seededHistoryFingerprints(delta.records, result.merged),
                    since == null,
                )
                // Saved before the push, so if the push throws, the fingerprints seeded from this
                // pull are still kept for the next pass.
                persistFingerprints(uid, fps)
                // 5) Push the merged local data back, skipping unchanged rows.
                val pushedFps = sync.pushHistoryDelta(store.snapshot(), fps)
                // The push result replaces the stored fingerprints.
                persistFingerprints(uid, pushedFps)
                // 6) Dismiss ONLY the deletes flushed in step 1 — deletions added meanwhile stay queued.
                if (pendingDeletes.isNotEmpty()) clearPendingDeletes(uid, pendingDeletes)
            } catch (_: Throwable) { /* failed pass — retried on the next trigger */ }
        }
    }

    // --- watermark + fingerprint persistence (per user) ---
    private fun watermarkKey(uid: String?): String = "history.watermark.${uid ?: "anon"}"
    /**
     * A null user maps to the "anon" suffix, so signed-out state keeps its own keys.
     */
    private fun fingerprintsKey(uid: String?): String = "history.fingerprints.${uid ?: "anon"}"
    private fun pendingDeletesKey(uid: String?): String = "history.pendingDeletes.${uid ?: "anon"}"

    private fun loadFingerprints(uid: String?): Map<String, String> {
        val raw = prefs.get(fingerprintsKey(uid)) ?: return emptyMap()
        // An unreadable entry gives an empty map, so every row counts as changed and is pushed
        // again.
        return try { JSONObject(raw).let { o -> o.keys().asSequence().associateWith { o.getString(it) } } }
        catch (_: Throwable) { emptyMap() }
    }

    private fun persistFingerprints(uid: String?, fp: Map<String, String>) {
        prefs.put(fingerprintsKey(uid), JSONObject(fp).toString())
    }

    // --- pending-deletion queue (per user), so deletions survive restart ---
    private fun loadPendingDeletes(uid: String?): Set<String> {
        val raw = prefs.get(pendingDeletesKey(uid)) ?: return emptySet()
        // Ids are lowercased here and in addPendingDelete, so the set difference in
        // clearPendingDeletes matches ids whatever their case. An unreadable queue is treated as
        // empty.
        return try { val a = JSONArray(raw); (0 until a.length()).map { a.getString(it).lowercase() }.toSet() }
        catch (_: Throwable) { emptySet() }
    }

    private fun addPendingDelete(uid: String, id: String): Boolean {
        val s = loadPendingDeletes(uid).toMutableSet(); s.add(id.lowercase()); return savePendingDeletes(uid, s)
    }

    // Remove only the ids we actually flushed — deletions added concurrently stay queued.
    private fun clearPendingDeletes(uid: String?, cleared: Set<String>) {
        // Read-modify-write; callers hold the mutex, so no tombstone added in between is lost.
        savePendingDeletes(uid, loadPendingDeletes(uid) - cleared)
    }

    // Durable write; returns whether the queue was stored.
    private fun savePendingDeletes(uid: String?, ids: Set<String>): Boolean =
        prefs.putDurably(pendingDeletesKey(uid), JSONArray(ids.toList()).toString())

    private companion object {
        // 300,000 ms is 5 minutes between periodic passes, and 600 ms is the quiet time before a
        // debounced flush.
        const val DEFAULT_PERIODIC_MS = 300_000L
        const val DEFAULT_FLUSH_DEBOUNCE_MS = 600L
    }
}
