package ai.sysalia.windows.sync

import ai.sysalia.windows.data.Prefs
import com.telrivio.core.RealtimeDictionaryListener
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import com.telrivio.core.UserDictionary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Keeps the local dictionary and Supabase eventually consistent.
 *
 * A reconcile pass is: drain local pending deletes, pull what changed remotely
 * (watermark-gated delta), push local edits, then clear only the edits and
 * deletes that were captured at the start of the round.
 *
 * Rounds are serialised on a mutex: a realtime echo and an explicit push
 * landing at the same time must not interleave their pull/push cycles.
 */
class DictionarySync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
    private val store: DictionaryStore,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val edits: DictionaryEdits,
    /** Runs after each realtime-driven reconcile. */
    private val onRealtimeChange: () -> Unit = {},
) {
    private val mutex = Mutex()
    private var realtime: RealtimeDictionaryListener? = null
    private var realtimePullJob: Job? = null
    private var pullJob: Job? = null
    private var pushJob: Job? = null
    @Volatile private var userId: String? = null
    @Volatile private var epoch = 0

    /** Starts realtime (if not already running) and a reconcile for [userId]. */
    fun start(userId: String?) {
        epoch++
        val gen = epoch
        this.userId = userId
        startRealtime(userId)
        pullJob?.cancel()
        pullJob = scope.launch { reconcile(userId, gen) }
    }

    fun stop() {
        pullJob?.cancel()
        realtimePullJob?.cancel()
        pushJob?.cancel()
        realtime?.stop()
        realtime = null
    }

    fun wipe() {
        // Bump the epoch first so an in-flight round's guard rejects its
        // result, wipe memory immediately, and do the storage work under the
        // mutex — after any in-flight round has finished, never interleaved
        // with one.
        epoch++
        val gen = epoch
        // Read before launching, because the block clears userId and a later start may change it.
        val uid = userId
        store.wipe()
        scope.launch {
            mutex.withLock {
                // A start or another wipe that happened before the lock was acquired skips this
                // wipe's storage work.
                if (epoch != gen) return@withLock
                store.wipe()
                userId = null
                prefs.remove("dictionary.watermark." + (uid ?: "anon"))
                prefs.remove("dictionary.fingerprints." + (uid ?: "anon"))
                edits.wipe(uid)
            }
        }
    }

    /** Coalesced push of the current local dictionary (add/edit/delete). */
    fun pushSoon() {
        val uid = userId
        // userId and epoch are read at call time, not after the delay, so a wipe during the 600 ms
        // debounce makes the round's guard reject it.
        val gen = epoch
        // Cancelling the previous job coalesces bursts: only the last call within 600 ms runs a
        // round.
        pushJob?.cancel()
        pushJob = scope.launch {
            delay(FLUSH_DEBOUNCE_MS)
            reconcile(uid, gen)
        }
    }

    private fun startRealtime(userId: String?) {
        // The callback reads the current userId when it fires; later starts reuse the running
        // listener.
        if (realtime != null) return
        val ws = RealtimeDictionaryListener(config, tokens) {
            val gen = epoch
            val uid = this@DictionarySync.userId
            realtimePullJob?.cancel()
            realtimePullJob = scope.launch {
                delay(REALTIME_COALESCE_MS)
                reconcile(uid, gen)
                // A failing callback is swallowed so it does not fail the launched job.
                runCatching { onRealtimeChange() }
            }
        }
        ws.start()
        realtime = ws
    }

    /** [gen] is the [epoch] this round started under; a wipe ([wipe]) or a new
     *  [start] bumps it, so a round that resumes after one must not write its
     *  captured userId's keys back into prefs or apply a pull into the store.
     *  Failures of a round are swallowed. */
    private suspend fun reconcile(userId: String?, gen: Int) {
        mutex.withLock {
            runCatching {
                // A round that waited for the lock across a sign-out sends none of its deletes.
                if (gen != epoch) return@runCatching
                val watermarkKey = "dictionary.watermark." + (userId ?: "anon")
                val fingerprintsKey = "dictionary.fingerprints." + (userId ?: "anon")
                val sync = SupabaseSync(config, tokens, httpClient)

                // Captured before any network call, so edits and deletes made while the round runs
                // are not cleared by clearCommitted and go out next round.
                val deletesToDrain = edits.pendingDeletes(userId)
                val entriesSnapshot = edits.pendingEntries(userId)
                for (keyTerm in deletesToDrain) sync.deleteEntry(keyTerm)

                // An empty store forces a full pull (since = null), which also marks the
                // fingerprint update as a first pull.
                val since = if (store.dictionary.entries.isEmpty()) null
                else prefs.get(watermarkKey)
                val pull = sync.pullDictionaryDelta(since)
                // Checked after the network pull and before any store or prefs write, so a wipe or
                // new start during the request drops this round's result.
                if (gen != epoch) return@runCatching
                val changed = store.applyRemoteDelta(pull.entries, pull.deletedKeys)
                // The watermark only advances once the delta has been persisted.
                if (changed) pull.watermark?.let { prefs.put(watermarkKey, it) }

                // Push the merged set, sending only rows whose fingerprint
                // changed since the last sync.
                val push = UserDictionary(edits.dictionary.value)
                val lastFingerprints = loadFingerprints(fingerprintsKey)
                val baseline = SupabaseSync.seededFingerprints(
                    pulled = pull.entries, local = edits.dictionary.value,
                )
                val changedEntries = SupabaseSync.updatedFingerprints(
                    lastFingerprints, baseline, isFirstPull = since == null,
                )
                persistFingerprints(fingerprintsKey, changedEntries)
                val pushed = sync.pushDictionaryDelta(push, changedEntries)
                if (gen != epoch) return@runCatching
                persistFingerprints(fingerprintsKey, pushed)

                // Clear only the edits and deletes captured at the start of
                // this round.
                store.applyLocalEdits(entriesSnapshot, deletesToDrain.toList())
                edits.clearCommitted(userId, entriesSnapshot, deletesToDrain)
            }
        }
    }

    private fun loadFingerprints(key: String): Map<String, String> =
        prefs.get(key)?.let { raw ->
            runCatching {
                val json = JSONObject(raw)
                // Expects a flat JSON object of string values; unparsable data yields an empty
                // map, as if never synced.
                json.keys().asSequence().associateWith { json.getString(it) }
            }.getOrDefault(emptyMap())
        } ?: emptyMap()

    private fun persistFingerprints(key: String, fingerprints: Map<String, String>) {
        prefs.put(key, JSONObject(fingerprints).toString())
    }

    private companion object {
        private const val REALTIME_COALESCE_MS = 400L
        private const val FLUSH_DEBOUNCE_MS = 600L
    }
}
