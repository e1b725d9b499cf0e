package ai.sysalia.windows.app

import ai.sysalia.windows.audio.ClipArchiver
import ai.sysalia.windows.audio.ClipAudioResolver
import ai.sysalia.windows.audio.DurableClipArchiveFence
import ai.sysalia.windows.audio.FfmpegLocator
import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.auth.AccountStore
import ai.sysalia.windows.auth.AppConfig
import ai.sysalia.windows.auth.FileSessionStore
import ai.sysalia.windows.auth.WindowsOwnerBoundTokenProvider
import ai.sysalia.windows.billing.BillingStore
import ai.sysalia.windows.billing.QuotaCopy
import ai.sysalia.windows.billing.ReferralStore
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.data.Prefs
import ai.sysalia.windows.data.SettingsStore
import ai.sysalia.windows.data.StatsStore
import ai.sysalia.windows.dictation.AutoApplyTransform
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.dictation.DeferredReinforcement
import ai.sysalia.windows.dictation.DictationOrchestrator
import ai.sysalia.windows.dictation.DictationState
import ai.sysalia.windows.dictation.HistoryReprocessor
import ai.sysalia.windows.dictation.TransformAction
import ai.sysalia.windows.dictation.TransformStore
import ai.sysalia.windows.dictation.WindowsEditObserver
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.durability.WindowsDurableDeliveryFence
import ai.sysalia.windows.durability.WindowsDurableOwnerStore
import ai.sysalia.windows.durability.WindowsDurableRecipeCache
import ai.sysalia.windows.durability.WindowsDurableRetryRunner
import ai.sysalia.windows.durability.WindowsRecoveryCommit
import ai.sysalia.windows.insights.InsightsStore
import ai.sysalia.windows.net.SlateRefiner
import ai.sysalia.windows.net.SlateTitler
import ai.sysalia.windows.onboarding.OnboardingState
import ai.sysalia.windows.platform.JavaSoundAudioCapture
import ai.sysalia.windows.platform.LaunchAtLogin
import ai.sysalia.windows.platform.ProcessPriority
import ai.sysalia.windows.platform.SelectionReader
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.platform.UiaTextReader
import ai.sysalia.windows.platform.WindowsDestinationReader
import ai.sysalia.windows.platform.WindowsHotkeys
import ai.sysalia.windows.platform.WindowsTextInserter
import ai.sysalia.windows.settings.MicDeviceSetting
import ai.sysalia.windows.settings.ShortcutSettings
import ai.sysalia.windows.slate.AutoTitler
import ai.sysalia.windows.soniox.WindowsOkHttpSonioxChannel
import ai.sysalia.windows.soniox.WindowsSonioxRoutingCache
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.sync.ClipSync
import ai.sysalia.windows.sync.DictionaryEdits
import ai.sysalia.windows.sync.DictionaryStore
import ai.sysalia.windows.sync.DictionarySync
import ai.sysalia.windows.sync.HistorySync
import ai.sysalia.windows.sync.SlateStore
import ai.sysalia.windows.sync.SlateSync
import ai.sysalia.windows.sync.SlateVersions
import ai.sysalia.windows.ui.LocalAppearanceDark
import ai.sysalia.windows.ui.Section
import ai.sysalia.windows.ui.TransformFollowUp
import ai.sysalia.windows.ui.TransformPreview
import ai.sysalia.windows.ui.TrayPopupWindow
import ai.sysalia.windows.ui.runAlreadyRunningNotice
import ai.sysalia.windows.ui.trayPopupHeight
import ai.sysalia.windows.ui.trayPopupItems
import ai.sysalia.windows.update.UpdateChecker
import ai.sysalia.windows.update.UpdateController
import ai.sysalia.windows.update.WindowsUpdateInstaller
import ai.sysalia.windows.util.Log
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.application
import com.telrivio.core.BackendProvider
import com.telrivio.core.BiasLog
import com.telrivio.core.DestinationContext
import com.telrivio.core.DictationLanguages
import com.telrivio.core.DictationResult
import com.telrivio.core.DurableClipState
import com.telrivio.core.DurableDiagnosticsLog
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.DurableTakePurpose
import com.telrivio.core.LatencyLog
import com.telrivio.core.SupabaseSync
import com.telrivio.core.SyncLog
import com.telrivio.core.WeakConnectivityBuildAdapter
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sign-out waits at most this long for the signed-out owner's durable data to be purged, then
 * carries on with sign-out whether or not the purge finished.
 */
private const val DURABILITY_PURGE_TIMEOUT_MS = 10_000L

fun runApp(autostart: Boolean, weakConnectivityBuildAdapter: WeakConnectivityBuildAdapter, benchmarkRecordSeconds: Double?) {
    // Only one process runs per app-data directory. A launch that loses the race exits at once,
    // and shows the already-running notice only when a person started it, never on autostart.
    if (!SingleInstance.tryAcquire(AppConfig.appDataDir())) {
        if (!autostart) { runAlreadyRunningNotice() }
        return
    }
    if (autostart) { ProcessPriority.raiseForStartup() }
    BiasLog.setSink { line -> Log.i("bias", line) }
    SyncLog.setSink { line -> Log.i("sync", line) }
    LatencyLog.setSink { line -> Log.i("latency", line) }
    DurableDiagnosticsLog.setSink { line -> Log.i("durability", line) }
    Log.i("app", "starting${if (autostart) " (autostart)" else ""}")

    val config = AppConfig.resolveSupabase()
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // --- Stores & services -------------------------------------------------------------------
    val prefs = Prefs(AppConfig.prefsFile())
    val settings = SettingsStore(prefs)
    val micDevice = MicDeviceSetting(prefs)
    val onboarding = OnboardingState(prefs)
    LaunchAtLogin.repairIfStale()
    val history = HistoryStore(AppConfig.historyFile())
    val audioStore = WavStore(AppConfig.appDataDir().resolve("audio"))
    val clipStore = ClipStore(AppConfig.clipsFile())
    val clipCacheDir = AppConfig.clipCacheDir()
    // A missing cache file is a no-op, and any I/O failure is swallowed, so disposing of a clip
    // artifact never throws into the durability code that calls it.
    val durableClipArtifactDisposer: (String) -> Unit = { clipId ->
        runCatching { Files.deleteIfExists(clipCacheDir.resolve(clipId)) }
    }
    val statsStore = StatsStore(AppConfig.statsFile())
    val backend = Backend.create(config, FileSessionStore(AppConfig.sessionFile()))
    val billingStore = BillingStore(config, backend.session, backend.httpClient, appScope)
    val referralStore = ReferralStore(config, backend.session, backend.httpClient, appScope)
    val insightsStore = InsightsStore(config, backend.session, backend.httpClient, appScope)
    val historySync = HistorySync(config, backend.session, backend.httpClient, history, prefs, appScope)
    history.setOnMutate { historySync.pushSoon() }
    history.setOnDelete { id -> historySync.commitDelete(id) }
    val ffmpegLocator = { FfmpegLocator.resolve() }
    val clipStorage = ClipStorage(config, backend.session, backend.httpClient)
    val durableClipArchiveFence = DurableClipArchiveFence()
    val clipSync = ClipSync(config, backend.session, backend.httpClient, clipStore, prefs, appScope)
    clipStore.setOnMutate { clipSync.pushSoon() }
    // Plays a past entry's audio for whichever user is signed in at play start.
    val clipAudio = ClipAudioResolver(clipStore, clipStorage, clipCacheDir, ffmpegLocator) {
        backend.session.session.value?.userId
    }
    // The user id is read before the request starts, and it is a no-op while signed out.
    val refreshStats: () -> Unit = {
        val forUid = backend.session.session.value?.userId
        if (forUid != null) {
            appScope.launch {
                val stats = runCatching { SupabaseSync(config, backend.session, backend.httpClient).fetchStats() }.getOrNull()
                // Drop the result if the account changed while the request was in flight.
                if (stats != null && backend.session.session.value?.userId == forUid) statsStore.applyServer(stats)
            }
        }
    }
    // Unsupported ids are dropped, and duplicates collapse to their first position, so ["a", "b",
    // "a"] with both supported becomes ["a", "b"].
    val sanitizeLanguageIds: (List<String>) -> List<String> = { ids ->
        ids.filter { DictationLanguages.isSupported(it) }.distinct()
    }
    var languagePushJob: Job? = null
    settings.setOnDictationLanguagesChanged { ids ->
        if (backend.session.session.value?.userId != null) {
            // A newer language change cancels a push still in flight, so the last list chosen is
            // the one that reaches the server. Changes made while signed out are not pushed.
            languagePushJob?.cancel()
            languagePushJob = appScope.launch {
                runCatching { SupabaseSync(config, backend.session, backend.httpClient).pushDictationLanguages(ids) }
            }
        }
    }
    val pullDictationLanguage: () -> Unit = {
        val forUid = backend.session.session.value?.userId
        if (forUid != null) {
            appScope.launch {
                val remote = runCatching { SupabaseSync(config, backend.session, backend.httpClient).fetchDictationLanguages() }.getOrNull()
                if (remote != null && backend.session.session.value?.userId == forUid) {
                    // The remote list is sanitized before it is stored, and it is discarded if the
                    // signed-in account changed during the fetch.
                    settings.setDictationLanguageIds(sanitizeLanguageIds(remote))
                }
            }
        }
    }
    val shortcuts = ShortcutSettings(prefs)
    val dictionaryStore = DictionaryStore(AppConfig.dictionaryFile())
    val durableRecipeCache = WindowsDurableRecipeCache(dictionaryStore.dictionary)
    // The recipe cache is built from the dictionary and must be invalidated on every dictionary
    // change, or it would serve recipes for stale entries.
    dictionaryStore.setOnChanged { durableRecipeCache.invalidate(it) }
    val durableOwnerStore = WindowsDurableOwnerStore(AppConfig.durabilityOwnerFile())
    // The owner is seeded from the restored session so the durability objects built below see it
    // at once. The session effect in the UI rebinds it on every later account change.
    val durableOwnerRef = AtomicReference<DurableTakeOwner?>(
        backend.session.session.value?.userId?.let { userId -> durableOwnerStore.bind(userId) }
    )
    // The bound owner counts only while it is still the signed-in account.
    val authenticatedDurableOwner: () -> DurableTakeOwner? = {
        durableOwnerRef.get()?.takeIf { owner -> backend.session.session.value?.userId == owner.userId }
    }
    // The fence gets both the owner at startup and the supplier it can re-check later. Sign-out
    // and account changes call rebind on it explicitly.
    val durableDeliveryFence = WindowsDurableDeliveryFence(authenticatedDurableOwner(), authenticatedDurableOwner)
    val durableCoordinator = WindowsDurabilityCoordinator(
        AppConfig.durabilityJournalDir(),
        AppConfig.durabilityOutboxDir(),
        authenticatedDurableOwner,
        durableRecipeCache,
        weakConnectivityBuildAdapter,
        hasHistoryEntry = { takeId, _ -> history.containsTake(takeId) },
        deleteClipArtifact = { clipId, _ -> durableClipArtifactDisposer(clipId) },
    )
    val durabilityForOwner = { owner: DurableTakeOwner ->
        BackendProvider(config, WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session), backend.httpClient)
    }
    val sonioxConstraintCache = WindowsSonioxRoutingCache(authenticatedDurableOwner)
    // Nothing is fetched while signed out, or while the cached hint for this owner will still be
    // fresh 30 s from now. For example, a snapshot that expires 20 s from now is refreshed now.
    val refreshSonioxConstraintHint: () -> Unit = refresh@{
        val owner = authenticatedDurableOwner() ?: return@refresh
        val now = System.currentTimeMillis()
        if (sonioxConstraintCache.snapshot(owner)?.isFresh(now + 30_000L) == true) return@refresh
        appScope.launch(Dispatchers.IO) { sonioxConstraintCache.refresh(owner, durabilityForOwner(owner)) }
    }
    val dictionaryEdits = DictionaryEdits(dictionaryStore, prefs)
    val slateStore = SlateStore(AppConfig.slateFile())
    val slateSync = SlateSync(config, backend.session, backend.httpClient, slateStore, prefs, appScope)
    slateStore.setOnOrgMutate { slateSync.pushOrgSoon() }
    slateStore.setOnCollectionDelete { id -> slateSync.commitCollectionDelete(id) }
    // The trailing callback fans out to reconcile history, clips and slate, and to refresh stats
    // and the routing hint.
    val dictionarySync = DictionarySync(config, backend.session, backend.httpClient, dictionaryStore, prefs, appScope, dictionaryEdits) {
        historySync.reconcileSoon()
        clipSync.reconcileSoon()
        slateSync.reconcileSoon()
        refreshStats()
        refreshSonioxConstraintHint()
    }

    val trayLearnedChip = MutableStateFlow<List<String>?>(null)
    val transformPreview = MutableStateFlow<TransformPreview?>(null)
    val previewGen = AtomicInteger(0)
    val commandDictated = MutableStateFlow<String?>(null)
    val commandSinkOpen = AtomicBoolean(false)
    // Learning settings and sign-in are passed as lambdas, so each call sees their current values
    // rather than the values at startup.
    val reinforcement = DeferredReinforcement(
        dictionaryEdits,
        { settings.learnFromEdits.value },
        { backend.session.isSignedIn() },
        { dictionarySync.pushSoon() },
        appScope,
        onLearned = { learned -> trayLearnedChip.value = learned },
    )
    val textReader = UiaTextReader()
    val destinationReader = WindowsDestinationReader(textReader.reader)
    // The edit observer has its own IO scope so quit can cancel it separately from appScope.
    val editObserverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val editObserver = WindowsEditObserver(
        textReader.reader,
        editObserverScope,
        { takeId -> reinforcement.onEditAbandoned(takeId) },
        { takeId, before, after -> reinforcement.onEditObserved(takeId, before, after) },
    )
    val accountStore = AccountStore(config, backend.session, backend.httpClient, appScope, prefs, dictionaryEdits) {
        dictionarySync.pushSoon()
    }
    val slateVersions = SlateVersions(AppConfig.slateVersionsFile())
    // Abandoned blank notes are deleted locally and remotely once per launch.
    appScope.launch {
        runCatching {
            // Each swept note is also deleted remotely and loses its version history. A failure
            // anywhere in the sweep is swallowed, and the sweep is not retried in this launch.
            slateStore.sweepDiscardableBlanksOnce().forEach { id ->
                slateSync.commitDelete(id)
                slateVersions.clear(id)
            }
        }
    }
    val slateRefiner = SlateRefiner(config, backend.session, backend.httpClient)
    val slateTitler = SlateTitler(config, backend.session, backend.httpClient)
    val autoTitler = AutoTitler(
        appScope,
        { id -> slateStore.note(id)?.text },
        { text -> slateTitler.title(text) },
        { id, title ->
            slateStore.setTitle(id, title)
            slateSync.pushSoon()
        },
    )
    val jsAudio = JavaSoundAudioCapture(deviceKey = { micDevice.currentKey() })
    val inserter = WindowsTextInserter()
    val selectionReader = SelectionReader()
    val trayController = TrayController()
    val transformStore = TransformStore(config, backend.session, backend.httpClient, appScope) { message ->
        trayController.showNotice(message)
    }
    // The orchestrator needs a wake hook before the retry runner exists, so this starts as a
    // no-op. Wakes requested before the runner is wired in below do nothing.
    val durableRetryWake = AtomicReference<() -> Unit>({})

    val dictation = DictationOrchestrator(
        jsAudio,
        backend.provider,
        backend.provider,
        inserter,
        appScope,
        { dictionaryStore.snapshot() },
        { settings.formattingMode },
        { DictationLanguages.resolve(settings.dictationLanguageIds.value) },
        {
            if (settings.contextAwareFormatting.value) runCatching { destinationReader.read() }.getOrNull() else null
        },
        { result: DictationResult, takeId: String ->
            billingStore.refresh()
            refreshStats()
            reinforcement.record(result, takeId)
        },
        onSlateDictation = { result: DictationResult ->
            if (!backend.session.isSignedIn()) {
                // Returns true only when the text landed in a note. Signed-out use, or a failed
                // append, reports false.
                false
            } else {
                val noteId = slateStore.appendDictation(result.cleanedText)
                if (noteId == null) {
                    trayController.consume()
                    false
                } else {
                    // The version stores the note's full text after the append, falling back to
                    // the dictated text if the note cannot be read back.
                    slateVersions.record(noteId, "Dictation", slateStore.note(noteId)?.text ?: result.cleanedText, result.rawTranscript)
                    autoTitler.schedule(noteId)
                    slateSync.pushSoon()
                    true
                }
            }
        },
        onSlateStableDictation = { result: DictationResult, stableSlateId: String ->
            if (backend.session.isSignedIn()) {
                val noteId = slateStore.applyDictation(result.cleanedText, stableSlateId)
                if (noteId != null) {
                    slateVersions.record(noteId, "Dictation", slateStore.note(noteId)?.text ?: result.cleanedText, result.rawTranscript)
                    autoTitler.schedule(noteId)
                    slateSync.pushSoon()
                }
            }
        },
        onCommandDictated = { spoken: String ->
            if (commandSinkOpen.get()) {
                // Dictation counts as a command only while a command or follow-up window holds the
                // sink open. Otherwise the orchestrator is told it was not consumed.
                commandDictated.value = spoken
                true
            } else false
        },
        onInserted = { inserted: String ->
            if (backend.session.isSignedIn() && settings.learnFromEdits.value) editObserver.beginTracking(inserted)
        },
        prepareConnection = {
            backend.provider.prewarmConnection(appScope)
            backend.provider.prewarmAuth(appScope)
        },
        durability = durableCoordinator,
        durableOwner = authenticatedDurableOwner,
        providerForOwner = { owner: DurableTakeOwner -> durabilityForOwner(owner) },
        persistDurableTake = { owner: DurableTakeOwner, result: DictationResult, wav: ByteArray, takeId: String ->
            if (durableOwnerRef.get() == owner && backend.session.session.value?.userId == owner.userId) {
                // This runs only if the take's owner is still bound and still the signed-in
                // account. History is written immediately, while audio saving and archiving happen
                // in the background. If the WAV cannot be saved, no archive is attempted.
                history.record(result, takeId, settings.formattingMode)
                appScope.launch {
                    val wavPath = runCatching { audioStore.save(takeId, wav) }.getOrNull() ?: return@launch
                    val ownerStorage = ClipStorage(
                        config,
                        WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
                        backend.httpClient,
                    )
                    val ownerClipArchiver = ClipArchiver(ownerStorage, clipStore, history, ffmpegLocator, { clipSync.pushSoon() }, { clipCacheDir })
                    // The archive runs inside the per-take, per-owner fence. The clip is marked as
                    // requested only after archive returns inside that reservation.
                    durableClipArchiveFence.run(takeId, owner, ownerStorage) { reservation ->
                        ownerClipArchiver.archive(takeId, wavPath, reservation)
                        durableCoordinator.markClipRequested(takeId, owner)
                    }
                }
            }
        },
        autoApplyTransform = autoApply@{ takeOwner: DurableTakeOwner, text: String, _: DestinationContext? ->
            if (durableOwnerRef.get() != takeOwner) return@autoApply text
            val action = AutoApplyTransform.resolve(
                settings.autoApplyTransform.value,
                backend.session.isSignedIn(),
                transformStore.transforms.value,
            ) ?: return@autoApply text
            val refiner = SlateRefiner(
                config,
                WindowsOwnerBoundTokenProvider(takeOwner, authenticatedDurableOwner, backend.session),
                backend.httpClient,
            )
            runCatching { refiner.refine(text, action.instruction, action.wireTransform) }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: text
        },
        sonioxRoutingCache = sonioxConstraintCache,
        realtimeStartTimeoutMs = 1348,
        realtimeChannelFactory = { WindowsOkHttpSonioxChannel(backend.httpClient) },
        wakeDurability = { durableRetryWake.get().invoke() },
    )

    val durableRetryRunner = WindowsDurableRetryRunner(
        durableCoordinator,
        backend.provider,
        backend.provider,
        authenticatedDurableOwner,
        appScope,
        { delivery, lease ->
            lease.commitIfActive {
                // A failed WAV save does not block recovery; it only sets the third flag of the
                // slate failure results. If the lease is no longer active, commitIfActive yields
                // null and every flag is false.
                val wavPath = runCatching { audioStore.save(delivery.takeId, delivery.wav) }.getOrNull()
                // If the history write fails, nothing else is applied, so the slate note, billing
                // and stats are untouched.
                if (!history.recordDurably(delivery.result, delivery.takeId, delivery.durationSec, delivery.formattingMode)) {
                    return@commitIfActive WindowsRecoveryCommit(false, false, false)
                }
                if (delivery.purpose == DurableTakePurpose.SLATE) {
                    // A slate delivery with no stable note id, or one whose note cannot be
                    // applied, stops after history and reports only whether the audio was saved.
                    val stableId = delivery.stableSlateId
                        ?: return@commitIfActive WindowsRecoveryCommit(false, false, wavPath != null)
                    val noteId = slateStore.applyRecoveredDictation(delivery.result.cleanedText, stableId, delivery.takeId)
                        ?: return@commitIfActive WindowsRecoveryCommit(false, false, wavPath != null)
                    val text = slateStore.note(noteId)?.text ?: delivery.result.cleanedText
                    slateVersions.record(noteId, "Recovered dictation", text, delivery.result.rawTranscript)
                    autoTitler.schedule(noteId)
                    slateSync.pushSoon()
                }
                billingStore.refresh()
                refreshStats()
                WindowsRecoveryCommit(true, true, true)
            } ?: WindowsRecoveryCommit(false, false, false)
        },
        { owner -> SupabaseSync(config, WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session), backend.httpClient) },
        { clipId, _ -> durableClipArtifactDisposer(clipId) },
        archive@{ takeId, owner, wav ->
            if (durableOwnerRef.get() != owner) return@archive
            // Archiving is skipped when the owner is no longer bound or signed in, when there is
            // no manifest, or when no clip was requested or it is already complete. A permanent
            // error is retried only for the legacy readback failure.
            if (backend.session.session.value?.userId != owner.userId) return@archive
            val manifest = durableCoordinator.outbox.read(takeId) ?: return@archive
            val clipState = manifest.clip.state
            if (clipState in setOf(DurableClipState.NOT_REQUESTED, DurableClipState.COMPLETE)) return@archive
            if (clipState == DurableClipState.PERMANENT_ERROR && !manifest.clip.isLegacyExactReadbackFailure) return@archive
            // An existing WAV on disk is reused. Otherwise the delivered bytes are saved first,
            // and a failed save abandons this attempt.
            val wavPath = if (audioStore.exists(takeId)) {
                audioStore.path(takeId)
            } else {
                runCatching { audioStore.save(takeId, wav) }.getOrNull() ?: return@archive
            }
            val ownerStorage = ClipStorage(
                config,
                WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
                backend.httpClient,
            )
            val ownerClipArchiver = ClipArchiver(ownerStorage, clipStore, history, ffmpegLocator, { clipSync.pushSoon() }, { clipCacheDir })
            durableClipArchiveFence.run(takeId, owner, ownerStorage) { reservation ->
                val clipId = ownerClipArchiver.archive(takeId, wavPath, reservation)
                // Only a produced clip id is attached to the take remotely and marked complete. A
                // null id leaves the manifest in its current state.
                if (clipId != null) {
                    SupabaseSync(
                        config,
                        WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
                        backend.httpClient,
                    ).attachClip(takeId, clipId)
                    durableCoordinator.markClipComplete(takeId, owner, manifest, clipId)
                }
            }
        },
        localProviderForOwner = durabilityForOwner,
        managedProviderForOwner = durabilityForOwner,
        tombstoneManagedAudioStoragePhase = { owner, clipId, fallbackPath ->
            SupabaseSync(
                config,
                WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
                backend.httpClient,
            ).tombstoneClipAndResolveStoragePath(clipId, fallbackPath)
        },
        liveClipStoragePath = { owner, clipId ->
            SupabaseSync(
                config,
                WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
                backend.httpClient,
            ).liveClipStoragePath(clipId)
        },
        markArchived = { takeId, owner -> durableClipArchiveFence.markArchived(takeId, owner) },
        releaseArchive = { takeId, owner -> durableClipArchiveFence.release(takeId, owner) },
        deliveryFence = durableDeliveryFence,
    )
    // From here on, wakes requested by the orchestrator reach the retry runner.
    durableRetryWake.set(durableRetryRunner::wake)
    val updateChecker = UpdateChecker(config, backend.httpClient)
    val updateInstaller = WindowsUpdateInstaller(backend.httpClient, AppConfig.updateDir())
    // Preparing a release runs on the IO dispatcher. The idle check gives the controller the live
    // dictation state whenever it asks.
    val updateController = UpdateController(
        updateChecker::check,
        { release -> withContext(Dispatchers.IO) { updateInstaller.prepare(release) } },
        updateInstaller::swap,
        appScope,
        { dictation.state.value == DictationState.Idle },
        { title, body -> trayController.notify(title, body) },
    )
    updateController.start()
    val reprocessor = HistoryReprocessor(
        backend.provider,
        backend.provider,
        { dictionaryStore.snapshot() },
        { settings.formattingMode },
        audioStore,
        { id, result -> history.replaceResult(id, result) },
        appScope,
    )
    val slateRequested = MutableStateFlow(false)
    // Holds a limit-dialog request raised outside composition. The UI copies it into limitDialog
    // and resets this to null.
    val dictateGate = MutableStateFlow<LimitDialogState?>(null)
    // A start past the weekly limit opens the limit dialog instead of recording.
    val tryDictate: () -> Unit = {
        val b = billingStore.state.value
        if (b != null && QuotaCopy.shouldBlockStart(b.isPro, b.wordsThisWeek, b.weeklyLimit, dictation.isRecording)) {
            // No billing snapshot yet means a start is never blocked. A missing period end is
            // shown as an empty string, and billing is refreshed so the dialog can catch up.
            dictateGate.value = LimitDialogState(b.currentPeriodEnd ?: "", false, b.weeklyLimit)
            billingStore.refresh()
        } else {
            dictation.toggle()
        }
    }
    val hotkeys = WindowsHotkeys()
    // Hotkeys still fire while signed out, but each action does nothing until there is a session.
    val controller = AppController(
        hotkeys,
        { if (backend.session.isSignedIn()) tryDictate() },
        { if (backend.session.isSignedIn()) settings.cycleMode() },
        { if (backend.session.isSignedIn()) slateRequested.value = true },
        shortcuts.current.toggle,
        shortcuts.current.cycleMode,
        shortcuts.current.slate,
    )

    // --- UI ----------------------------------------------------------------------------------
    application {
        val session by backend.session.session.collectAsState()
        val state by dictation.state.collectAsState()
        val mode by settings.mode.collectAsState()
        val hudEnabled by settings.hudEnabled.collectAsState()
        val showCommandBar by settings.showCommandBar.collectAsState()
        val appearance by settings.appearance.collectAsState()
        val dark = appearance.isDark(isSystemInDarkTheme())
        val slateOpen by slateRequested.collectAsState()
        val popupRequest by trayController.requests.collectAsState()
        val customTransforms by transformStore.transforms.collectAsState()
        var commandBarBusy by remember { mutableStateOf<String?>(null) }
        // Each run takes a new generation number, so a preview from an older run can be told apart
        // from the current one. The busy label is cleared in finally, on success and failure
        // alike.
        val runTransformOn: (TransformAction, SelectionReader.SelectionResult, DestinationContext?) -> Unit = { action, sel, context ->
            appScope.launch {
                val gen = previewGen.incrementAndGet()
                try {
                    val refined = slateRefiner.refine(sel.text, action.instruction, action.wireTransform, context)
                    transformPreview.value = TransformPreview.create(action = action, selection = sel, context = context, text = refined, gen = gen)
                } catch (e: Exception) {
                    trayController.consume()
                } finally {
                    commandBarBusy = null
                }
            }
        }
        val runTransform: (TransformAction) -> Unit = { action ->
            // One transform at a time: the busy label doubles as the in-flight flag.
            if (commandBarBusy == null) {
                commandBarBusy = action.busyLabel
                appScope.launch {
                    val sel = runCatching { selectionReader.read() }.getOrNull()
                    // With no readable selection the run ends here, so busy has to be cleared by
                    // hand; runTransformOn's finally never runs.
                    if (sel == null) {
                        commandBarBusy = null
                        trayController.consume()
                    } else {
                        val context = if (settings.contextAwareFormatting.value) runCatching { destinationReader.read() }.getOrNull() else null
                        runTransformOn(action, sel, context)
                    }
                }
            }
        }
        val addSelectionToDictionary: () -> Unit = {
            appScope.launch {
                // Surrounding whitespace is trimmed, and an empty result adds nothing. The tray
                // popup is consumed either way.
                val word = runCatching { selectionReader.read() }.getOrNull()?.text?.trim()
                if (!word.isNullOrEmpty()) {
                    dictionaryEdits.addWord(word)
                    dictionarySync.pushSoon()
                }
                trayController.consume()
            }
        }
        val commandInput = remember { mutableStateOf<String?>(null) }
        val commandContext = remember { mutableStateOf<DestinationContext?>(null) }
        var commandInputOpen by remember { mutableStateOf(false) }
        val commandSourceHwnd: MutableState<Long?> = remember { mutableStateOf(null) }
        var commandNeedsSelection by remember { mutableStateOf(false) }
        var followUpActive by remember { mutableStateOf(false) }
        var followUpGen by remember { mutableStateOf(0) }
        // The foreground window is captured before the window opens, so the selection can be
        // reread from it later. A blank selection means the input has to ask for one.
        val onCommand: () -> Unit = {
            appScope.launch {
                val selection = runCatching { selectionReader.read() }.getOrNull()
                commandSourceHwnd.value = textReader.reader.foregroundWindow()
                commandContext.value = if (settings.contextAwareFormatting.value) runCatching { destinationReader.read() }.getOrNull() else null
                commandInput.value = selection?.text
                commandNeedsSelection = selection?.text.isNullOrBlank()
                commandSinkOpen.set(true)
                commandInputOpen = true
            }
        }
        // Closing also cancels an active take, since that take was dictating into this sink.
        val closeCommandInput: () -> Unit = {
            commandSinkOpen.set(false)
            if (isActiveTake(dictation.state.value)) {
                dictation.cancel()
            }
            commandInputOpen = false
            commandInput.value = null
            commandContext.value = null
            commandSourceHwnd.value = null
            commandNeedsSelection = false
            commandDictated.value = null
        }
        val closeFollowUp: () -> Unit = {
            commandSinkOpen.set(false)
            if (isActiveTake(dictation.state.value)) {
                dictation.cancel()
            }
            followUpActive = false
            commandDictated.value = null
        }
        // If sanitize rejects the input, the call returns at once and the follow-up and sink stay
        // open.
        val applyFollowUp: (String) -> Unit = followUp@{ raw ->
            val instruction = TransformFollowUp.sanitize(raw) ?: return@followUp
            commandSinkOpen.set(false)
            if (isActiveTake(dictation.state.value)) {
                dictation.cancel()
            }
            followUpActive = false
            commandDictated.value = null
            // Only the preview this follow-up was opened for may be refined.
            val p = transformPreview.value?.takeIf { it.gen == followUpGen }
            if (p != null) {
                val g = p.gen
                val call = TransformFollowUp.followUpCall(p, instruction)
                // The copy marked busy is only what the UI shows; p itself keeps its earlier
                // state, and that is what a failure restores.
                transformPreview.value = p.copy(busy = true)
                appScope.launch {
                    val refined = runCatching { slateRefiner.refine(call) }.getOrNull()
                    // The result is dropped if another transform replaced the preview while the
                    // refine call was running.
                    if (transformPreview.value?.gen == g) {
                        transformPreview.value = if (refined != null) p.copy(text = refined) else p
                        if (refined == null) trayController.consume()
                    }
                }
            }
        }
        // Returns null when no source window was captured for the current command.
        val rereadSourceSelection: suspend () -> String? = {
            commandSourceHwnd.value?.let { hwnd -> textReader.reader.readSelection(hwnd) }
        }
        var hotkeysStarted by remember { mutableStateOf(false) }
        var firstMode by remember { mutableStateOf(true) }
        var showDashboard by remember { mutableStateOf(false) }
        var dashboardSection by remember { mutableStateOf(Section.OVERVIEW) }
        val openDashboard = remember {
            { section: Section ->
                dashboardSection = section
                showDashboard = true
            }
        }
        var showOnboarding by remember { mutableStateOf(false) }
        var showNamePrompt by remember { mutableStateOf(false) }
        val updateReady by updateController.updateReady.collectAsState()
        var showUpdateDialog by remember { mutableStateOf(false) }
        LaunchedEffect(updateReady) {
            if (updateReady != null) showUpdateDialog = true
        }
        // A release that is withdrawn also hides its dialog, even if it was never dismissed.
        LaunchedEffect(showUpdateDialog, updateReady) {
            if (updateReady == null) showUpdateDialog = false
        }
        val accountProfile by accountStore.profile.collectAsState()
        val refreshAll: () -> Unit = {
            dictionarySync.pushSoon()
            slateSync.pushSoon()
            historySync.reconcileSoon()
            clipSync.reconcileSoon()
            refreshStats()
            billingStore.refresh()
            referralStore.refresh()
            accountStore.refresh()
            insightsStore.refresh()
            transformStore.refresh()
            pullDictationLanguage()
            durableRetryRunner.wake()
        }
        val signOut: () -> Unit = {
            appScope.launch(Dispatchers.IO) {
                if (isActiveTake(dictation.state.value)) dictation.cancel()
                durableRetryRunner.stop()
                // The owner is unbound and the fence closed before the purge, so no new delivery
                // can commit for that owner while its data is being removed.
                val owner = durableOwnerRef.getAndSet(null)
                durableDeliveryFence.rebind(null)
                if (owner != null) {
                    // The purge is bounded by the timeout, after which the stored owner and
                    // session are cleared regardless.
                    withTimeoutOrNull(DURABILITY_PURGE_TIMEOUT_MS) { durableCoordinator.purgeOwner(owner) }
                }
                durableOwnerStore.clear()
                backend.session.signOut()
                trayController.consume()
            }
        }
        // Starts true on autostart, so a login launch never pops the dashboard. Otherwise it opens
        // once per process, after onboarding and the name prompt are done.
        var didAutoOpenDashboard by remember { mutableStateOf(autostart) }
        LaunchedEffect(session, showNamePrompt) {
            if (session != null && !showNamePrompt && !didAutoOpenDashboard && onboarding.complete.value) {
                didAutoOpenDashboard = true
                openDashboard(Section.OVERVIEW)
            }
        }
        LaunchedEffect(session?.userId) {
            val userId = session?.userId
            val owner = userId?.let { durableOwnerStore.bind(it) }
            // Every account change rebinds the durable owner and the fence first, before any
            // refresh below can run under the previous owner.
            durableOwnerRef.set(owner)
            durableDeliveryFence.rebind(owner)
            // Signing out wipes per-account state: in-flight edits, command and follow-up windows,
            // local audio, stats, insights, versions and the clip cache.
            if (userId == null) {
                languagePushJob?.cancel()
                languagePushJob = null
                if (isActiveTake(dictation.state.value)) dictation.cancel()
                editObserver.stop()
                reinforcement.clear()
                trayLearnedChip.value = null
                transformPreview.value = null
                commandSinkOpen.set(false)
                commandDictated.value = null
                commandInput.value = null
                commandContext.value = null
                commandSourceHwnd.value = null
                commandInputOpen = false
                commandNeedsSelection = false
                followUpActive = false
                showOnboarding = false
                sonioxConstraintCache.clear()
                slateVersions.clearAll()
                audioStore.clearAll()
                statsStore.clear()
                autoTitler.cancelAll()
                insightsStore.clear()
                dictionaryEdits.clearAccount()
                durableCoordinator.closeOwnerViews()
                runCatching { clipCacheDir.toFile().deleteRecursively() }
                return@LaunchedEffect
            }
            // Hotkeys are registered on the first sign-in only, and later sign-ins reuse the
            // registration.
            if (!hotkeysStarted) {
                controller.start()
                hotkeysStarted = true
            }
            showOnboarding = !onboarding.complete.value
            dictionarySync.pushSoon()
            slateSync.reconcileSoon()
            historySync.reconcileSoon()
            clipSync.reconcileSoon()
            refreshStats()
            billingStore.refresh()
            referralStore.refresh()
            accountStore.refresh()
            transformStore.refresh()
            pullDictationLanguage()
            refreshSonioxConstraintHint()
            durableRetryRunner.wake()
        }
        LaunchedEffect(accountProfile, showOnboarding) {
            // Asks for a name only when signed in, not onboarding, and the profile has no display
            // name.
            showNamePrompt = session != null && !showOnboarding && accountStore.profile.value?.displayName.isNullOrBlank()
        }
        LaunchedEffect(state) {
            Log.i("dictation", "state ${state::class.simpleName}")
        }
        LaunchedEffect(session != null) {
            Log.i("auth", if (session != null) "signed in" else "signed out")
        }
        LaunchedEffect(Unit) {
            shortcuts.setOnChanged { current -> controller.rebind(current.toggle, current.cycleMode, current.slate) }
        }
        LaunchedEffect(Unit) {
            trayController.install()
        }
        LaunchedEffect(state, mode, session) {
            trayController.update(state, mode, session != null)
        }
        LaunchedEffect(mode) {
            // The initial mode is not announced; only later changes are.
            if (firstMode) firstMode = false else trayController.showModeChanged(mode)
        }
        var limitDialog by remember { mutableStateOf<LimitDialogState?>(null) }
        val billingSnapshot by billingStore.state.collectAsState()
        // Each return to idle refreshes billing, except while a limit dialog is showing.
        LaunchedEffect(state) {
            if (state == DictationState.Idle && limitDialog == null) billingStore.refresh()
        }
        val gateRequest by dictateGate.collectAsState()
        LaunchedEffect(gateRequest) {
            gateRequest?.let { request ->
                limitDialog = request
                // Resetting to null lets an identical request fire again later, since a StateFlow
                // does not emit a value equal to its current one.
                dictateGate.value = null
            }
        }
        // The near-cap dialog appears at most once for as long as this composition lives.
        var nearCapShown by remember { mutableStateOf(false) }
        LaunchedEffect(billingSnapshot) {
            val b = billingSnapshot ?: return@LaunchedEffect
            if (!nearCapShown && QuotaCopy.isNearCap(b.isPro, b.wordsThisWeek, b.weeklyLimit)) {
                nearCapShown = true
                limitDialog = LimitDialogState(b.currentPeriodEnd ?: "", true, b.weeklyLimit)
            }
        }
        // Producers stop first, and appScope is cancelled only after the durability coordinator
        // has closed, so nothing is left writing to it when the app exits.
        val quit: () -> Unit = {
            controller.stop()
            durableRetryRunner.stop()
            dictionarySync.stop()
            slateSync.stop()
            historySync.stop()
            clipSync.stop()
            dictation.preserveForShutdown()
            editObserver.stop()
            editObserverScope.cancel()
            textReader.shutdown()
            trayController.remove()
            durableCoordinator.close()
            appScope.cancel()
            exitApplication()
        }
        LaunchedEffect(Unit) {
            val seconds = benchmarkRecordSeconds ?: return@LaunchedEffect
            // The benchmark waits for a session, records for the given time, waits for processing
            // to reach idle, then quits. For example, 2.5 s records for 2500 ms.
            backend.session.session.first { it != null }
            dictation.toggle()
            delay((seconds * 1000).toLong())
            dictation.toggle()
            dictation.state.first { it == DictationState.Idle }
            quit()
        }
        val trayItems = trayPopupItems(
            session != null,
            hudEnabled,
            showCommandBar,
            updateReady != null,
            {
                updateController.applyNow()
                trayController.consume()
            },
            {
                openDashboard(Section.OVERVIEW)
                trayController.consume()
            },
            {
                openDashboard(Section.SLATE)
                trayController.consume()
            },
            {
                openDashboard(Section.DICTIONARY)
                trayController.consume()
            },
            {
                openDashboard(Section.SETTINGS)
                trayController.consume()
            },
            {
                openDashboard(Section.SETTINGS)
                trayController.consume()
            },
            {
                settings.setHudEnabled(!hudEnabled)
                trayController.consume()
            },
            {
                settings.setShowCommandBar(!showCommandBar)
                trayController.consume()
            },
            {
                signOut()
                trayController.consume()
            },
            quit,
        )
        // The popup height is recomputed after every composition, so it always matches the item
        // list the popup shows.
        SideEffect {
            trayController.setPopupHeight(trayPopupHeight(trayItems))
        }
        popupRequest?.let { req ->
            TrayPopupWindow(req.x, req.y, trayItems, { trayController.consume() })
        }
        CompositionLocalProvider(LocalAppearanceDark provides dark) {
            // While signed out, only the sign-in window is composed. The HUD, command bar,
            // previews and dashboard all need a session.
            if (session == null) {
                SignInWindow(backend = backend, onQuit = quit)
            } else {
                if (hudEnabled) {
                    DictationHud(
                        state = state,
                        audio = jsAudio,
                        learnedChip = trayLearnedChip,
                        onCancel = { dictation.cancel() },
                    )
                }
                if (showCommandBar) {
                    CommandBar(
                        transforms = customTransforms,
                        busyLabel = commandBarBusy,
                        billing = billingSnapshot,
                        onTransform = runTransform,
                        onCommand = onCommand,
                        onAddToDictionary = addSelectionToDictionary,
                    )
                }
                // Opening a follow-up records the current preview's generation. With no preview it
                // records 0, which no real preview has, because previewGen's first value is 1.
                TransformPreviewWindow(
                    preview = transformPreview,
                    commandDictated = commandDictated,
                    commandSinkOpen = commandSinkOpen,
                    followUpActive = followUpActive,
                    onFollowUpOpen = {
                        followUpGen = transformPreview.value?.gen ?: 0
                        followUpActive = true
                        commandSinkOpen.set(true)
                    },
                    onFollowUp = applyFollowUp,
                    onFollowUpClose = closeFollowUp,
                    inserter = inserter,
                    selectionReader = selectionReader,
                    trayController = trayController,
                    runTransformOn = runTransformOn,
                    scope = appScope,
                )
                if (commandInputOpen) {
                    CommandInputWindow(
                        input = commandInput,
                        context = commandContext,
                        needsSelection = commandNeedsSelection,
                        dictated = commandDictated,
                        rereadSourceSelection = rereadSourceSelection,
                        onRun = runTransformOn,
                        onClose = closeCommandInput,
                    )
                }
                if (slateOpen) {
                    SlateWindow(
                        store = slateStore,
                        refiner = slateRefiner,
                        sync = slateSync,
                        titler = autoTitler,
                        versions = slateVersions,
                        orchestrator = dictation,
                        onDictate = tryDictate,
                        onClose = { slateRequested.value = false },
                    )
                }
                if (showDashboard) {
                    DashboardWindow(
                        section = dashboardSection,
                        onSectionChange = { dashboardSection = it },
                        onClose = { showDashboard = false },
                        history = history,
                        historySync = historySync,
                        reprocessor = reprocessor,
                        clipAudio = clipAudio,
                        clipStore = clipStore,
                        clipSync = clipSync,
                        dictionaryStore = dictionaryStore,
                        dictionaryEdits = dictionaryEdits,
                        dictionarySync = dictionarySync,
                        reinforcement = reinforcement,
                        settings = settings,
                        micDevice = micDevice,
                        shortcuts = shortcuts,
                        billingStore = billingStore,
                        referralStore = referralStore,
                        statsStore = statsStore,
                        insightsStore = insightsStore,
                        transformStore = transformStore,
                        accountStore = accountStore,
                        updateController = updateController,
                        wavStore = audioStore,
                        durableRetryRunner = durableRetryRunner,
                        onRefresh = refreshAll,
                        onSignOut = signOut,
                        onQuit = quit,
                    )
                }
                if (showOnboarding) {
                    OnboardingWindow(onboarding = onboarding, onDictate = tryDictate, onDone = { showOnboarding = false })
                }
                if (showNamePrompt) {
                    NamePromptWindow(accountStore = accountStore, onDone = { showNamePrompt = false })
                }
                val release = updateReady
                if (showUpdateDialog && release != null) {
                    UpdateDialog(
                        release = release,
                        onInstall = { updateController.applyNow() },
                        onDismiss = { showUpdateDialog = false },
                    )
                }
                limitDialog?.let { dialog ->
                    LimitDialog(state = dialog, onDismiss = { limitDialog = null })
                }
            }
        }
    }
}
