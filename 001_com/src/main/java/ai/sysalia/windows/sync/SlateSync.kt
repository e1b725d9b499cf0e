package ai.sysalia.windows.sync

import ai.sysalia.windows.data.Prefs
import com.telrivio.core.SlateCollectionMerge
import com.telrivio.core.SlateCollectionRecord
import com.telrivio.core.SlateMetaMerge
import com.telrivio.core.SlateNoteMeta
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

/**
 * Slate sync orchestration: the content tier and the org tier (collections +
 * visit-meta) reconcile on the same tick, in order (queued-delete flush →
 * delta pull → merge → fingerprint seed-and-diff → push → clear delivered),
 * each tier keeping its own per-user watermark/fingerprint/pending-delete
 * state in Prefs.
 */
class SlateSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
    private val store: SlateStore,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val periodicMs: Long = DEFAULT_PERIODIC_MS,
    private val flushDebounceMs: Long = DEFAULT_FLUSH_DEBOUNCE_MS,
) {
    private val mutex = Mutex()
    @Volatile private var userId: String? = null
    @Volatile private var epoch = 0
    private var periodicJob: Job? = null
    private var flushJob: Job? = null
    private var orgFlushJob: Job? = null

    /** Signed in: reconcile now and then on a periodic tick. */
    fun start(userId: String?) {
        // Bumping the epoch makes any reconcile still running for the previous session discard its
        // pull.
        epoch++
        this.userId = userId
        periodicJob?.cancel()
        val gen = epoch
        periodicJob = scope.launch {
            reconcile(userId, gen)
            while (isActive) {
                delay(periodicMs)
                reconcile(userId, gen)
            }
        }
    }

    fun stop() {
        periodicJob?.cancel()
        flushJob?.cancel()
        orgFlushJob?.cancel()
    }

    /** Bump-and-coalesce flush after a local add. */
    fun reconcileSoon() = pushSoon()

    /**
     * Content capture hook: bump-and-coalesce a reconcile so a new capture
     * reaches the cloud within the debounce.
     */
    fun pushSoon() {
        // The session is captured now, so the debounced tick runs for the user who triggered it. A
        // sign-out during the delay makes that tick bail at the epoch check.
        val uid = userId; val gen = epoch
        // Cancelling the pending job coalesces calls: a burst within the debounce window yields
        // one reconcile.
        flushJob?.cancel()
        flushJob = scope.launch { delay(flushDebounceMs); reconcile(uid, gen) }
    }

    /**
     * Org-tier capture hook (a created collection, a new per-response note).
     * Routes through `reconcile`'s org tail, like every other org write.
     */
    fun pushOrgSoon() {
        val uid = userId; val gen = epoch
        orgFlushJob?.cancel()
        orgFlushJob = scope.launch { delay(flushDebounceMs); reconcile(uid, gen) }
    }

    /** Slate → History "move" delete: queue the cloud delete + flush. */
    fun commitDelete(id: String) {
        val uid = userId
        // The id is queued under the lock before the flush is scheduled, so the flush always sees
        // it. Queuing the same id twice stores it once.
        scope.launch { mutex.withLock { addPendingDelete(uid, id) }; pushSoon() }
    }

    /** Delete a collection: queue + flush. */
    fun commitCollectionDelete(id: String) {
        val uid = userId
        // This is the same ordering as commitDelete, but it feeds the collection queue and the org
        // flush job.
        scope.launch { mutex.withLock { addPendingCollectionDelete(uid, id) }; pushOrgSoon() }
    }

    /** Sign-out: wipe the unified cache + all per-user sync state. */
    fun wipe() {
        // The user id is read before the epoch bump, so the removed keys are the signed-out
        // user's, not anon's.
        val uid = userId
        epoch++
        val gen = epoch
        // This first wipe empties the cache immediately, without waiting for a running tick to
        // release the lock.
        store.wipe()
        scope.launch {
            mutex.withLock {
                // A reconcile racing this wipe may have re-seeded the store
                // with the signed-out user's rows; wipe again unless a newer
                // start/wipe has bumped the epoch since.
                if (epoch == gen) {
                    store.wipe()
                    userId = null
                    prefs.remove(watermarkKey(uid))
                    prefs.remove(fingerprintsKey(uid))
                    prefs.remove(pendingDeletesKey(uid))
                    prefs.remove(collectionsWatermarkKey(uid))
                    prefs.remove(collectionsFingerprintsKey(uid))
                    prefs.remove(collectionsPendingDeletesKey(uid))
                    prefs.remove(metaWatermarkKey(uid))
                    prefs.remove(metaFingerprintsKey(uid))
                }
            }
        }
    }

    // ---- The tick ----
    // Any failure is swallowed; the tick just ends.
    private suspend fun reconcile(uid: String?, gen: Int) {
        // One lock serialises ticks, delete queuing and the deferred wipe, so each sees the
        // others' Prefs writes whole.
        mutex.withLock {
            // Any exception, including a network failure, ends the tick silently. The next
            // debounce or periodic tick retries.
            runCatching {
                val sync = SupabaseSync(config, tokens, httpClient)

                // 1. Flush queued cloud deletes FIRST so our pull can't resurrect them.
                val pending = loadPendingDeletes(uid)
                // Deletes go out before the pull so the server can't hand those rows back. If one
                // call throws, the tick ends and the whole queue stays for the next tick.
                for (id in pending) sync.deleteSlateNote(id)

                // 2. Delta pull (full pull when the local cache is empty).
                val since = if (store.snapshot().isEmpty()) null else prefs.get(watermarkKey(uid))
                val delta = sync.pullSlateDelta(since = since)
                // If a start or wipe bumped the epoch while the pull was in flight, the rows
                // belong to a stale session. This return leaves reconcile entirely, because
                // withLock and runCatching are inline, so nothing is merged or persisted.
                if (gen != epoch) return
                // The pending ids are passed in so the merge never reinstates a row that is still
                // queued for deletion.
                val result = store.applyRemoteDelta(delta.notes, delta.deletedIds, pending)
                // The watermark advances only when the merge was saved. Otherwise the next tick
                // re-pulls the same slice instead of skipping it.
                if (result.persisted) delta.watermark?.let { prefs.put(watermarkKey(uid), it) }

                // 3. Seed-and-diff push: a delta-pull delivers only notes younger
                //    than the watermark, so merging it against a blind fingerprint
                //    map would read every other unchanged note as "absent" and
                //    re-upload the whole cache each tick — seed from the pulled
                //    slice first; a full pull (since == null) replaces outright.
                val fresh = loadFingerprints(uid)
                val baseline = SupabaseSync.updatedFingerprints(
                    existing = fresh,
                    seeded = SupabaseSync.seededSlateFingerprints(delta.notes, result.merged),
                    fullPull = since == null,
                )
                // The seeded baseline is saved before pushing. If the push throws, the next tick
                // starts from what the pull already confirmed.
                persistFingerprints(uid, baseline)
                val cacheRecords = store.syncRecords()
                val pushed = sync.pushSlateNotes(cacheRecords, baseline)
                // This replaces the baseline with what the push reports as delivered.
                persistFingerprints(uid, pushed)

                // 4. Clear the delivered deletes.
                if (pending.isNotEmpty()) clearPendingDeletes(uid, pending)

                // === ORG tier (collections + visit-meta): pull → merge →
                //     persist → seed-and-diff push → clear pending. ===
                reconcileOrg(sync, uid, gen)
            }
        }
    }

    /**
     * This runs inside the caller's lock and runCatching, so a collection failure also skips the
     * meta steps.
     */
    private suspend fun reconcileOrg(sync: SupabaseSync, uid: String?, gen: Int) {
        // 1. Flush queued collection deletes FIRST (pull can't resurrect).
        val collPending = loadCollectionsPendingDeletes(uid)
        for (id in collPending) sync.deleteSlateCollection(id)

        // 2. Delta pull collections and merge (empty-local = full).
        val collSince = if (store.collectionRecords().isEmpty()) null
                        else prefs.get(collectionsWatermarkKey(uid))
        val collDelta = sync.pullSlateCollectionsDelta(since = collSince)
        // A changed epoch means the pulled collections belong to a stale session, so nothing is
        // merged or persisted.
        if (gen != epoch) return
        val merged = SlateCollectionMerge.merge(
            local = store.collectionRecords(),
            remoteCollections = collDelta.collections,
            remoteDeleted = collDelta.deletedIds,
            pendingLocalDeletes = collPending,
        )
        store.applyCollectionMerge(merged)
        collDelta.watermark?.let { prefs.put(collectionsWatermarkKey(uid), it) }

        // 3. Seed-and-diff collection push.
        val collPrint = loadCollectionsFingerprints(uid)
        val collBaseline = SupabaseSync.updatedFingerprints(
            existing = collPrint,
            seeded = seededCollectionFingerprints(collDelta.collections, merged),
            fullPull = collSince == null,
        )
        persistCollectionsFingerprints(uid, collBaseline)
        // The push reads the store after the merge was applied, so it diffs the merged
        // collections.
        val collPushed = sync.pushSlateCollections(store.collectionRecords(), collBaseline)
        persistCollectionsFingerprints(uid, collPushed)

        // 4. Clear the delivered collection deletes.
        if (collPending.isNotEmpty()) clearCollectionsPendingDeletes(uid, collPending)

        // 5. Delta pull visit-meta vs the meta merge.
        if (gen != epoch) return
        val metaSince = if (store.metaRecords().isEmpty()) null
                        else prefs.get(metaWatermarkKey(uid))
        val metaDelta = sync.pullSlateMetaDelta(since = metaSince)
        // Same stale-session guard as above, checked again after the meta pull returns.
        if (gen != epoch) return
        val mergedMeta = SlateMetaMerge.merge(local = store.metaRecords(), remote = metaDelta.metas)
        store.applyMetaMerge(mergedMeta)
        metaDelta.watermark?.let { prefs.put(metaWatermarkKey(uid), it) }

        // 6. Seed-and-diff meta push.
        val metaPrint = loadMetaFingerprints(uid)
        val metaBaseline = SupabaseSync.updatedFingerprints(
            existing = metaPrint,
            seeded = seededMetaFingerprints(metaDelta.metas, mergedMeta),
            fullPull = metaSince == null,
        )
        persistMetaFingerprints(uid, metaBaseline)
        val metaPushed = sync.pushSlateNoteMeta(store.metaRecords(), metaBaseline)
        persistMetaFingerprints(uid, metaPushed)
    }

    // Seed fingerprints from a delta pull, but only for ids whose merged copy
    // still matches the pulled one.
    private fun seededCollectionFingerprints(
        pulled: List<SlateCollectionRecord>,
        merged: List<SlateCollectionRecord>,
    ): Map<String, String> {
        if (pulled.isEmpty()) return emptyMap()
        // Ids are matched lowercased, like the pending-delete queues, so case differences between
        // local and remote ids don't split one record into two.
        val mergedById = merged.associateBy { it.id.lowercase() }
        return pulled.mapNotNull { remote ->
            val id = remote.id.lowercase()
            val local = mergedById[id] ?: return@mapNotNull null
            // An id is seeded only when the merged copy equals the pulled one. If a local edit won
            // the merge, its fingerprint differs and the id isn't recorded as in sync, so the edit
            // still gets pushed.
            if (SupabaseSync.slateCollectionFingerprint(local) ==
                SupabaseSync.slateCollectionFingerprint(remote)) {
                id to SupabaseSync.slateCollectionFingerprint(remote)
            } else null
        }.toMap()
    }

    private fun seededMetaFingerprints(
        pulled: List<SlateNoteMeta>,
        merged: List<SlateNoteMeta>,
    ): Map<String, String> {
        if (pulled.isEmpty()) return emptyMap()
        val mergedById = merged.associateBy { it.noteId.lowercase() }
        return pulled.mapNotNull { remote ->
            val id = remote.noteId.lowercase()
            val local = mergedById[id] ?: return@mapNotNull null
            if (SupabaseSync.slateMetaFingerprint(local) ==
                SupabaseSync.slateMetaFingerprint(remote)) {
                id to SupabaseSync.slateMetaFingerprint(remote)
            } else null
        }.toMap()
    }

    // ---- Per-user scoped Prefs keys ----
    private fun watermarkKey(uid: String?) = "slate.watermark." + (uid ?: "anon")
    private fun fingerprintsKey(uid: String?) = "slate.fingerprints." + (uid ?: "anon")
    private fun pendingDeletesKey(uid: String?) = "slate.pendingDeletes." + (uid ?: "anon")
    private fun collectionsWatermarkKey(uid: String?) = "slate.collections.watermark." + (uid ?: "anon")
    private fun collectionsFingerprintsKey(uid: String?) = "slate.collections.fingerprints." + (uid ?: "anon")
    private fun collectionsPendingDeletesKey(uid: String?) = "slate.collections.pendingDeletes." + (uid ?: "anon")
    private fun metaWatermarkKey(uid: String?) = "slate.meta.watermark." + (uid ?: "anon")
    private fun metaFingerprintsKey(uid: String?) = "slate.meta.fingerprints." + (uid ?: "anon")

    // ---- Per-user fingerprint + pending-delete persistence (tiny JSON in Prefs) ----
    private fun loadFingerprints(uid: String?): Map<String, String> {
        // A missing key or bad JSON yields an empty map, which amounts to having no record of what
        // the server holds.
        val raw = prefs.get(fingerprintsKey(uid)) ?: return emptyMap()
        return runCatching {
            val o = JSONObject(raw)
            o.keys().asSequence().associateWith { o.getString(it) }
        }.getOrDefault(emptyMap())
    }

    private fun persistFingerprints(uid: String?, fp: Map<String, String>) {
        prefs.put(fingerprintsKey(uid), JSONObject(fp as Map<*, *>).toString())
    }

    private fun loadPendingDeletes(uid: String?): Set<String> {
        val raw = prefs.get(pendingDeletesKey(uid)) ?: return emptySet()
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map { a.getString(it).lowercase() }.toSet()
        }.getOrDefault(emptySet())
    }

    private fun addPendingDelete(uid: String?, id: String) {
        val next = loadPendingDeletes(uid) + id.lowercase()
        savePendingDeletes(uid, next)
    }

    private fun clearPendingDeletes(uid: String?, cleared: Set<String>) {
        savePendingDeletes(uid, loadPendingDeletes(uid) - cleared)
    }

    private fun savePendingDeletes(uid: String?, ids: Set<String>) {
        val a = JSONArray().apply { ids.forEach { put(it) } }
        prefs.put(pendingDeletesKey(uid), a.toString())
    }

    // Reads a fingerprint map stored as a JSON object under [key]; empty on absence or bad JSON.
    private fun loadFingerprintsAt(key: String): Map<String, String> {
        val raw = prefs.get(key) ?: return emptyMap()
        return runCatching {
            val o = JSONObject(raw)
            o.keys().asSequence().associateWith { o.getString(it) }
        }.getOrDefault(emptyMap())
    }

    private fun loadCollectionsFingerprints(uid: String?) =
        loadFingerprintsAt(collectionsFingerprintsKey(uid))

    private fun persistCollectionsFingerprints(uid: String?, fp: Map<String, String>) =
        prefs.put(collectionsFingerprintsKey(uid), JSONObject(fp as Map<*, *>).toString())

    private fun loadMetaFingerprints(uid: String?) =
        loadFingerprintsAt(metaFingerprintsKey(uid))

    private fun persistMetaFingerprints(uid: String?, fp: Map<String, String>) =
        prefs.put(metaFingerprintsKey(uid), JSONObject(fp as Map<*, *>).toString())

    private fun loadCollectionsPendingDeletes(uid: String?): Set<String> {
        val raw = prefs.get(collectionsPendingDeletesKey(uid)) ?: return emptySet()
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map { a.getString(it).lowercase() }.toSet()
        }.getOrDefault(emptySet())
    }

    private fun addPendingCollectionDelete(uid: String?, id: String) {
        val next = loadCollectionsPendingDeletes(uid) + id.lowercase()
        prefs.put(collectionsPendingDeletesKey(uid), JSONArray().apply { next.forEach { put(it) } }.toString())
    }

    private fun clearCollectionsPendingDeletes(uid: String?, cleared: Set<String>) {
        val next = loadCollectionsPendingDeletes(uid) - cleared
        prefs.put(collectionsPendingDeletesKey(uid), JSONArray().apply { next.forEach { put(it) } }.toString())
    }

    private companion object {
        /**
         * 5 × 60 × 1000 = 300000 ms, a five-minute tick.
         */
        const val DEFAULT_PERIODIC_MS = 5 * 60 * 1000L
        const val DEFAULT_FLUSH_DEBOUNCE_MS = 600L
    }
}
