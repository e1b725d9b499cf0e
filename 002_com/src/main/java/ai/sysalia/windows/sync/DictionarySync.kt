/*
 * Keeps one account's user dictionary in step with the remote store in the background. Sign-in via
 * start, realtime change events, a five-minute loop and local edits via pushSoon all lead into
 * reconcile. Reconcile runs one round at a time under a shared mutex: it pulls a delta, applies
 * it, then pushes a fingerprint-based diff. Per-account state lives in prefs under keys that end
 * in the user id or "anon". An epoch counter, bumped by start and wipe, lets queued or in-flight
 * rounds notice an account change and stop before writing.
 */
package ai.sysalia.windows.sync

import ai.sysalia.windows.data.Prefs
import ai.sysalia.windows.util.Log
import com.telrivio.core.DictateException
import com.telrivio.core.RealtimeDictionaryListener
import com.telrivio.core.SonioxContextSuppressionStore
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
 * Drives the dictionary sync lifecycle with no UI involvement. Holds the watermark, fingerprints,
 * realtime subscription, and periodic safety net.
 *
 * Rules:
 *  - reconcile is pull-then-push under a single-flight mutex
 *  - full pull when the local dictionary is empty, delta since the per-user watermark after
 *  - periodic reconcile while started (5 min)
 *  - realtime events coalesce and trigger ONE reconcile with the account id given to `start`
 *  - sign-out: snapshot, watermark, fingerprints and pending edits of the account are wiped
 *  - sign-in / enable: restart snapshot, watermark, and realtime from the given `start`
 */
class DictionarySync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
    private val store: DictionaryStore,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val edits: DictionaryEdits,
    private val onRealtimeChange: () -> Unit = {},
    private val sonioxContextSuppression: SonioxContextSuppressionStore? = null,
    private val onPeriodicTick: () -> Unit = {},
) {
    private val mutex = Mutex() // single-flight reconcile (a realtime burst never stacks syncs)

    // Read by pushSoon and wipe to decide which account to act on; volatile so coroutines on other
    // threads see the latest value.
    @Volatile
    private var userId: String? = null

    /** Bumped on every start/wipe; an in-flight async operation aborts if it's changed,
     * so a sync that captured the old account can't clobber a just-replaced signed-in account. */
    @Volatile
    private var epoch: Int = 0

    // Non-null while a listener is connected; startRealtime uses it as its guard, and stop clears
    // it so the next start connects again.
    private var realtime: RealtimeDictionaryListener? = null
    // Each job slot keeps the latest launched coroutine so the next launch can cancel it; without
    // the cancel, timers and loops would pile up.
    private var realtimePullJob: Job? = null
    private var pullJob: Job? = null
    private var pushJob: Job? = null
    private var periodicJob: Job? = null

    /** Start (or restart) snapshot + watermark, realtime, and the periodic safety net. */
    fun start(userId: String?) {
        // Bumped before launching anything, so a round captured with the old value aborts at its
        // post-pull check. For example, epoch goes from 3 to 4, and a pending reconcile carrying 3
        // returns before applying its delta.
        epoch++
        val startEpoch = epoch
        this.userId = userId
        // An already running listener is kept; its callback reads the current userId on each event.
        startRealtime(userId)
        pullJob?.cancel()
        pullJob = scope.launch { reconcile(userId, startEpoch) }
        periodicJob?.cancel()
        // The loop waits before its first round, so the first periodic reconcile runs five minutes
        // after start. wipe does not cancel it; its later rounds then return at the epoch check
        // before applying anything.
        periodicJob = scope.launch {
            while (true) {
                delay(PERIODIC_RETRY_MS)
                runCatching { onPeriodicTick() } // a failing tick callback must not stop the loop
                reconcile(userId, startEpoch)
            }
        }
    }

    /** Stop realtime and the pending sync jobs (keeps account + snapshot). */
    fun stop() {
        // userId, epoch and stored state are left untouched, so a later start resumes from the
        // same watermark.
        pullJob?.cancel()
        realtimePullJob?.cancel()
        pushJob?.cancel()
        periodicJob?.cancel()
        realtime?.stop()
        realtime = null
    }

    /** Sign-out: wipe the snapshot right away, then, behind the reconcile mutex and only if no new
     * session has started since, wipe it again together with the account's watermark, fingerprints
     * and pending edits. */
    fun wipe() {
        // Bumped first, so rounds already queued for the ending account abort instead of refilling
        // the store.
        epoch++
        val wipeEpoch = epoch
        // Captured now because the prefs keys depend on it, and a start may replace userId before
        // the launched block runs.
        val endingUid = userId
        // The immediate wipe clears the visible dictionary without waiting for the mutex, which a
        // reconcile may hold across network requests.
        store.wipe()
        scope.launch {
            mutex.withLock {
                // If start ran after this wipe, epoch has moved on and this cleanup is skipped,
                // leaving the new session alone. For example, wipe sets epoch to 5 and start sets
                // it to 6, so 6 != 5 and nothing is removed.
                if (epoch == wipeEpoch) {
                    store.wipe()
                    userId = null
                    // These key formats must match watermarkKey and fingerprintsKey in reconcile.
                    prefs.remove("dictionary.watermark.${endingUid ?: "anon"}") // no orphaned state
                    prefs.remove("dictionary.fingerprints.${endingUid ?: "anon"}")
                    edits.wipe(endingUid)
                }
            }
        }
    }

    /** Debounced reconcile push after a local dictionary edit (600 ms). */
    fun pushSoon() {
        // Account and epoch are captured at call time, so an edit made before a sign-out is not
        // pushed under a later session.
        val uid = userId
        val startEpoch = epoch
        // Every call restarts the timer, so a burst of edits produces one reconcile 600 ms after
        // the last edit.
        pushJob?.cancel()
        pushJob = scope.launch {
            delay(FLUSH_DEBOUNCE_MS)
            reconcile(uid, startEpoch)
        }
    }

    // ----- Realtime ---------------------------------------------------------------------------

    private fun startRealtime(userId: String?) {
        if (realtime != null) return // synchronous guard against double-connect
        val listener = RealtimeDictionaryListener(config, tokens) {
            // Read when the event arrives, which ties the round to the session current at that
            // moment.
            val startEpoch = epoch
            val uid = this@DictionarySync.userId
            // Events less than 400 ms apart cancel each other's pending job, so a burst produces
            // one reconcile.
            realtimePullJob?.cancel()
            realtimePullJob = scope.launch {
                delay(REALTIME_COALESCE_MS)
                reconcile(uid, startEpoch)
                // Runs after reconcile returns, whether or not the round succeeded, because
                // reconcile logs its own failures.
                runCatching { onRealtimeChange() }
            }
        }
        listener.start()
        realtime = listener
    }

    // ----- Reconcile (pull-then-push) ---------------------------------------------------------

    /** Pull the remote delta, apply, then push our diff — all under the single-flight mutex,
     * with this per-user watermark (epoch-abortable). */
    private suspend fun reconcile(userId: String?, startEpoch: Int) {
        val watermarkKey = "dictionary.watermark.${userId ?: "anon"}"
        val fingerprintsKey = "dictionary.fingerprints.${userId ?: "anon"}"
        // Holding the lock across network calls serializes every trigger. A waiting caller later
        // runs a full round with its own captured epoch.
        mutex.withLock {
            // Any exception ends the round at the failing step and is only logged. The watermark
            // and pending edits then stay as they were, so the next trigger retries.
            runCatching {
                if (startEpoch != epoch) return // account changed while this round waited for the lock
                val client = SupabaseSync(config, tokens, httpClient)
                // Send this user's queued remote deletes BEFORE pulling, so locally deleted entries
                // are not pulled back. The pending sets are re-read each round; only the ones
                // committed below are cleared.
                val pendingDeletes = edits.pendingDeletes(userId)
                // These snapshots fix the set to commit. Edits queued during the round stay
                // pending, because clearCommitted receives only these.
                val pendingEntries = edits.pendingEntries(userId)
                for (id in pendingDeletes) client.deleteEntry(id.raw)
                // Full pull when the local dictionary is empty, otherwise a delta since the watermark.
                val local = store.dictionary
                // A null since means a full pull; it also becomes the since == null flag passed to
                // updatedFingerprints.
                val since = if (local.entries.isEmpty()) null else prefs.get(watermarkKey)
                val delta = client.pullDictionaryDelta(since)
                // withLock and runCatching are inline, so this return leaves reconcile entirely,
                // and withLock still releases the mutex.
                if (startEpoch != epoch) return // signed out / account switched during the request
                // Clear affirmed suppressions against the pulled entries before applying the delta.
                sonioxContextSuppression?.clearAffirmed(delta.entries, store.dictionary)
                val persisted = store.applyRemoteDelta(delta.entries, delta.deletedKeys)
                // Advance the watermark only after the delta PERSISTS, so a disk-write failure
                // retries this delta instead of silently skipping it forever.
                if (persisted) delta.watermark?.let { prefs.put(watermarkKey, it) }
                // Push our (post-merge) dictionary as a set-diff against stored per-entry
                // fingerprints, seeded from this delta.
                val pushDict = UserDictionary(edits.dictionary.value)
                val merged = loadFingerprints(fingerprintsKey)
                val baseline = SupabaseSync.seededFingerprints(delta.entries, edits.dictionary.value)
                var effective = SupabaseSync.updatedFingerprints(merged, baseline, since == null)
                // Saving before the push keeps the merged fingerprints on disk even if the push
                // throws.
                persistFingerprints(fingerprintsKey, effective)
                effective = client.pushDictionaryDelta(pushDict, effective)
                if (startEpoch != epoch) return // signed out / account switched during the push
                // Store the fingerprints returned by the push as the last-known remote state.
                persistFingerprints(fingerprintsKey, effective)
                // Apply the pending local edits over the pulled data, then clear the committed ones.
                store.applyLocalEdits(pendingEntries, pendingDeletes.toList())
                // Reached only after the push and the local apply succeed; an earlier exception
                // leaves these edits queued.
                edits.clearCommitted(userId, pendingEntries, pendingDeletes)
                // Drop suppressions that no remaining entry references.
                sonioxContextSuppression?.prune(store.dictionary.all.mapTo(HashSet()) { it.id.raw })
                // Forget stale entries and retire learnings; push again when anything was removed.
                val locallyRemoved = edits.applyLearning { d ->
                    (d.forgetStale() + d.dropRetiredAutoLearnings() + d.dropUntrustedJunkEdgeFragments()).takeIf { it.isNotEmpty() }
                }
                // The follow-up round cannot start until this one releases the mutex, so it waits
                // 600 ms and then queues on the lock.
                if (locallyRemoved != null) pushSoon()
            }.onFailure { t ->
                Log.i(
                    "dictionary",
                    when (t) {
                        // Status only, not the response body.
                        is DictateException.Http -> "reconcile failed: http status=${t.status}"
                        is DictateException.Network -> "reconcile failed: ${t.message}"
                        else -> "reconcile failed: ${t::class.simpleName}"
                    },
                )
            }
        }
    }

    // ----- Fingerprint persistence (per-account, like the watermark) --------------------------

    private fun loadFingerprints(key: String): Map<String, String> {
        // A missing key means no known remote state, so an empty map is returned.
        val raw = prefs.get(key) ?: return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            // Each JSON key maps to its fingerprint string. Any parse error discards the whole map
            // rather than keeping part of it.
            json.keys().asSequence().associateWith { json.getString(it) }
        }.getOrDefault(emptyMap())
    }

    // Overwrites the whole stored object as a flat JSON object of strings, which loadFingerprints
    // reads back.
    private fun persistFingerprints(key: String, fingerprints: Map<String, String>) {
        prefs.put(key, JSONObject(fingerprints).toString())
    }

    private companion object {
        /**
         * The 400 ms window coalesces realtime bursts, and the 600 ms window debounces local edits
         * in pushSoon.
         */
        const val REALTIME_COALESCE_MS = 400L
        const val FLUSH_DEBOUNCE_MS = 600L

        /** Interval of the periodic safety-net reconcile (5 minutes). */
        const val PERIODIC_RETRY_MS = 5L * 60 * 1000
    }
}
