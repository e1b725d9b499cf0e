package ai.sysalia.windows.auth

import ai.sysalia.windows.data.Prefs
import ai.sysalia.windows.sync.DictionaryEdits
import com.telrivio.core.AccountIdentity
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import com.telrivio.core.UserProfile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * Holds the signed-in user's profile (display name + profile memory) and
 * the inferred facts shown in "Your memory". Loads and writes go through
 * injectable seams; the secondary constructor wires them to [SupabaseSync].
 */
class AccountStore(
    private val scope: CoroutineScope,
    private val prefs: Prefs,
    private val dictionaryEdits: DictionaryEdits,
    private val onDictionaryChanged: () -> Unit,
    private val fetch: suspend () -> UserProfile,
    private val saveDisplayName: suspend (String) -> Unit,
    private val saveProfileText: suspend (String) -> Unit,
    /** Loads the inferred facts shown in "Your memory"; injectable for tests. */
    private val fetchFacts: suspend () -> List<SupabaseSync.UserFact> = { emptyList() },
    /** Fact-mutation seams, injectable so editing/deleting a memory row is
     *  testable against a fake. They return true only on server acknowledgement. */
    private val saveFactEdit: suspend (id: String, fact: String, evidence: List<SupabaseSync.UserFact.Evidence>) -> Boolean =
        { _, _, _ -> false },
    private val saveFactStatus: suspend (id: String, status: String) -> Boolean =
        { _, _ -> false },
    private val insertFactSeam: suspend (fact: String, category: String) -> Boolean =
        { _, _ -> false },
    /** Rebuild the memory paragraph from the (now-edited) facts; returns true
     *  on success. */
    private val rebuildProfileSeam: suspend () -> Boolean = { false },
    /** Request a server-side re-verify of this account's facts. */
    private val requestAuditSeam: suspend () -> Boolean = { false },
) {
    private val _profile = MutableStateFlow<UserProfile?>(null)
    val profile: StateFlow<UserProfile?> = _profile.asStateFlow()

    /** The inferred facts backing the profile paragraph — "Your memory" detail. */
    private val _facts = MutableStateFlow<List<SupabaseSync.UserFact>?>(null)
    val facts: StateFlow<List<SupabaseSync.UserFact>?> = _facts.asStateFlow()

    /** The account this store is bound to; also keys the first-run name prompt flag. */
    @Volatile
    private var userId: String? = null

    /** Monotonic state revision. Refreshes, local edits and confirmed fact
     *  mutations can finish out of order; a refresh only publishes if no other
     *  state change happened since it started. */
    private val stateRevision = AtomicLong(0)

    /** Serializes server writes and confirmed fact mutations. */
    private val writeMutex = Mutex()

    constructor(
        config: SupabaseConfig, tokens: TokenProvider, httpClient: OkHttpClient,
        scope: CoroutineScope, prefs: Prefs, dictionaryEdits: DictionaryEdits,
        onDictionaryChanged: () -> Unit,
    ) : this(
        scope, prefs, dictionaryEdits, onDictionaryChanged,
        fetch = { SupabaseSync.fetchProfile(config, tokens, httpClient) },
        saveDisplayName = { name -> SupabaseSync.updateDisplayName(config, tokens, httpClient, name) },
        saveProfileText = { text -> SupabaseSync.updateProfile(config, tokens, httpClient, text) },
        fetchFacts = { SupabaseSync.fetchFacts(config, tokens, httpClient) },
        saveFactEdit = { id, fact, evidence -> SupabaseSync.editFact(config, tokens, httpClient, id, fact, evidence) },
        saveFactStatus = { id, status -> SupabaseSync.setFactStatus(config, tokens, httpClient, id, status) },
        insertFactSeam = { fact, category -> SupabaseSync.insertFact(config, tokens, httpClient, fact, category) },
        rebuildProfileSeam = { SupabaseSync.rebuildProfile(config, tokens, httpClient) },
        requestAuditSeam = { SupabaseSync.requestAudit(config, tokens, httpClient) },
    )

    private var refreshJob: Job? = null

    /** Bind the store to [userId] and load its profile and facts. */
    fun start(userId: String?): Job {
        this.userId = userId
        return refresh()
    }

    /** Fetch a fresh snapshot. A failed profile load leaves the profile
     *  untouched; the facts fetch is best-effort and leaves the facts untouched
     *  on failure. Nothing is published if state changed since the fetch started. */
    fun refresh(): Job {
        refreshJob?.cancel()
        // Captured before launching, so a local edit or fact mutation made while the fetch is in
        // flight makes this refresh drop its result.
        val seen = stateRevision.get()
        val job = scope.launch {
            val fetchedProfile = try {
                fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            // A failed fetch keeps the previously published profile rather than publishing a blank
            // one.
            val loadedProfile = fetchedProfile
            val loadedFacts = try {
                fetchFacts()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            // Publishes only if the revision is still the one seen at launch; bumping it also
            // stops any other refresh that started from the same revision from publishing over
            // this one.
            if (stateRevision.compareAndSet(seen, seen + 1)) {
                loadedProfile?.let { _profile.value = it }
                // A failed facts fetch keeps the previously published facts rather than clearing
                // them.
                loadedFacts?.let { _facts.value = it }
            }
        }
        refreshJob = job
        return job
    }

    /** Drop the loaded account's state and its name-prompt flag (sign-out). */
    fun clear() {
        refreshJob?.cancel()
        // Invalidates any refresh still in flight so it cannot republish the state being cleared.
        stateRevision.incrementAndGet()
        // Must run before userId is nulled; otherwise the "anon" key would be removed instead of
        // this user's flag.
        prefs.remove(namePromptKey(userId))
        userId = null
        _profile.value = null
        _facts.value = null
    }

    /** True iff the loaded profile has a blank display name and the user has
     *  not yet been shown the one-time naming prompt. False while no profile
     *  is loaded. */
    fun shouldPromptForName(): Boolean {
        // Returns false while no profile is loaded.
        val name = _profile.value?.displayName ?: return false
        return name.isBlank() &&
            prefs.get(namePromptKey(userId)) != "true"
    }

    /** Record that the prompt has been shown for this user. Returns whether
     *  the flag was written. */
    fun markNamePrompted(): Boolean = prefs.put(namePromptKey(userId), "true")

    /** Persist the user's name, seed the profile memory with it, register its
     *  terms in the dictionary, and mark the prompt answered. Local state
     *  updates immediately; the server writes run serialized behind
     *  [writeMutex] and their failures are ignored. */
    fun submitName(rawName: String): Job {
        // Marked before validation, so a blank or unusable name still counts as answered and the
        // prompt is not shown again.
        markNamePrompted()
        val name = AccountIdentity.normalizedName(rawName)
        if (name.isEmpty()) {
            // Returns a Job even when nothing is saved, so callers can join on every path.
            return scope.launch { }
        }

        val current = _profile.value
        val currentProfile = current?.profile.orEmpty()
        val nextProfile = AccountIdentity.seedName(name, currentProfile)
        // Publishing locally bumps the revision, so an in-flight refresh cannot overwrite the new
        // name.
        publishLocal(UserProfile(name, nextProfile))
        val addedAny = AccountIdentity.dictionaryTerms(name)
            .fold(false) { saved, term -> (dictionaryEdits.addTerm(term) != null) || saved }
        if (addedAny) onDictionaryChanged()

        return scope.launch {
            writeMutex.withLock {
                // Each write is attempted on its own; a failed name save does not skip the profile
                // save.
                runCatching { saveDisplayName(name) }
                runCatching { saveProfileText(nextProfile) }
            }
        }
    }

    /** Persist a manually edited profile memory, keeping the current display name. */
    fun submitMemory(text: String): Job {
        val currentName = _profile.value?.displayName.orEmpty()
        publishLocal(UserProfile(currentName, text))
        return scope.launch {
            writeMutex.withLock {
                runCatching { saveProfileText(text) }
            }
        }
    }

    /** Edit a fact's text, keeping the evidence of the currently loaded fact. */
    suspend fun editFact(id: String, fact: String): Boolean {
        // If the fact is not among the loaded facts, the edit is sent with empty evidence.
        val current = _facts.value?.firstOrNull { it.id == id }
        val evidence = current?.evidence.orEmpty()
        return mutateFact { saveFactEdit(id, fact, evidence) }
    }

    /** Delete a memory row by marking it 'rejected'. */
    suspend fun deleteFact(id: String): Boolean =
        mutateFact { saveFactStatus(id, "rejected") }

    /** Confirm a memory row by marking it 'pinned'. */
    suspend fun confirmFact(id: String): Boolean =
        mutateFact { saveFactStatus(id, "pinned") }

    /** Add a new fact under the 'uncategorized' category. */
    suspend fun addFact(fact: String): Boolean =
        mutateFact { insertFactSeam(fact, "uncategorized") }

    /** Asks the server to re-inspect the account's facts; nothing is changed locally. */
    suspend fun reverifyFacts(): Boolean = requestAuditSeam()

    /** Run a fact mutation; if acknowledged, rebuild the memory paragraph and
     *  reload facts and profile, publishing whichever reloads succeeded.
     *  Returns whether the rebuild succeeded. */
    private suspend fun mutateFact(
        op: suspend () -> Boolean,
    ): Boolean = writeMutex.withLock {
        val seen = stateRevision.get()
        // A write that is not acknowledged skips the rebuild and reloads and returns false.
        if (!op()) return@withLock false
        // Rebuilt before reloading, so the fetched profile reflects the rebuilt paragraph.
        val rebuilt = rebuildProfileSeam()
        val re = try {
            fetchFacts()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        val refreshedProfile = try {
            fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // Bumped unconditionally, so a refresh started before this mutation cannot later publish
        // older data over these reloads.
        val unchanged = stateRevision.getAndIncrement() == seen
        re?.let { _facts.value = it }
        if (unchanged) refreshedProfile?.let { _profile.value = it }
        // The result reports only the rebuild; failed reloads do not change it.
        rebuilt
    }

    /** Publish a local profile change in the same revision domain as remote loads. */
    private fun publishLocal(profile: UserProfile) {
        stateRevision.incrementAndGet()
        _profile.value = profile
    }

    // For example, user "u1" gives "account.namePrompted.u1", and a null id gives
    // "account.namePrompted.anon".
    private fun namePromptKey(userId: String?): String =
        "account.namePrompted." + (userId ?: "anon")
}

/** Default no-op action; yields no result. */
suspend fun accountStore1(): Any? = null

/** Default no-op fact update; always reports failure. */
suspend fun accountStore2(id: String, fact: String, ev: List<SupabaseSync.UserFact.Evidence>): Boolean = false

/** Default no-op two-argument action; always reports failure. */
suspend fun accountStore3(first: String, second: String): Boolean = false

/** Default no-op two-argument action; always reports failure. */
suspend fun accountStore4(first: String, second: String): Boolean = false

/** Default no-op action; always reports success. */
suspend fun accountStore5(): Boolean = true

/** Fetch the account's recurring language facts. */
suspend fun fetchAccountFacts(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
): List<SupabaseSync.UserFact> = SupabaseSync(config, tokens, httpClient).fetchUserFacts()

/** Update a recurring language fact and its evidence. Returns false on any
 *  failure. */
suspend fun updateAccountFact(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
    id:   String,
    fact: String,
    ev:   List<SupabaseSync.UserFact.Evidence>,
): Boolean {
    // True only means updateUserFact returned without throwing; every other Throwable becomes false
    // and its cause is dropped.
    return try { SupabaseSync(config, tokens, httpClient).updateUserFact(id, fact, ev); true } catch (e: CancellationException) { throw e } catch (e: Throwable) { false }
}

/** Set the status of a recurring language fact. Returns false on any
 *  failure. */
suspend fun setAccountFactStatus(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
    id:     String,
    status: String,
): Boolean {
    // Every other Throwable collapses into false, so callers cannot tell one kind of failure from
    // another.
    return try { SupabaseSync(config, tokens, httpClient).setUserFactStatus(id, status); true } catch (e: CancellationException) { throw e } catch (e: Throwable) { false }
}

/** Manually add a recurring language fact to the account profile. Returns
 *  false on any failure. */
suspend fun insertAccountFact(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
    fact: String,
    category: String,
): Boolean {
    return try {
        // Whatever insertUserFact returns is discarded; true below only means the insert did not
        // throw.
        SupabaseSync(config, tokens, httpClient).insertUserFact(fact, category)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }
}

/** Rebuild the signed-in user's profile. Returns false on any failure. */
suspend fun rebuildAccountProfile(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
): Boolean {
    return try {
        // Any result of rebuildOwnProfile is ignored; success means only that the call did not
        // throw.
        SupabaseSync(config, tokens, httpClient).rebuildOwnProfile()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }
}

/** Request a profile audit for the current user. Returns false on any
 *  failure. */
suspend fun requestAccountProfileAudit(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
): Boolean {
    return try {
        // A new SupabaseSync is built on each call, so none of its state carries over between
        // requests.
        SupabaseSync(config, tokens, httpClient).requestProfileAudit()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }
}
