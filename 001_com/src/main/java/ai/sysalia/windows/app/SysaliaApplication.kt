package ai.sysalia.windows.app

import ai.sysalia.windows.BuildInfo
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
import ai.sysalia.windows.data.EngageEducationPrefsStore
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
import ai.sysalia.windows.dictation.WindowsLivePreview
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
import ai.sysalia.windows.sync.ClipBlobStorage
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.sync.ClipSync
import ai.sysalia.windows.sync.DictionaryEdits
import ai.sysalia.windows.sync.DictionaryStore
import ai.sysalia.windows.sync.DictionarySync
import ai.sysalia.windows.sync.HistorySync
import ai.sysalia.windows.sync.SlateStore
import ai.sysalia.windows.sync.SlateSync
import ai.sysalia.windows.sync.SlateVersions
import ai.sysalia.windows.ui.CommandBar
import ai.sysalia.windows.ui.CommandBarPolicy
import ai.sysalia.windows.ui.CommandInputWindow
import ai.sysalia.windows.ui.DashboardWindow
import ai.sysalia.windows.ui.DictationHud
import ai.sysalia.windows.ui.LearnedChip
import ai.sysalia.windows.ui.LivePreviewPanel
import ai.sysalia.windows.ui.LivePreviewSurface
import ai.sysalia.windows.ui.LimitDialog
import ai.sysalia.windows.ui.LocalAppearanceDark
import ai.sysalia.windows.ui.NamePromptWindow
import ai.sysalia.windows.ui.OnboardingWindow
import ai.sysalia.windows.ui.Section
import ai.sysalia.windows.ui.SignInWindow
import ai.sysalia.windows.ui.SlateWindow
import ai.sysalia.windows.ui.TransformFollowUp
import ai.sysalia.windows.ui.TransformPreview
import ai.sysalia.windows.ui.TransformPreviewWindow
import ai.sysalia.windows.ui.TrayPopupWindow
import ai.sysalia.windows.ui.UpdateDialog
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
import com.telrivio.core.AddressWinLedgerStore
import com.telrivio.core.BackendProvider
import com.telrivio.core.BiasLog
import com.telrivio.core.DestinationContext
import com.telrivio.core.DictationLanguages
import com.telrivio.core.DictationResult
import com.telrivio.core.DurableClipState
import com.telrivio.core.DurableDiagnosticsLog
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.DurableTakePurpose
import com.telrivio.core.FormattingMode
import com.telrivio.core.LatencyLog
import com.telrivio.core.SlateCommand
import com.telrivio.core.SlateNoteRecord
import com.telrivio.core.SonioxContextSuppressionStore
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.SyncLog
import com.telrivio.core.WavEncoder
import com.telrivio.core.WeakConnectivityBuildAdapter
import java.awt.Color
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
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

fun runApp(autostart: Boolean = false, weakConnectivityBuildAdapter: WeakConnectivityBuildAdapter, benchmarkRecordSeconds: Double? = null) {
    // Only one process runs per app-data directory. A launch that loses the race exits at once,
    // and shows the already-running notice only when a person started it, never on autostart.
    if (!SingleInstance.tryAcquire(AppConfig.appDataDir())) {
        if (!autostart) { runAlreadyRunningNotice() }
        return
    }
    if (autostart) { ProcessPriority.raiseForStartup() }
    BiasLog.sink = { line -> Log.i("bias", line) }
    SyncLog.sink = { line -> Log.i("sync", line) }
    LatencyLog.sink = { line -> Log.i("latency", line) }
    DurableDiagnosticsLog.sink = { line -> Log.i("durability", line) }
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
    val durableClipArtifactDisposer: (String) -> Boolean = { clipId ->
        runCatching { Files.deleteIfExists(clipCacheDir.resolve(clipId)) }.isSuccess
    }
    val statsStore = StatsStore(AppConfig.statsFile())
    val backend = Backend.create(config, FileSessionStore(AppConfig.sessionFile()))
    val billingStore = BillingStore(config, backend.session, backend.httpClient, appScope)
    val referralStore = ReferralStore(config, backend.session, backend.httpClient, appScope)
    val insightsStore = InsightsStore(config, backend.session, backend.httpClient, appScope)
    val historySync = HistorySync(config, backend.session, backend.httpClient, history, prefs, appScope)
    history.onMutate = { historySync.pushSoon() }
    history.onDelete = { id -> historySync.commitDelete(id) }
    val ffmpegLocator = { FfmpegLocator.resolve() }
    val clipStorage = ClipStorage(config, backend.session, backend.httpClient)
    val durableClipArchiveFence = DurableClipArchiveFence()
    val clipSync = ClipSync(config, backend.session, backend.httpClient, clipStore, prefs, appScope)
    clipStore.onMutate = { clipSync.pushSoon() }
    // Plays a past entry's audio for whichever user is signed in at play start.
    val clipAudio = ClipAudioResolver(clipStore, clipStorage, clipCacheDir, ffmpegLocator) {
        backend.session.session.value?.userId
    }
    // The user id is read before the request starts, and it is a no-op while signed out.
    val refreshStats: () -> Unit = {
        val forUid = backend.session.session.value?.userId
        if (forUid != null) {
            appScope.launch { refreshStatsAction(config, backend, forUid, statsStore) }
        }
    }
    // Unsupported ids are dropped, and duplicates collapse to their first position, so ["a", "b",
    // "a"] with both supported becomes ["a", "b"].
    val sanitizeLanguageIds: (List<String>) -> List<String> = { ids ->
        ids.filter { DictationLanguages.isSupported(it) }.distinct()
    }
    var languagePushJob: Job? = null
    settings.onDictationLanguagesChanged = { ids ->
        val forUid = backend.session.session.value?.userId
        if (forUid != null) {
            // A newer language change cancels a push still in flight, so the last list chosen is
            // the one that reaches the server. Changes made while signed out are not pushed.
            languagePushJob?.cancel()
            languagePushJob = appScope.launch { pushLanguagesForUser(backend, forUid, config, ids) }
        }
    }
    val pullDictationLanguage: () -> Unit = {
        val forUid = backend.session.session.value?.userId
        if (forUid != null) {
            appScope.launch { LanguagePullTask(config, backend, sanitizeLanguageIds, forUid, settings).run() }
        }
    }
    val shortcuts = ShortcutSettings(prefs)
    val dictionaryStore = DictionaryStore(AppConfig.dictionaryFile())
    val durableRecipeCache = WindowsDurableRecipeCache(dictionaryStore.dictionary)
    // The recipe cache is built from the dictionary and must be invalidated on every dictionary
    // change, or it would serve recipes for stale entries.
    dictionaryStore.onChanged = { durableRecipeCache.refresh(it) }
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
        releaseHistoryProtection = { takeId, _ -> history.releaseDurabilityProtection(takeId) },
        deleteCompletedClipArtifact = { clipId, owner -> deleteDurableClip(durableClipArtifactDisposer, clipId, owner) },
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
        appScope.launch(Dispatchers.IO) { refreshSonioxHint(durabilityForOwner, owner, sonioxConstraintCache) }
    }
    // Dictionary terms that landed badly as Soniox context are held back from the next streams;
    // an added or edited entry lifts its suppression.
    val sonioxContextSuppression = SonioxContextSuppressionStore(AppConfig.sonioxContextSuppressionFile().toFile())
    val dictionaryEdits = DictionaryEdits(dictionaryStore, prefs, sonioxContextSuppression = sonioxContextSuppression)
    val slateStore = SlateStore(AppConfig.slateFile())
    val slateSync = SlateSync(config, backend.session, backend.httpClient, slateStore, prefs, appScope)
    slateStore.onOrgMutate = { slateSync.pushOrgSoon() }
    slateStore.onCollectionDelete = { id -> slateSync.commitCollectionDelete(id) }
    // The trailing callback fans out to reconcile history, clips and slate, and to refresh stats
    // and the routing hint.
    val dictionarySync = DictionarySync(
        config, backend.session, backend.httpClient, dictionaryStore, prefs, appScope, dictionaryEdits,
        onRealtimeChange = {
            historySync.reconcileSoon()
            clipSync.reconcileSoon()
            slateSync.reconcileSoon()
            refreshStats()
            refreshSonioxConstraintHint()
        },
        sonioxContextSuppression = sonioxContextSuppression,
    )

    val trayLearnedChip = MutableStateFlow<LearnedChip?>(null)
    val transformPreview = MutableStateFlow<TransformPreview?>(null)
    val previewGen = AtomicInteger(0)
    val commandDictated = MutableStateFlow<String?>(null)
    val commandSinkOpen = AtomicBoolean(false)
    // Learning settings and sign-in are passed as lambdas, so each call sees their current values
    // rather than the values at startup.
    val reinforcement = DeferredReinforcement(
        dictionaryEdits,
        { settings.learnFromEdits.value },
        authenticatedDurableOwner,
        { dictionarySync.pushSoon() },
        appScope,
        sonioxContextSuppression = sonioxContextSuppression,
        addressWinLedger = AddressWinLedgerStore(AppConfig.addressWinLedgerFile().toFile()),
        aiTermProposer = { settings.aiTermProposer.value },
        proposeTermsForOwner = { owner, before, after, candidates ->
            durabilityForOwner(owner).proposeTermsAnswer(before, after, candidates)
        },
        onCreated = { moment -> showLearnedChip(trayLearnedChip, moment.terms) },
    )
    val textReader = UiaTextReader()
    val destinationReader = WindowsDestinationReader(textReader.reader)
    // The edit observer has its own IO scope so quit can cancel it separately from appScope.
    val editObserverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val editObserver = WindowsEditObserver(
        textReader.reader,
        editObserverScope,
        { inserted -> reinforcementWindowAttached(reinforcement, inserted) },
        { inserted, baseline, finalValue -> reinforcementWindowEnded(reinforcement, inserted, baseline, finalValue) },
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
        { id -> slateNote(slateStore, id) },
        { text -> slateTitler.title(text) },
        { id, title -> setSlateTitle(slateStore, slateSync, id, title) },
    )
    val jsAudio = JavaSoundAudioCapture(deviceKey = { micDevice.currentKey() })
    val inserter = WindowsTextInserter()
    val selectionReader = SelectionReader()
    val trayController = TrayController()
    val transformStore = TransformStore(config, backend.session, backend.httpClient, appScope) { message ->
        notifyApp(trayController, message)
    }
    // The orchestrator needs a wake hook before the retry runner exists, so this starts as a
    // no-op. Wakes requested before the runner is wired in below do nothing.
    val durableRetryWake = AtomicReference<() -> Unit>({})

    // Live text while a field take records: follows the Live preview setting, and shows through
    // the live-text panel beside the HUD once that panel's surface is ready.
    val livePreview = WindowsLivePreview(
        currentOwner = authenticatedDurableOwner,
        isEnabled = { settings.livePreview.value },
        enabled = settings.livePreview,
        log = { line -> Log.i("preview", line) },
        canDisplay = { LivePreviewSurface.isReady && !LivePreviewSurface.failed.value },
        onRevoked = { generation -> LivePreviewSurface.hideNative(generation) },
    )

    val dictation = DictationOrchestrator(
        jsAudio,
        backend.provider,
        backend.provider,
        inserter,
        appScope,
        { dictionaryStore.snapshot() },
        { sonioxContextSuppression.snapshot() },
        { settings.formattingMode },
        { DictationLanguages.resolve(settings.dictationLanguageIds.value) },
        {
            if (settings.contextAwareFormatting.value) runCatching { destinationReader.read() }.getOrNull() else null
        },
        { result: DictationResult, preTransformCleaned: String, takeId: String ->
            armReinforcement(billingStore, refreshStats, reinforcement, result, preTransformCleaned, takeId)
        },
        onInsertFailed = { result: DictationResult ->
            captureFallbackToSlate(backend, slateStore, slateVersions, autoTitler, slateSync, trayController, result)
        },
        onSlateResult = { result: DictationResult, targetNoteId: String? ->
            applyDictationToSlate(backend, slateStore, slateSync, slateVersions, autoTitler, result, targetNoteId)
        },
        onCommandResult = { spoken: String -> forwardCommandDictation(commandSinkOpen, commandDictated, spoken) },
        onInserted = { inserted: String ->
            beginEditObservation(backend, settings, editObserver, reinforcement, authenticatedDurableOwner(), inserted)
        },
        prewarm = {
            backend.provider.prewarmConnection(appScope)
            backend.provider.prewarmAuth(appScope)
        },
        durability = durableCoordinator,
        ownerProvider = authenticatedDurableOwner,
        providersForOwner = { owner: DurableTakeOwner -> providerPairForOwner(durabilityForOwner, owner) },
        onAudioForOwner = { owner: DurableTakeOwner, result: DictationResult, wav: ByteArray, takeId: String?, _: String? ->
            recordTake(
                durableOwnerRef, backend, history, settings, appScope, audioStore, config, authenticatedDurableOwner,
                clipStore, ffmpegLocator, durableCoordinator, clipSync, clipCacheDir, durableClipArchiveFence,
                owner, result, wav, takeId,
            )
        },
        applyAutoTransformForOwner = autoApply@{ takeOwner: DurableTakeOwner, text: String, _: DestinationContext? ->
            if (durableOwnerRef.get() != takeOwner) return@autoApply text
            val action = AutoApplyTransform.resolve(
                settings.autoApplyTransform.value,
                backend.session.isSignedIn,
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
        onSonioxHintStale = refreshSonioxConstraintHint,
        sonioxAppBuild = BuildInfo.BUILD,
        sonioxChannelFactory = { WindowsOkHttpSonioxChannel(backend.httpClient) },
        onDurableRecoveryNeeded = { durableRetryWake.get().invoke() },
        engageEducation = EngageEducationPrefsStore(prefs),
        livePreview = livePreview,
        // The panel sits beside the HUD pill, so it needs the HUD and a surface that verified.
        livePreviewEligible = {
            settings.livePreview.value && settings.hudEnabled.value && !LivePreviewSurface.failed.value
        },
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
        { owner -> clipStorageForOwner(config, authenticatedDurableOwner, backend, owner) },
        { clipId, owner -> deleteDurableClip(durableClipArtifactDisposer, clipId, owner) },
        archive@{ takeId, owner, wav ->
            if (durableOwnerRef.get() != owner) return@archive
            // Archiving is skipped when the owner is no longer bound or signed in, when there is
            // no manifest, or when no clip was requested or it is already complete. A permanent
            // error is retried only for the legacy readback failure.
            if (backend.session.session.value?.userId != owner.userId) return@archive
            val manifest = durableCoordinator.outbox.read(takeId) ?: return@archive
            val clipState = manifest.clip.state
            if (clipState in setOf(DurableClipState.NOT_REQUESTED, DurableClipState.COMPLETE)) return@archive
            if (clipState == DurableClipState.PERMANENT_ERROR && !manifest.clip.isLegacyExactReadbackFailure()) return@archive
            // An existing WAV on disk is reused. Otherwise the delivered bytes are saved first,
            // and a failed save abandons this attempt.
            val wavPath = if (audioStore.exists(takeId)) {
                audioStore.path(takeId)
            } else {
                runCatching { audioStore.save(takeId, wav) }.getOrNull() ?: return@archive
            }
            // The take's stable id routes the archive through its outbox manifest inside the fence.
            archiveOwnedTake(
                durableOwnerRef, owner, backend, owner.userId, config, authenticatedDurableOwner, clipStore, history,
                ffmpegLocator, takeId, durableCoordinator, takeId, clipSync, clipCacheDir, durableClipArchiveFence, wavPath,
            )
        },
        backendForOwner = durabilityForOwner,
        enhancerForOwner = durabilityForOwner,
        clipTombstoneForOwner = { owner, clipId, fallbackPath ->
            SupabaseSync(
                config,
                WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
                backend.httpClient,
            ).tombstoneClipAndResolveStoragePath(clipId, fallbackPath)
        },
        liveServerClipPathForOwner = { owner, clipId ->
            SupabaseSync(
                config,
                WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
                backend.httpClient,
            ).liveClipStoragePath(clipId)
        },
        tryBeginClipCleanup = { clipId, owner -> tryBeginClipCleanup(durableClipArchiveFence, clipId, owner) },
        finishClipCleanup = { clipId, owner -> finishClipCleanup(durableClipArchiveFence, clipId, owner) },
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
        { id, result -> updateReprocessed(history, id, result) },
        appScope,
    )
    val slateRequested = MutableStateFlow(false)
    // Holds a limit-dialog request raised outside composition. The UI copies it into limitDialog
    // and resets this to null.
    val dictateGate = MutableStateFlow<LimitDialogState?>(null)
    // A start past the weekly limit opens the limit dialog instead of recording. A take for a
    // Slate note goes to that note; while a command or follow-up window listens, the take is
    // its spoken instruction.
    val tryDictateInto: (String?) -> Unit = { slateNoteId ->
        val b = billingStore.state.value
        if (b != null && QuotaCopy.shouldBlockStart(b.isPro, b.wordsThisWeek, b.weeklyLimit, dictation.isRecording())) {
            // No billing snapshot yet means a start is never blocked. A missing period end is
            // shown as an empty string, and billing is refreshed so the dialog can catch up.
            dictateGate.value = LimitDialogState(b.currentPeriodEnd ?: "", false, b.weeklyLimit)
            billingStore.refresh()
        } else if (slateNoteId != null) {
            dictation.toggleSlate(slateNoteId)
        } else if (commandSinkOpen.get()) {
            dictation.toggleCommand()
        } else {
            dictation.toggle()
        }
    }
    val tryDictate: () -> Unit = { tryDictateInto(null) }
    val hotkeys = WindowsHotkeys()
    // Hotkeys still fire while signed out, but each action does nothing until there is a session.
    val controller = AppController(
        hotkeys,
        { if (backend.session.isSignedIn) tryDictate() },
        { if (backend.session.isSignedIn) settings.cycleMode() },
        { if (backend.session.isSignedIn) slateRequested.value = true },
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
                    notifyApp(trayController, action.failureLabel)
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
                    val sel = runCatching { selectionReader.readSelection() }.getOrNull()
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
                // The tray popup is consumed either way.
                addSelectionToDictionary(selectionReader, trayController, dictionaryEdits, dictionarySync)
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
                val selection = runCatching { selectionReader.readSelection() }.getOrNull()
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
                // The result is dropped if another transform replaced the preview while the refine
                // call was running.
                appScope.launch { reviseFollowUp(transformPreview, g, trayController, slateRefiner, call, p) }
            }
        }
        // Returns null when no source window was captured for the current command.
        val rereadSourceSelection: suspend () -> String? = {
            ai.sysalia.windows.app.rereadSourceSelection(commandSourceHwnd, textReader)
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
                ai.sysalia.windows.app.signOut(
                    dictation, durableRetryRunner, durableOwnerRef, durableCoordinator, trayController, backend,
                    durableDeliveryFence, durableOwnerStore,
                )
                trayController.consume()
            }
        }
        // Starts true on autostart, so a login launch never pops the dashboard. Otherwise it opens
        // once per process, after onboarding and the name prompt are done.
        var didAutoOpenDashboard by remember { mutableStateOf(autostart) }
        LaunchedEffect(session, showNamePrompt) {
            if (session != null && !showNamePrompt && !didAutoOpenDashboard && onboarding.isComplete()) {
                didAutoOpenDashboard = true
                openDashboard(Section.OVERVIEW)
            }
        }
        LaunchedEffect(session?.userId) {
            val userId = session?.userId
            val owner = userId?.let { durableOwnerStore.bind(it) }
            // Every account change rebinds the durable owner and the fence first, before any
            // refresh below can run under the previous owner.
            val previousOwner = durableOwnerRef.getAndSet(owner)
            if (owner != null) durableDeliveryFence.bindOwner(owner) else previousOwner?.let { durableDeliveryFence.clearOwner(it) }
            // Signing out wipes per-account state: in-flight edits, command and follow-up windows,
            // local audio, stats, insights, versions and the clip cache.
            if (userId == null) {
                languagePushJob?.cancel()
                languagePushJob = null
                if (isActiveTake(dictation.state.value)) dictation.cancel()
                editObserver.stop()
                reinforcement.cancel()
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
                sonioxConstraintCache.wipe()
                slateVersions.wipe()
                audioStore.wipeAll()
                statsStore.clear()
                autoTitler.cancelAll()
                insightsStore.clear()
                dictionaryEdits.wipe()
                durableRetryRunner.stop()
                historySync.wipe()
                clipSync.wipe()
                slateSync.wipe()
                dictionarySync.wipe()
                slateStore.wipe()
                billingStore.clear()
                referralStore.clear()
                accountStore.clear()
                transformStore.clear()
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
            showOnboarding = !onboarding.isComplete()
            // The syncs, the account store and the retry runner are bound to the signed-in user.
            dictionaryEdits.start(userId)
            dictionarySync.start(userId)
            slateSync.start(userId)
            historySync.start(userId)
            clipSync.start(userId)
            accountStore.start(userId)
            owner?.let { refreshPendingDurable(durableCoordinator, it) }
            durableRetryRunner.start()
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
            // Asks for a name only when signed in, not onboarding, and the account store says the
            // profile has no display name and the prompt was not answered or skipped yet.
            showNamePrompt = session != null && !showOnboarding && accountStore.shouldPromptForName()
        }
        LaunchedEffect(state) {
            Log.i("dictation", "state ${state::class.simpleName}")
        }
        LaunchedEffect(session != null) {
            Log.i("auth", if (session != null) "signed in" else "signed out")
        }
        LaunchedEffect(Unit) {
            collectChordChanges(shortcuts, controller)
        }
        LaunchedEffect(Unit) {
            installTray(trayController)
        }
        LaunchedEffect(state, mode, session) {
            trayController.setTooltip(if (session != null) "Sysalia — ${dictationLabel(state)} · ${modeLabel(mode)}" else "Sysalia — signed out")
        }
        LaunchedEffect(mode) {
            // The initial mode is not announced; only later changes are.
            if (firstMode) firstMode = false else notifyTray(trayController, "Sysalia", "Mode: ${modeLabel(mode)}")
        }
        var limitDialog by remember { mutableStateOf<LimitDialogState?>(null) }
        val billingSnapshot by billingStore.state.collectAsState()
        // Each return to idle refreshes billing, except while a limit dialog is showing.
        LaunchedEffect(state) {
            if (state == DictationState.Idle && limitDialog == null) billingStore.refresh()
        }
        // A take the server refused at the weekly limit opens the limit dialog.
        LaunchedEffect(state) {
            val quota = state as? DictationState.QuotaReached ?: return@LaunchedEffect
            limitDialog = LimitDialogState(quota.resetsAt, false, billingSnapshot?.weeklyLimit ?: 0)
            billingStore.refresh()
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
            if (!nearCapShown && !b.isPro && QuotaCopy.nearCap(b.wordsThisWeek, b.weeklyLimit)) {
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
            // The benchmark waits for a session, records for the given time, waits for processing
            // to finish, then quits.
            runBenchmarkRecording(benchmarkRecordSeconds, backend, quit, dictation)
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
            trayController.popupHeight = trayPopupHeight(trayItems)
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
                    LivePreviewPanel(livePreview)
                }
                if (CommandBarPolicy.shouldShow(showCommandBar, onboarding.isComplete() && !showOnboarding, isActiveTake(state))) {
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
                        sourceHwnd = commandSourceHwnd.value,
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
                        onDictate = tryDictateInto,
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
                        pendingTakes = durableCoordinator.pending,
                        deleteHistory = { id ->
                            deleteHistoryAndArtifacts(
                                authenticatedDurableOwner(), id, history.isDurableTake(id), durableCoordinator, clipStore, historySync, config,
                                authenticatedDurableOwner, backend, durableClipArchiveFence, history, clipSync, audioStore, durableClipArtifactDisposer,
                            )
                        },
                        redeemReferral = { code -> SupabaseSync(config, backend.session, backend.httpClient).redeemReferral(code) },
                        deleteAccount = backend.session::deleteAccount,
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

/**
 * Done, Failed and the other states are not active takes.
 */
internal fun isActiveTake(state: DictationState): Boolean =
    state == DictationState.Recording || state == DictationState.Transcribing || state is DictationState.Cleaning

// Waits up to 10 seconds for a durability purge; failures and timeouts are logged and ignored.
internal suspend fun awaitDurabilityPurge(future: CompletableFuture<Unit>, label: String) {
    // Blocking get runs on the IO dispatcher so the calling coroutine's thread is not held for up
    // to 10 seconds.
    withContext(Dispatchers.IO) {
        try { future.get(10_000L, TimeUnit.MILLISECONDS) }
        catch (t: Throwable) { Log.w("durability", "$label failed or timed out; continuing account wipe: ${t.message}") }
    }
}

/**
 * True when no owner was closing, or when one was and its purge future exists. An owner that is
 * closing may be released only once its purge has been started.
 */
fun canReleaseDurableOwnerAfterSessionLoss(closingOwner: DurableTakeOwner?, purge: CompletableFuture<Unit>?): Boolean =
    closingOwner == null || purge != null

/**
 * Only the first character is uppercased, so "abc" becomes "Abc".
 */
internal fun modeLabel(mode: FormattingMode): String = mode.raw.replaceFirstChar { it.uppercase() }

/** Short status string for the current dictation state. */
internal fun dictationLabel(state: DictationState): String = when (state) {
    DictationState.Idle -> "ready"
    DictationState.Recording -> "listening…"
    DictationState.Transcribing -> "transcribing…"
    is DictationState.Cleaning -> "cleaning up…"
    is DictationState.Done -> "inserted"
    is DictationState.CapturedToSlate -> "saved to Slate"
    is DictationState.Failed -> "error: ${state.message}"
    is DictationState.QuotaReached -> QuotaCopy.upsell(state.resetsAt)
}

internal fun trayImage(): Image {
    // Load the tray icon from the resources. Falls back to a small drawn
    // dot if the resource is missing or unreadable so the tray is never blank.
    return runCatching {
        // A missing resource yields null, and ImageIO.read returns null for an unreadable format,
        // so both fall back to the drawn image.
        SysaliaApplicationClass::class.java.getResourceAsStream("/icon/sysalia.png")
            ?.use { ImageIO.read(it) }
    }.getOrNull() ?: fallbackTrayImage()
}

private fun fallbackTrayImage(): Image {
    val size = 32
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // Minimal monochrome mark: dark rounded square with a white dot.
    g.color = Color(0x11, 0x11, 0x11)
    g.fillRoundRect(0, 0, size, size, 10, 10)
    g.color = Color.WHITE
    // With size 32, the 10×10 dot spans 11..21, centred on the square.
    g.fillOval(size / 2 - 5, size / 2 - 5, 10, 10)
    g.dispose()
    return img
}

// Callbacks that connect dictation, slate, clip storage, history and tray notifications.

/** Show the learned-word chip for newly created entries, if there is one to show. */
private fun showLearnedChip(
    learnedChip: MutableStateFlow<LearnedChip?>,
    created: List<String>,
) {
    // A null chip leaves the current chip value unchanged instead of clearing it.
    LearnedChip.forCreated(created)?.let { learnedChip.value = it }
}

private fun reinforcementWindowAttached(
    reinforcement: DeferredReinforcement,
    inserted: String,
) {
    reinforcement.windowAttached(inserted)
}

private fun reinforcementWindowEnded(
    reinforcement: DeferredReinforcement,
    inserted: String,
    baseline: String?,
    finalValue: String?,
) {
    reinforcement.onWindowEnded(inserted, baseline, finalValue)
}

private fun slateNote(
    slateStore: SlateStore,
    id: String,
): SlateNoteRecord? = slateStore.note(id)

/** Rename a Slate note and sync only when the title actually changed. */
private fun setSlateTitle(
    slateStore: SlateStore,
    slateSync: SlateSync,
    id: String,
    title: String,
) {
    if (slateStore.setTitle(id, title)) slateSync.pushSoon()
}

private fun notifyApp(
    trayController: TrayController,
    msg: String,
) {
    trayController.notify("Sysalia", msg)
}

/** Refresh usage stats and arm deferred reinforcement from a finished dictation. */
private fun armReinforcement(
    billingStore: BillingStore,
    refreshStats: () -> Unit,
    reinforcement: DeferredReinforcement,
    result: DictationResult,
    preTransformCleaned: String,
    evidenceId: String,
) {
    billingStore.refresh()  // new transcription -> refresh usage
    refreshStats()
    reinforcement.arm(
        insertedText = result.cleanedText,
        rawTranscript = result.rawTranscript,
        evidenceId = evidenceId,
        // The vocabulary echo terms plus the canonical forms of recovered confusions.
        excludedTerms = (result.biasTrace?.echoTerms ?: emptyList()) +
            (result.biasTrace?.recoveredConfusions ?: emptyList()).map { it.canonical },
        // The Soniox context terms the take was streamed with, judged against what landed.
        contextTerms = result.biasTrace?.contextTerms ?: emptyList(),
        cleanedForMining = preTransformCleaned,
        recoveredPairs = result.biasTrace?.recoveredConfusions ?: emptyList(),
    )
}

/**
 * When typing the result into the target failed, save the cleaned text to the Slate as a new
 * captured note so the take is not lost; it is titled and synced like any new note.
 * No-op when signed out.
 */
private fun captureFallbackToSlate(
    backend: Backend.Wiring,
    slateStore: SlateStore,
    slateVersions: SlateVersions,
    autoTitler: AutoTitler,
    slateSync: SlateSync,
    trayController: TrayController,
    result: DictationResult,
) {
    // While signed out, the failed take is neither saved to the Slate nor reported in the tray.
    if (backend.session.isSignedIn) {
        val id = slateStore.create(result.cleanedText, origin = "captured")
        // Seed the version history with the captured revision.
        slateVersions.record(id, "Captured", result.cleanedText, result.rawTranscript)
        autoTitler.schedule(id)
        slateSync.pushSoon()
        trayController.notify("Sysalia", "Couldn't type that — saved to your Slate")
    }
}

/**
 * Route a finalized take to the Slate. A plain (non-command) take with a target note is first
 * inserted at the note's cursor; commands, a missing target or a failed insertion fall back to
 * applying the dictation to the target, recording a "Dictated" revision and scheduling a title
 * for the routed note. No-op when signed out. Returns whether a note took the text.
 */
private fun applyDictationToSlate(
    backend: Backend.Wiring,
    slateStore: SlateStore,
    slateSync: SlateSync,
    slateVersions: SlateVersions,
    autoTitler: AutoTitler,
    result: DictationResult,
    targetNoteId: String?,
): Boolean {
    if (backend.session.isSignedIn) {
        // Voice commands are never inserted at the cursor; they go through applyDictation.
        val isCommand = SlateCommand.parse(result.cleanedText) != null
        // Short-circuit order matters here. Commands and untargeted takes never reach
        // insertAtCursor. A null insertAtCursor, or one that returns false, falls through to
        // applyDictation.
        val inserted = !isCommand &&
            targetNoteId != null &&
            slateStore.insertAtCursor?.invoke(targetNoteId, result.cleanedText) == true
        if (inserted) {
            slateSync.pushSoon()
            return true
        } else {
            // A null routed id records no revision and schedules no title, but a push is still
            // requested.
            val routedId = slateStore.applyDictation(result.cleanedText, targetNoteId)
            if (routedId != null) {
                val note = slateStore.note(routedId)
                // The revision stores the note's text after the dictation was applied. The cleaned
                // text is used only when the note can no longer be read.
                slateVersions.record(routedId, "Dictated", note?.text ?: result.cleanedText, result.rawTranscript)
                autoTitler.schedule(routedId)
            }
            slateSync.pushSoon()
            // The take landed when a note took it.
            return routedId != null
        }
    }
    return false
}

/**
 * Forward command-window dictation to the open command surface. Text that arrives after the
 * surface was closed is dropped.
 */
private fun forwardCommandDictation(
    commandSinkOpen: AtomicBoolean,
    commandDictated: MutableStateFlow<String?>,
    text: String,
) {
    if (commandSinkOpen.get()) commandDictated.value = text
}

/**
 * Start observing the user's edits of the typed text when learning from edits is enabled. The
 * reinforcement is told of the observation first, under the current owner, so the window's end can
 * claim the armed paste.
 */
private fun beginEditObservation(
    backend: Backend.Wiring,
    settings: SettingsStore,
    editObserver: WindowsEditObserver,
    reinforcement: DeferredReinforcement,
    owner: DurableTakeOwner?,
    text: String,
) {
    // Both a signed-in session and the learn-from-edits setting are required, and an owner the
    // reinforcement lets observe. Otherwise no observation starts.
    if (backend.session.isSignedIn && settings.learnFromEdits.value &&
        owner != null && reinforcement.beginObservation(text, owner)
    ) editObserver.begin(text)
}

/** Use the owner's provider for both the ASR and the generation leg. */
private fun providerPairForOwner(
    providerForOwner: (DurableTakeOwner) -> BackendProvider,
    owner: DurableTakeOwner,
): Pair<BackendProvider, BackendProvider> {
    // The provider is looked up once, so both legs share the same instance.
    val provider = providerForOwner(owner)
    return provider to provider
}

/**
 * Save a finished take's audio and record it in history, but only while [takeOwner] is still the
 * durable owner and the signed-in user. Returns false when the owner changed or the durable
 * history write did not commit. A successfully saved clip is then archived in the background.
 */
private fun recordTake(
    durableOwner: AtomicReference<DurableTakeOwner?>,
    backend: Backend.Wiring,
    historyStore: HistoryStore,
    settings: SettingsStore,
    appScope: CoroutineScope,
    wavStore: WavStore,
    config: SupabaseConfig,
    authenticatedDurableOwner: () -> DurableTakeOwner?,
    clipStore: ClipStore,
    ffmpeg: () -> File?,
    durability: WindowsDurabilityCoordinator,
    clipSync: ClipSync,
    clipCacheDir: Path,
    durableClipArchiveFence: DurableClipArchiveFence,
    takeOwner: DurableTakeOwner,
    result: DictationResult,
    wav: ByteArray,
    stableTakeId: String?,
): Boolean {
    val takeUid = takeOwner.userId
    // Both checks must pass: the take's owner must still be the durable owner, and the current
    // session must belong to the same user. If the user signed out or switched accounts mid-take,
    // nothing is saved and the call returns false.
    if (durableOwner.get() == takeOwner && backend.session.session.value?.userId == takeUid) {
        // Reusing the stable take id keeps the saved WAV, the history row and the archived clip
        // under one id.
        val id = stableTakeId ?: WavStore.newId()
        // A failed WAV write is swallowed as null. The history row is still recorded, but no
        // archive is started for it.
        val wavPath = runCatching { wavStore.save(id, wav) }.getOrNull()
        // 44-byte WAV header, 16-bit samples at 16 kHz.
        val durationSec = WavEncoder.duration((wav.size - 44).coerceAtLeast(0) / 2, 16000)
        // Takes with a stable id go through the durable write, whose result decides success. Other
        // takes use the plain record, which is always treated as committed.
        val historyCommitted = if (stableTakeId != null) {
            historyStore.recordDurably(result, id, durationSec, settings.formattingMode)
        } else {
            historyStore.record(result, id, durationSec, settings.formattingMode)
            true
        }
        // This returns before archiving, so a clip is never archived for a take whose history row
        // did not commit.
        if (!historyCommitted) return false
        if (wavPath != null) {
            // Archiving runs in the app scope and is not awaited. A true result means the history
            // row committed, not that the clip was archived.
            appScope.launch {
                archiveOwnedTake(
                    durableOwner, takeOwner, backend, takeUid, config, authenticatedDurableOwner,
                    clipStore, historyStore, ffmpeg, stableTakeId, durability, id, clipSync,
                    clipCacheDir, durableClipArchiveFence, wavPath,
                )
            }
        }
        return true
    }
    return false
}

/** Clip storage whose tokens are bound to [owner]. */
private fun clipStorageForOwner(
    config: SupabaseConfig,
    authenticatedDurableOwner: () -> DurableTakeOwner?,
    backend: Backend.Wiring,
    owner: DurableTakeOwner,
): ClipBlobStorage = ClipStorage(
    config,
    WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
    backend.httpClient,
)

/**
 * Deletion is keyed by take id alone; the owner argument is not used.
 */
private fun deleteDurableClip(
    deleteDurableClipArtifact: (String) -> Boolean,
    takeId: String,
    @Suppress("UNUSED_PARAMETER") owner: DurableTakeOwner,
): Boolean = deleteDurableClipArtifact(takeId)

private fun tryBeginClipCleanup(
    durableClipArchiveFence: DurableClipArchiveFence,
    clipId: String,
    owner: DurableTakeOwner,
): Boolean = durableClipArchiveFence.tryBeginCleanup(clipId, owner)

private fun finishClipCleanup(
    durableClipArchiveFence: DurableClipArchiveFence,
    clipId: String,
    owner: DurableTakeOwner,
) {
    durableClipArchiveFence.finishCleanup(clipId, owner)
}

private fun notifyTray(
    trayController: TrayController,
    caption: String,
    text: String,
) {
    trayController.notify(caption, text)
}

private fun updateReprocessed(
    historyStore: HistoryStore,
    id: String,
    result: DictationResult,
): String? = historyStore.updateReprocessed(id, result)
