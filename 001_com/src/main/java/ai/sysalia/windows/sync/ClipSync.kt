package ai.sysalia.windows.sync

import ai.sysalia.windows.data.ClipStore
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
import java.util.Locale

/**
 * Bidirectional clip sync. Pull deltas since the remembered watermark merge into the local store;
 * push sends the local snapshot against the last push fingerprints. Watermark and push fingerprints
 * persist per user through [Prefs] so every launch resumes incrementally.
 *
 * Reentrancy is serialised with a [Mutex]; a generation epoch discards reconcile results that
 * complete after a wipe or an account change.
 */
class ClipSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
    private val store: ClipStore,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    /** Recovery-poll cadence. */
    private val periodicMs: Long = DEFAULT_PERIODIC_MS,
    /** Coalesces a burst of history mutations into one flush. */
    private val flushDebounceMs: Long = DEFAULT_FLUSH_DEBOUNCE_MS,
) {
    private val mutex = Mutex()
    @Volatile private var userId: String? = null
    @Volatile private var epoch = 0

    private var periodicJob: Job? = null
    private var flushJob: Job? = null

    /** Starts (or rebinds to) a user: one immediate reconcile, then the periodic recovery poll. */
    fun start(userId: String?) {
        epoch += 1
        val gen = epoch
        this.userId = userId
        periodicJob?.cancel()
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
    }

    /** Schedules a flush; a burst of mutations collapses into one reconcile after the debounce. */
    fun pushSoon() {
        pushSoon(userId, epoch)
    }

    /** Schedules a debounced pull-then-push reconcile. */
    fun reconcileSoon() = pushSoon()

    /**
     * Records the ID as a pending delete; it stays pending until a reconcile has tombstoned it and
     * pushed successfully. Callers that must know whether it was recorded can await [commitDeleteNow].
     */
    fun commitDelete(id: String, expectedUserId: String) {
        scope.launch { commitDeleteNow(id, expectedUserId) }
    }

    /** Returns false only when account turnover/epoch moved before the delete became authoritative. */
    suspend fun commitDeleteNow(id: String, expectedUserId: String): Boolean {
        // The epoch is read before waiting for the lock, so a wipe or restart that lands meanwhile
        // makes this return false.
        val expectedEpoch = epoch
        val committed = mutex.withLock {
            if (userId != expectedUserId || epoch != expectedEpoch) return@withLock false
            addPendingDelete(expectedUserId, id)
            true
        }
        if (committed) pushSoon(expectedUserId, expectedEpoch)
        return committed
    }

    /** Sign-out: clear both slices and the per-account bookkeeping so the next user starts clean. */
    fun wipe() {
        // The account is read before the async cleanup so its own prefs keys are removed, even if
        // userId changes first.
        val uid = userId
        epoch += 1
        val gen = epoch
        // Synchronous local-history wipe before returning.
        store.wipeLocal()
        scope.launch {
            mutex.withLock {
                // A later wipe or start owns the state, so this cleanup is skipped.
                if (epoch != gen) return@launch
                store.wipeLocal()
                userId = null
                prefs.remove(watermarkKey(uid))
                prefs.remove(fingerprintsKey(uid))
                prefs.remove(pendingDeletesKey(uid))
            }
        }
    }

    private suspend fun reconcile(uid: String?, gen: Int) {
        mutex.withLock {
            // Requests made for an earlier account or before a wipe or restart are dropped without
            // touching the store or prefs.
            if (uid != userId || gen != epoch) return
            // Failures are swallowed; the next periodic or debounced reconcile retries.
            runCatching {
                val sync = SupabaseSync(config, tokens, httpClient)
                val pending = loadPendingDeletes(uid)
                for (id in pending) {
                    // With no signed-in user, any pending delete aborts the whole pass, so nothing
                    // is pulled or pushed until an owner exists.
                    val owner = uid ?: throw IllegalStateException(
                        "clip delete requires an authenticated owner",
                    )
                    val path = ClipStorage.objectPath(owner, id)
                    sync.tombstoneClipAndResolveStoragePath(id, path)
                }
                // An empty local store forces a full pull.
                val since = if (store.snapshot().isEmpty()) null else prefs.get(watermarkKey(uid))
                val delta = sync.pullClipsDelta(since)
                // wipe() bumps the epoch without the lock, so it is checked again after the
                // network pull and before anything is merged.
                if (gen != epoch) return@runCatching
                val applied = store.applyRemoteDelta(delta.clips, delta.deletedIds, pending)
                // Only a persisted merge advances the watermark; otherwise the changes are pulled again.
                if (applied.persisted) {
                    delta.watermark?.let { prefs.put(watermarkKey(uid), it) }
                }
                val marked = loadFingerprints(uid)
                val pulled = SupabaseSync.seededClipFingerprints(delta.clips, applied.merged)
                // A null watermark marks this as a full pull.
                val seeded = SupabaseSync.updatedFingerprints(marked, pulled, since == null)
                // Pulled fingerprints are saved before pushing, so a failed push still keeps them.
                persistFingerprints(uid, seeded)
                val push = sync.pushClipsDelta(store.snapshot(), seeded)
                persistFingerprints(uid, push)
                // Reached only when every step succeeded. Only the IDs loaded at the start are
                // removed; anything added later stays pending.
                if (pending.isNotEmpty()) clearPendingDeletes(uid, pending)
            }
        }
    }

    private fun pushSoon(uid: String?, gen: Int) {
        // Cancelling the previous flush makes only the last call in a burst run.
        flushJob?.cancel()
        flushJob = scope.launch {
            delay(flushDebounceMs)
            reconcile(uid, gen)
        }
    }

    /**
     * A null user maps to shared "anon" keys.
     */
    private fun watermarkKey(uid: String?) = "clips.watermark.${uid ?: "anon"}"
    private fun fingerprintsKey(uid: String?) = "clips.fingerprints.${uid ?: "anon"}"
    private fun pendingDeletesKey(uid: String?) = "clips.pendingDeletes.${uid ?: "anon"}"

    private fun loadFingerprints(uid: String?): Map<String, String> {
        val raw = prefs.get(fingerprintsKey(uid)) ?: return emptyMap()
        // Unreadable stored JSON yields an empty map instead of failing.
        return runCatching {
            val obj = JSONObject(raw)
            obj.keys().asSequence().associateWith { obj.getString(it) }
        }.getOrDefault(emptyMap())
    }

    private fun persistFingerprints(uid: String?, fingerprints: Map<String, String>) {
        prefs.put(fingerprintsKey(uid), JSONObject(fingerprints).toString())
    }

    private fun loadPendingDeletes(uid: String?): Set<String> {
        val raw = prefs.get(pendingDeletesKey(uid)) ?: return emptySet()
        // IDs are lowercased on load and on add, so they are matched case-insensitively.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it).lowercase(Locale.ROOT) }.toSet()
        }.getOrDefault(emptySet())
    }

    private fun addPendingDelete(uid: String?, id: String) {
        savePendingDeletes(uid, loadPendingDeletes(uid) + id.lowercase(Locale.ROOT))
    }

    private fun clearPendingDeletes(uid: String?, cleared: Set<String>) {
        savePendingDeletes(uid, loadPendingDeletes(uid) - cleared)
    }

    private fun savePendingDeletes(uid: String?, ids: Set<String>) {
        val pendingDeletes = JSONArray()
        ids.forEach { pendingDeletes.put(it) }
        prefs.put(pendingDeletesKey(uid), pendingDeletes.toString())
    }

    private companion object {
        /**
         * 300_000 ms is a five-minute poll.
         */
        const val DEFAULT_PERIODIC_MS = 300_000L
        const val DEFAULT_FLUSH_DEBOUNCE_MS = 600L
    }
}
