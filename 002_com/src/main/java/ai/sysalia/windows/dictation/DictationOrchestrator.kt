/*
 * Runs one dictation take at a time: recording, stopping, post-stop processing, then delivery to a
 * field, to Slate or to the command callback. A single lock guards all take state, and a
 * generation counter stamps every take. The public entry points take the lock and call startLocked
 * or stopAndProcessLocked. Those methods freeze the take's inputs, set up durability, Soniox
 * routing and capture, drain the audio and launch the pipeline on the supplied scope. Pipeline
 * events return through onEvent, which must win claimTerminal for its generation before it
 * delivers, commits audio and finalizes acknowledgements. Watchdog verdicts, device fallback and
 * engage telemetry feed the notice lanes.
 */
package ai.sysalia.windows.dictation

import ai.sysalia.windows.data.EngageEducationPrefsStore
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.platform.AudioCapture
import ai.sysalia.windows.platform.CanonicalCaptureSink
import ai.sysalia.windows.platform.CaptureTopology
import ai.sysalia.windows.platform.TextInserter
import ai.sysalia.windows.platform.WindowsEngageTakeTelemetry
import ai.sysalia.windows.soniox.WindowsSonioxRoutingCache
import ai.sysalia.windows.soniox.WindowsSonioxTakeCoordinator
import ai.sysalia.windows.ui.NoticeLane
import ai.sysalia.windows.util.Log
import com.telrivio.core.BackendProvider
import com.telrivio.core.CleanupHost
import com.telrivio.core.DestinationContext
import com.telrivio.core.DictationPipeline
import com.telrivio.core.DictationResult
import com.telrivio.core.DictionarySnapshot
import com.telrivio.core.DurableTakeMode
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.EngageEducation
import com.telrivio.core.EngageTakeRecord
import com.telrivio.core.EnhancementProvider
import com.telrivio.core.FormattingMode
import com.telrivio.core.LatencyBaseline
import com.telrivio.core.LatencyReportSlot
import com.telrivio.core.ListenWatchdog
import com.telrivio.core.ListenWatchdogEvent
import com.telrivio.core.LivePreviewController
import com.telrivio.core.PipelineEvent
import com.telrivio.core.PreviewCleanupResult
import com.telrivio.core.QuietMicPolicy
import com.telrivio.core.SonioxCompletion
import com.telrivio.core.SonioxCompletionRouter
import com.telrivio.core.SonioxContextSelector
import com.telrivio.core.SonioxContextSuppression
import com.telrivio.core.SonioxControlBackend
import com.telrivio.core.SonioxDurableWinner
import com.telrivio.core.SonioxFinalEvidence
import com.telrivio.core.SonioxFirstStreamContextMode
import com.telrivio.core.SonioxProviderErrorType
import com.telrivio.core.SonioxRouteDecision
import com.telrivio.core.SonioxRoutingGate
import com.telrivio.core.SonioxStreamChannel
import com.telrivio.core.SonioxTakeClass
import com.telrivio.core.TakeDestination
import com.telrivio.core.TakeObservability
import com.telrivio.core.TakeRoute
import com.telrivio.core.TakeTimingTrace
import com.telrivio.core.TranscriptionProvider
import com.telrivio.core.WavEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The desktop dictation lifecycle: idle -> recording -> processing -> idle. A field take
 * inserts into the captured target when possible; a failed insert keeps the result for Slate.
 *
 * Every take owns a generation. A late event from an older take cannot update the current
 * UI or insert text; one atomic claim permits only the current terminal.
 */
class DictationOrchestrator(
    private val audio: AudioCapture,
    internal val transcriber: TranscriptionProvider,
    private val enhancer: EnhancementProvider,
    private val inserter: TextInserter,
    private val scope: CoroutineScope,
    private val dictionary: () -> DictionarySnapshot,
    private val sonioxContextSuppression: () -> SonioxContextSuppression = { SonioxContextSuppression() },
    private val mode: () -> FormattingMode = { FormattingMode.POLISHED },
    private val languages: () -> Pair<List<String>, Boolean> = { (listOf("en") to false) },
    private val destinationContext: () -> DestinationContext? = { DictateWindowsDestinationTarget.captureContext() },
    private val onResult: (DictationResult, cleanTranscript: String, takeId: String) -> Unit = { _, _, _ -> },
    private val onAudio: (DictationResult, wav: ByteArray, takeId: String?) -> Unit = { _, _, _ -> },
    private val onInsertFailed: (DictationResult) -> Unit = {},
    private val onSlateResult: (DictationResult, noteId: String?) -> Boolean = { _, _ -> false },
    private val onCommandResult: (String) -> Unit = {},
    private val onInserted: (String) -> Unit = {},
    private val applyAutoTransform: suspend (String, DestinationContext?) -> String = { text, _ -> text },
    /** Fire-and-forget warm-up invoked at record start; failures are swallowed. */
    private val prewarm: () -> Unit = {},
    internal val durability: WindowsDurabilityCoordinator? = null,
    private val ownerProvider: (() -> DurableTakeOwner?)? = null,
    internal val providersForOwner: ((DurableTakeOwner) -> Pair<TranscriptionProvider, EnhancementProvider>?)? = null,
    private val onAudioForOwner: ((DurableTakeOwner, DictationResult, ByteArray, String?, String?) -> Boolean)? = null,
    private val applyAutoTransformForOwner: (
        suspend (DurableTakeOwner, String, DestinationContext?) -> String
    )? = null,
    private val sonioxRoutingCache: WindowsSonioxRoutingCache? = null,
    /** Called when the routing gate asks for a hint refresh. */
    private val onSonioxHintStale: (() -> Unit)? = null,
    private val sonioxAppBuild: Int = 0,
    /** Builds the Soniox stream channel; null keeps every take off Soniox. */
    private val sonioxChannelFactory: (() -> SonioxStreamChannel?)? = null,
    internal val onDurableRecoveryNeeded: () -> Unit = {},
    // Engage education: per-device surfacing of the multipoint tip after a slow engage.
    // A null store turns education off.
    private val engageEducation: EngageEducationPrefsStore? = null,
    private val engageLog: (String) -> Unit = { line -> Log.i("audio", line) },
    private val engageNowMillis: () -> Long = { System.currentTimeMillis() },
    private val engageNoticeSurfaceAvailable: () -> Boolean = { true },
    /** One route line per take, logged off the caller thread. */
    private val routeLog: (String) -> Unit = { line -> observabilityLogExecutor.execute { Log.i("soniox", line) } },
    /** Latency lines, logged off the caller thread. */
    internal val latencyLog: (String) -> Unit = { line -> observabilityLogExecutor.execute { Log.i("latency", line) } },
    /**
     * Gate for the completion-router overlay, read from `SYSALIA_SONIOX_PIGGYBACK` at
     * construction; only `off` disables it.
     */
    private val sonioxPiggybackEnabled: Boolean =
        System.getenv("SYSALIA_SONIOX_PIGGYBACK")
            ?.let { !it.trim().equals("off", ignoreCase = true) }
            ?: true,
    /** Optional live preview; null or ineligible takes remain final-only. */
    private val livePreview: WindowsLivePreview? = null,
    private val livePreviewEligible: () -> Boolean = { false },
) {
    // UI state for the current take. Asynchronous writers go through setStateIfCurrent, so an
    // event from an older generation cannot overwrite a newer take's state. startLocked and
    // stopAndProcessLocked write it directly while they hold the lock.
    private val _state = MutableStateFlow<DictationState>(DictationState.Idle)
    val state: StateFlow<DictationState> = _state.asStateFlow()

    // Two notice lanes: transient captions and the post-take education notice.
    val notices = NoticeLane()

    /** Transient idle/headset captions. */
    val idlePrompt: StateFlow<String?> get() = notices.transientCaption

    /** Post-take education notice, on its own lane independent of [idlePrompt]. */
    val educationNotice: StateFlow<String?> get() = notices.educationCaption

    // Guards phase, generation and every take field below. Methods documented with "Caller holds
    // [lock]" expect the caller to already be inside synchronized(lock).
    private val lock = Any()
    // The internal gate, separate from the published state. PROCESSING returns to IDLE only
    // through claimTerminal, cancel, preserveForShutdown or a failed start. Because of that,
    // claimTerminal can succeed at most once per take.
    private var phase = Phase.IDLE
    // Increased by startLocked, cancel and preserveForShutdown. Every asynchronous path compares
    // against it. Example: a take starts at 4 and cancel raises the counter to 5, so a later
    // Completed event for 4 fails claimTerminal and leaves state alone.
    private var generation = 0
    // The pipeline job of the most recently stopped take. cancel and preserveForShutdown cancel
    // it.
    private var job: Job? = null
    // Routing flags and the capture target of the armed take. stopAndProcessLocked reads them once
    // and copies them into the pipeline callback, so later changes cannot affect a take already
    // processing.
    private var routeToSlate = false
    private var slateNote: String? = null
    private var routeCommand = false
    private var captureContext: DestinationContext? = null
    // Captured only for durable field takes. onEvent inserts through it only while isFresh() is
    // true, which keeps the insert on the target chosen at start.
    private var insertionLease: TextInserter.InsertionLease? = null
    // The durable take and the owner bound at start. The owner is compared with ownerProvider on
    // every delivery step, so results are dropped after an account change.
    private var liveDurability: WindowsDurabilityCoordinator.LiveTake? = null
    private var liveOwner: DurableTakeOwner? = null
    /** Timing trace of the armed take; kept only for durable takes or while the latency baseline is on. */
    private var takeTimingTrace: TakeTimingTrace? = null
    // Set on every start and handed to TakeLatency at stop, then nulled. The latency record then
    // belongs to the processing take, not the armed fields.
    private var latencyTrace: TakeTimingTrace? = null
    // Per-take Soniox coordinator; null on takes that are not routed to Soniox.
    private var sonioxCoordinator: WindowsSonioxTakeCoordinator? = null

    // Listen watchdog, armed per recording take and fed by the capture worker's per-buffer RMS.
    @Volatile private var watchdog: ListenWatchdog? = null

    /** System.nanoTime() at the most recent recording start. */
    @Volatile
    var recordingStartedNanos: Long = 0L
        // Written only in startLocked, after the microphone is armed.
        private set

    /** Engage telemetry for the current take; every stop path retires it through [retireEngageTelemetryLocked]. */
    @Volatile
    private var engageTelemetry: WindowsEngageTakeTelemetry? = null

    // Reads the lock-guarded phase, not state, so it agrees with the same gate the toggles use.
    fun isRecording(): Boolean = synchronized(lock) {
        phase == Phase.RECORDING
    }

    /** Headline toggle. idle -> recording (field target), recording -> stop + process. */
    fun toggle(): Job? {
        // Built before taking the lock, so RECORD_ACTION marks the press time rather than the end
        // of any lock wait. The owner key comes from the owner at press time.
        val trace = TakeTimingTrace().also {
            it.mark(TakeTimingTrace.Stage.RECORD_ACTION)
            it.ownerKey = LatencyReportSlot.ownerKey(ownerProvider?.invoke())
        }
        // Capture the foreground target before taking the lock; a failed read records without a context.
        val context = runCatching { destinationContext() }.getOrNull()
        // IDLE starts a field take. RECORDING stops and returns the pipeline job. PROCESSING
        // ignores the press, so a press during processing is dropped, not queued.
        return synchronized(lock) {
            when (phase) {
                Phase.IDLE -> {
                    startLocked(context, trace = trace)
                    null
                }
                Phase.RECORDING -> stopAndProcessLocked()
                Phase.PROCESSING -> null
            }
        }
    }

    /** Capture-to-Slate path: always records to Slate, never inserts. */
    fun toggleSlate(noteId: String? = null): Job? {
        // Reads no destination context, because a Slate take never inserts into a field.
        val trace = TakeTimingTrace().also {
            it.mark(TakeTimingTrace.Stage.RECORD_ACTION)
            it.ownerKey = LatencyReportSlot.ownerKey(ownerProvider?.invoke())
        }
        return synchronized(lock) {
            when (phase) {
                Phase.IDLE -> {
                    // A durable Slate take may later replace the requested note id with the
                    // durable recipe's stable id.
                    startLocked(null, true, noteId, trace = trace)
                    null
                }
                Phase.RECORDING -> stopAndProcessLocked()
                Phase.PROCESSING -> null
            }
        }
    }

    /** Command take: the result goes to the command callback, never into a field. */
    fun toggleCommand(): Job? {
        // A command take runs with English and no romanization. It never opens a durable take, so
        // it never routes to Soniox either.
        val trace = TakeTimingTrace().also {
            it.mark(TakeTimingTrace.Stage.RECORD_ACTION)
            it.ownerKey = LatencyReportSlot.ownerKey(ownerProvider?.invoke())
        }
        return synchronized(lock) {
            when (phase) {
                Phase.IDLE -> {
                    startLocked(null, command = true, trace = trace)
                    null
                }
                Phase.RECORDING -> stopAndProcessLocked()
                Phase.PROCESSING -> null
            }
        }
    }

    // Starts only from IDLE. Unlike toggle, it never stops a running take.
    fun start() {
        val trace = TakeTimingTrace().also {
            it.mark(TakeTimingTrace.Stage.RECORD_ACTION)
            it.ownerKey = LatencyReportSlot.ownerKey(ownerProvider?.invoke())
        }
        val context = runCatching { destinationContext() }.getOrNull()
        synchronized(lock) {
            if (phase == Phase.IDLE) {
                startLocked(context, trace = trace)
            }
        }
    }

    // Discards the take without processing. The generation increases before teardown, so pipeline
    // events already in flight lose every claim.
    fun cancel() {
        synchronized(lock) {
            // Revokes using the generation the preview began with, before the increment below.
            livePreview?.revoke(generation, LivePreviewController.EndReason.CANCEL)
            generation += 1
            routeToSlate = false
            slateNote = null
            routeCommand = false
            captureContext = null
            insertionLease = null
            clearWatchdog()
            // The microphone is cancelled only while recording. If audio.cancel throws, a refusal
            // is recorded, telemetry is retired and the error propagates, so the remaining steps
            // do not run.
            if (phase == Phase.RECORDING) try { audio.cancel() } catch (error: Throwable) {
                engageTelemetry?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.CAPTURE_TERMINAL_FAILED)
                retireEngageTelemetryLocked()
                throw error
            }
            // Detaches the coordinator and the capture sinks so the capture worker stops feeding
            // this take.
            sonioxCoordinator?.cancel()
            sonioxCoordinator = null
            audio.canonicalSink = null
            audio.durabilitySink = null
            audio.onFirstFrame = null
            // Marks the durable take cancelled with the "live_cancel" reason before dropping the
            // reference.
            liveDurability?.cancelAndTombstone("live_cancel")
            liveDurability = null
            liveOwner = null
            takeTimingTrace = null
            latencyTrace = null
            // Cancelling the job stops further pipeline work. Any event that still arrives fails
            // the generation checks.
            job?.cancel()
            job = null
            setPhase(Phase.IDLE)
            _state.value = DictationState.Idle
            retireEngageTelemetryLocked()
        }
    }

    /**
     * Exit handler: closes the microphone, seals the recording and waits up to [timeoutMs]
     * for its persistence and journal.
     */
    fun preserveForShutdown(timeoutMs: Long = 3_000) {
        // Tears down under the lock and returns the durable take plus a flag. The waits run after
        // the lock is released, so event handlers needing the lock are not blocked for up to the
        // timeout.
        synchronized(lock) {
            livePreview?.revoke(generation, LivePreviewController.EndReason.CANCEL)
            generation += 1
            clearWatchdog()
            val take = liveDurability
            // While recording, the drained samples seal the durable take. A drain failure gives
            // false and skips both waits. When not recording, the flag is true, so a take still
            // processing is waited on if liveDurability is still set.
            val sealedLocally = if (phase == Phase.RECORDING) {
                runCatching { audio.stopAndDrain() }.getOrNull()?.let { samples ->
                    take?.sealAfterStop(samples)
                    true
                } ?: false
            } else {
                true
            }
            // The durability sink is detached only after the drain, so the final frames reach the
            // durable take.
            audio.durabilitySink = null
            sonioxCoordinator?.cancel()
            sonioxCoordinator = null
            audio.canonicalSink = null
            audio.onFirstFrame = null
            job?.cancel()
            job = null
            liveDurability = null
            liveOwner = null
            takeTimingTrace = null
            latencyTrace = null
            insertionLease = null
            routeToSlate = false
            slateNote = null
            routeCommand = false
            captureContext = null
            setPhase(Phase.IDLE)
            _state.value = DictationState.Idle
            retireEngageTelemetryLocked()
            // The pair is the value of the synchronized block and is destructured outside the
            // lock.
            take to sealedLocally
        }.let { (take, sealedLocally) ->
            if (sealedLocally) {
                // Each await gets the full timeoutMs, so the default exit can wait up to about 6
                // seconds in total.
                take?.awaitPersistence(timeoutMs)
                take?.awaitJournal(timeoutMs)
            }
        }
    }

    /** Stops the recording and starts processing on the supplied scope. Returns null when not recording. */
    fun stopAndProcess(): Job? = synchronized(lock) {
        // Only a recording take can be stopped. Other phases return null without side effects.
        if (phase != Phase.RECORDING) return null
        stopAndProcessLocked()
    }

    /** Caller holds [lock]. */
    private fun startLocked(
        context: DestinationContext?,
        slate: Boolean = false,
        requestedSlateNote: String? = null,
        command: Boolean = false,
        trace: TakeTimingTrace,
    ) {
        // The owner is resolved once per take. When an ownerProvider exists but returns null, the
        // take fails as "not signed in": the generation is unchanged, no telemetry is created and
        // no audio opens.
        val startOwner = ownerProvider?.invoke()
        if (ownerProvider != null && startOwner == null) {
            setPhase(Phase.IDLE)
            _state.value = DictationState.Failed("not signed in")
            return
        }
        // Warm-up failures never block the start.
        runCatching { prewarm() }
        // Telemetry is created before the microphone opens. Without an education store, the device
        // key becomes "none", which runEngageEducation later rejects.
        val engageTel = WindowsEngageTakeTelemetry(
            System.nanoTime(),
            { raw: String -> engageEducation?.opaqueDeviceKey(raw) ?: "none" },
            engageLog,
        )
        engageTelemetry = engageTel
        audio.engageTelemetry = engageTel
        // The generation increases before any asynchronous work is armed, so everything created
        // below belongs to the new value.
        generation += 1
        routeToSlate = slate
        this.routeCommand = command
        this.slateNote = requestedSlateNote
        captureContext = context
        // A lease exists only for durable field takes. A failed captureLease leaves it null, so
        // the durable insert returns false and the result is captured to Slate.
        if (!slate && !command && durability?.isEnabled == true) {
            insertionLease = runCatching { inserter.captureLease() }.getOrNull()
        } else {
            insertionLease = null
        }
        // Freeze every semantic input for the entire utterance.
        val frozenMode = mode()
        // Slate and command takes are fixed to English without romanization. Field takes read
        // languages() once here.
        val (frozenLanguages, frozenScriptRomanize) = if (slate || command) listOf("en") to false else languages()
        // Command takes never get a durable take, and begin is skipped entirely when durability is
        // null.
        val durableTake = if (command) null else durability?.begin(
            mode = if (slate) DurableTakeMode.SLATE else DurableTakeMode.NORMAL,
            formattingMode = frozenMode.raw,
            languages = frozenLanguages,
            romanize = frozenScriptRomanize,
            destinationStableId = requestedSlateNote,
            appLabel = context?.app,
            destinationContext = context,
            timingTrace = trace,
            expectedOwner = startOwner,
        )
        liveDurability = durableTake
        liveOwner = startOwner
        takeTimingTrace = if (durableTake != null || LatencyBaseline.enabled) trace else null
        latencyTrace = trace
        // The destination is recorded at start. stopAndProcessLocked fills it only when it is
        // still missing.
        trace.destination = when {
            command -> TakeDestination.NONE
            slate -> TakeDestination.SLATE
            else -> TakeDestination.FIELD
        }
        // A durable Slate take delivers to the note id stored in its recipe, keeping delivery
        // consistent with what recovery would replay.
        if (durableTake != null && slate) this.slateNote = durableTake.startRecipe.destinationStableId
        // Prepare the capture topology before audio opens; only single-source and bridge
        // topologies may route to Soniox.
        val capturePlan = audio.prepareTake()
        // Any other topology stays off Soniox even when the routing gate would allow it.
        val sonioxEligible = capturePlan.topology == CaptureTopology.SINGLE_SOURCE ||
            capturePlan.topology == CaptureTopology.D187B_BRIDGE
        // Captured for the preview sink and begin. revoke calls later pass the generation current
        // at that time.
        val previewGeneration = generation
        // Live preview needs a non-command take, a signed-in owner, a durable take, the latency
        // baseline switched off and the eligibility callback. It starts later only if a Soniox
        // coordinator also exists.
        val livePreviewHost = livePreview?.takeIf {
            !command && startOwner != null && durableTake != null && !LatencyBaseline.enabled && livePreviewEligible()
        }
        // Routing needs an owner, a durable take and an eligible topology. Otherwise a route line
        // with a null decision is logged under the trace's take id.
        val overlaySlot = if (
            startOwner != null && durableTake != null && sonioxEligible
        ) {
            val hint = sonioxRoutingCache?.snapshot(startOwner)
            // The decision combines the cached hint, the owner's userId as the worker set, the
            // take class, the wall clock and the cached degraded flag.
            val decision = SonioxRoutingGate.decide(
                hint = hint,
                account = startOwner.userId,
                takeClass = when { slate -> SonioxTakeClass.SLATE; command -> SonioxTakeClass.COMMAND; else -> SonioxTakeClass.NORMAL },
                nowEpochMs = System.currentTimeMillis(),
                providerDegraded = sonioxRoutingCache?.providerDegraded(startOwner) ?: false,
            )
            routeLog(TakeObservability.routeLine(durableTake.takeContext.takeId, decision))
            (latencyTrace ?: takeTimingTrace)?.routeDecision = decision
            (latencyTrace ?: takeTimingTrace)?.ownerKey = LatencyReportSlot.ownerKey(startOwner)
            // AttemptSoniox builds a coordinator only when the owner's transcriber is a
            // SonioxControlBackend and a channel factory exists; otherwise the take stays without
            // an overlay. GroqOnly may request a hint refresh and never builds one.
            when (decision) {
                is SonioxRouteDecision.AttemptSoniox -> {
                    val sonioxBackend = providersForOwner?.invoke(startOwner)?.first as? SonioxControlBackend
                    val channelFactory = sonioxChannelFactory
                    if (sonioxBackend == null || channelFactory == null) {
                        null
                    } else {
                        // Dictionary terms ride the first stream only for the V2 context mode on English takes.
                        val firstStreamContext = if (
                            hint?.contextMode == SonioxFirstStreamContextMode.DICTIONARY_TERMS_V2 &&
                            frozenLanguages == listOf("en")
                        ) {
                            // Example: with the V2 context mode and languages ["en"], dictionary
                            // terms are selected, minus suppressed and skipped terms. With ["en",
                            // "es"] or any other mode, the result is NONE.
                            SonioxContextSelector.select(
                                durableTake.startRecipe.dictionary(),
                                sonioxContextSuppression(),
                                skipTerms = hint?.contextSkipTerms ?: emptySet(),
                            )
                        } else {
                            SonioxContextSelector.Selection.NONE
                        }
                        // One breaker session per take, so provider terminal errors from this take
                        // are recorded against the session opened here.
                        val breakerSession = sonioxRoutingCache?.beginBreakerSession(startOwner)
                        // When the piggyback gate is off, the completion route factory is null.
                        // Otherwise final evidence is routed with the take's frozen dictionary, is
                        // polishable only outside command takes, and uses the resolved language,
                        // falling back to "en" when that is empty.
                        val coordinator = WindowsSonioxTakeCoordinator(
                            scope = scope,
                            provider = sonioxBackend,
                            durable = durableTake,
                            owner = startOwner,
                            languages = frozenLanguages,
                            appBuild = sonioxAppBuild,
                            firstStream = firstStreamContext,
                            channelFactory = { requireNotNull(channelFactory()) { "no Soniox channel" } },
                            onProviderTerminal = { type: SonioxProviderErrorType ->
                                breakerSession?.let { sonioxRoutingCache?.recordProviderTerminal(type, it) }
                            },
                            completionRouter = if (!sonioxPiggybackEnabled) null else { evidence: SonioxFinalEvidence ->
                                SonioxCompletionRouter.route(
                                    evidence.text,
                                    durableTake.startRecipe.dictionary(),
                                    enhanceEnabled = !command,
                                    effectiveLanguage = DictationPipeline
                                        .resolveChunkedLanguage(frozenLanguages, evidence.detectedLanguage)
                                        .ifEmpty { "en" },
                                )
                            },
                            onLiveText = livePreviewHost?.sinkFor(previewGeneration),
                        )
                        // The coordinator is told whether the capture uses the bridge topology
                        // before any blocks arrive.
                        coordinator.prepareCapture(capturePlan.topology == CaptureTopology.D187B_BRIDGE)
                        coordinator
                    }
                }
                is SonioxRouteDecision.GroqOnly -> {
                    if (decision.reason.warrantsHintRefresh) onSonioxHintStale?.invoke()
                    null
                }
            }
        } else {
            routeLog(TakeObservability.routeLine(trace.takeId, null))
            null
        }
        // Assigned even when null, so no coordinator from an earlier take stays attached.
        sonioxCoordinator = overlaySlot
        // The preview is fed through the coordinator's sink, so it begins only when a Soniox
        // overlay exists for this take.
        if (overlaySlot != null && livePreviewHost != null && startOwner != null && durableTake != null) {
            livePreviewHost.begin(
                previewGeneration,
                startOwner,
                livePreviewCleanup(
                    owner = startOwner,
                    take = durableTake,
                    mode = frozenMode,
                    context = context,
                    languages = frozenLanguages,
                    scriptRomanize = frozenScriptRomanize,
                ),
            )
        }
        // Sinks are installed before audio.start, so the first frames reach both the durable take
        // and the coordinator.
        audio.durabilitySink = durableTake
        durableTake?.setCaptureFrameDrainProbe(audio::rawFrameCoalescingDrained)
        // The adapter forwards each canonical block to the coordinator. With no overlay, the sink
        // is null and the blocks go nowhere.
        audio.canonicalSink = overlaySlot?.let { coordinator -> CoordinatorCaptureSink(coordinator) }
        audio.onFirstFrame = { trace.mark(TakeTimingTrace.Stage.FIRST_FRAME) }
        trace.mark(TakeTimingTrace.Stage.MIC_OPEN_BEGIN)
        // A failed open unwinds everything installed above: preview, sinks, coordinator and
        // durable take, which is tombstoned as "microphone_open_failed". It also records the
        // refusal. The raised generation stays, and state shows the error message or "microphone
        // unavailable".
        try { audio.start(capturePlan) } catch (error: Throwable) {
            livePreview?.revoke(generation, LivePreviewController.EndReason.ERROR)
            setPhase(Phase.IDLE)
            _state.value = DictationState.Failed(error.message ?: "microphone unavailable")
            audio.durabilitySink = null
            audio.canonicalSink = null
            audio.onFirstFrame = null
            overlaySlot?.cancel()
            sonioxCoordinator = null
            durableTake?.cancelAndTombstone("microphone_open_failed")
            liveDurability = null
            liveOwner = null
            engageTel.recordRefusal(WindowsEngageTakeTelemetry.Refusal.MIC_OPEN_FAILED)
            retireEngageTelemetryLocked()
            return
        }
        // Persistence and Soniox admission start only after the microphone is armed, so a failed
        // open leaves nothing persisted or admitted.
        trace.mark(TakeTimingTrace.Stage.MIC_ARMED)
        durableTake?.activatePersistence()
        overlaySlot?.beginAdmission()
        setPhase(Phase.RECORDING)
        recordingStartedNanos = System.nanoTime()
        _state.value = DictationState.Recording
        // Fresh watchdog per take, fed by the worker's per-buffer RMS callback.
        watchdog = ListenWatchdog()
        notices.clearTransient()
        // Runs on the capture worker without the lock. It passes this take's telemetry, so notice
        // counts land on the right take.
        audio.onBuffer = { rms, samples -> onWatchdogBuffer(engageTel, rms, samples) }
        // Device-fallback caption, cleared after the quiet-mic duration.
        audio.onDeviceFallback = {
            // The caption is cleared after QUIET_MIC_NOTICE_MS only if it is still the current
            // notice, so a newer caption is not wiped.
            val noticeId = postTransientNotice(engageTel, DEVICE_FALLBACK_CAPTION)
            if (noticeId != null) scope.launch {
                delay(QUIET_MIC_NOTICE_MS)
                notices.clearIfCurrent(noticeId)
            }
        }
    }

    /** Caller holds [lock]. Moves RECORDING to PROCESSING and starts post-stop work. */
    private fun stopAndProcessLocked(): Job {
        // Every event of this take is later checked against this captured generation.
        val takeGeneration = generation
        livePreview?.revoke(takeGeneration, LivePreviewController.EndReason.STOP)
        val take = liveDurability
        val takeOwner = liveOwner
        // The coordinator is handed to this stop and the field cleared, so a cancel after stop no
        // longer reaches it.
        val coordinator = sonioxCoordinator
        sonioxCoordinator = null
        val trace = takeTimingTrace
        // Prefers the latency trace, then the durable trace, then a fresh trace with the current
        // owner key, so every stopped take emits latency.
        val emitTrace = TakeLatency(
            latencyTrace ?: trace ?: TakeTimingTrace().also {
                it.ownerKey = LatencyReportSlot.ownerKey(ownerProvider?.invoke())
            },
        )
        latencyTrace = null
        emitTrace.trace.mark(TakeTimingTrace.Stage.STOP_ENTRY)
        // One owned lease for the whole take: a target switch cannot change this utterance's insertion destination.
        val lease = insertionLease
        trace?.mark(TakeTimingTrace.Stage.STOP_INTENT)
        val toSlate = routeToSlate
        val toCommand = routeCommand
        // Filled only when start did not set it, using the same command, then Slate, then field
        // order.
        if (emitTrace.trace.destination == null) {
            emitTrace.trace.destination = when {
                toCommand -> TakeDestination.NONE
                toSlate -> TakeDestination.SLATE
                else -> TakeDestination.FIELD
            }
        }
        val note = slateNote
        // Only field takes carry a destination context into the pipeline.
        val destination = if (toSlate || toCommand) null else captureContext
        captureContext = null
        // Freeze the take's inputs; a durable take replays the values frozen at its start.
        val startRecipe = take?.startRecipe
        val (runLanguages, runScriptRomanize) = startRecipe?.let { it.languages to it.romanize }
            ?: if (toSlate || toCommand) listOf("en") to false else languages()
        val runMode = startRecipe?.formattingMode?.let { FormattingMode.fromRaw(it) } ?: mode()
        val runDictionary = startRecipe?.let { DictionarySnapshot(it.dictionary()) } ?: dictionary()
        val runDestination = startRecipe?.destinationContext ?: destination
        // Passed to onResult as the evidence id. Without a durable take, the trace's id stands in.
        val durableTakeId = take?.takeContext?.takeId ?: emitTrace.trace.takeId
        // The phase becomes PROCESSING before the drain. A watchdog stop that was already launched
        // then finds no RECORDING phase, and stopAndProcess returns null.
        clearWatchdog()
        setPhase(Phase.PROCESSING)
        // A drain failure records a refusal, retires telemetry and rethrows to the caller.
        val frozen = try {
            audio.stopAndDrain()
        } catch (error: Throwable) {
            engageTelemetry?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.CAPTURE_TERMINAL_FAILED)
            retireEngageTelemetryLocked()
            sonioxCoordinator = coordinator
            cancel()
            throw error
        }
        // Retired only after a successful drain. The snapshot decides education after the take
        // settles.
        val engageSnapshot = retireEngageTelemetryLocked()
        // Read before the canonical sink is detached, so it holds every block the coordinator
        // received.
        val canonicalSnapshot = audio.canonicalDrain()
        audio.durabilitySink = null
        audio.canonicalSink = null
        audio.onFirstFrame = null
        // The drained samples are encoded at SAMPLE_RATE. The same bytes go to the coordinator,
        // the pipeline and the audio callbacks.
        val wav = WavEncoder.encode(frozen, SAMPLE_RATE)
        coordinator?.recordingStopped(wav)
        _state.value = DictationState.Transcribing

        // Per-owner providers override the constructor's transcriber and enhancer when the owner
        // resolves to a pair.
        val takeProviders = takeOwner?.let { owner -> providersForOwner?.invoke(owner) }
        val runTranscriber = takeProviders?.first ?: transcriber
        val runEnhancer = takeProviders?.second ?: enhancer
        // The cleanup host is chosen per owner from the routing cache, with a fixed default.
        val pipeline = DictationPipeline(
            transcriber = runTranscriber,
            enhancer = runEnhancer,
            cleanupHostProvider = {
                sonioxRoutingCache?.cleanupHost(takeOwner) ?: CleanupHost.SUPABASE
            },
        )
        // Transcribe + enhance can take seconds, so it runs on the supplied scope, off the caller thread.
        val runJob = scope.launch {
            // The processing stage passes every value frozen at stop into onEvent, so events never
            // read the mutable fields, which may already belong to a newer take.
            stopAndProcessLaunched(
                coordinator, emitTrace, runLanguages, trace, pipeline, runDictionary, toCommand, runMode,
                runDestination, runScriptRomanize, take, takeGeneration, wav, durableTakeId, takeOwner,
                toSlate, note, lease,
            )
        }
        // With a Soniox coordinator, the durable copy is the canonical blocks in order.
        val durableFrozen = if (coordinator != null && canonicalSnapshot != null) {
            // Example: blocks of 320, 320 and 160 floats give an 800-float array, copied at
            // offsets 0, 320 and 640.
            val total = canonicalSnapshot.sumOf { it.size }
            FloatArray(total).also { output ->
                var offset = 0
                for (block in canonicalSnapshot) {
                    block.copyInto(output, offset)
                    offset += block.size
                }
            }
        } else frozen
        // Route evidence counts as complete only when both a coordinator and a canonical snapshot
        // exist; otherwise the durable copy is the raw drain.
        take?.sealAfterStop(durableFrozen, captureExactPcm = coordinator != null && canonicalSnapshot != null)
        // Stored only after launch, so cancel and shutdown can cancel this job.
        job = runJob
        // Education decides after the take settles.
        engageSnapshot?.let { scope.launch { runEngageEducation(it) } }
        // Returned to the toggles and stopAndProcess, so callers can await processing.
        return runJob
    }

    /** Handles one pipeline event of the take [gen]; only the current generation may claim the terminal. */
    internal suspend fun onEvent(
        gen: Int,
        toSlate: Boolean,
        toCommand: Boolean,
        note: String?,
        wav: ByteArray,
        context: DestinationContext?,
        lease: TextInserter.InsertionLease?,
        takeOwner: DurableTakeOwner?,
        durableTake: WindowsDurabilityCoordinator.LiveTake?,
        evidenceTakeId: String,
        latency: TakeLatency,
        event: PipelineEvent,
    ) {
        // Runs before any event handling. After an owner change or an inactive durable take, the
        // event delivers nothing: it claims the terminal if it can, detaches and goes idle.
        if (!isCurrentOwner(takeOwner) || durableTake?.isActive == false) {
            if (claimTerminal(gen)) {
                detachLive(gen)
                setStateIfCurrent(gen, DictationState.Idle)
            }
            return
        }
        when (event) {
            is PipelineEvent.FinalTranscript -> {
                latency.trace.mark(TakeTimingTrace.Stage.EVIDENCE_ACCEPTED)
                // The raw final transcript is shown while cleanup runs.
                setStateIfCurrent(gen, DictationState.Cleaning(event.text))
            }
            PipelineEvent.CleaningStarted -> latency.trace.mark(TakeTimingTrace.Stage.CLEANUP_START)
            is PipelineEvent.Completed -> {
                latency.trace.mark(TakeTimingTrace.Stage.CLEANUP_END)
                latency.result = event.result
                // A command result goes only to onCommandResult, with failures swallowed. No audio
                // or result is committed and no durable finalization runs.
                if (toCommand) {
                    if (claimTerminal(gen)) {
                        if (!isCurrentOwner(takeOwner)) {
                            detachLive(gen)
                            setStateIfCurrent(gen, DictationState.Idle)
                            return
                        }
                        runCatching { onCommandResult(event.result.cleanedText) }
                        detachLive(gen)
                        setStateIfCurrent(gen, DictationState.Done(event.result))
                    }
                    return
                }
                // onResult receives the text before auto-transform, while insertion and Slate use
                // the transformed text.
                val preTransformCleaned = event.result.cleanedText
                // Slate results skip auto-transform. The transform suspends before the claim, so a
                // cancel during it makes the claim below fail.
                val result = if (toSlate) {
                    event.result
                } else {
                    val transformed = if (takeOwner != null && applyAutoTransformForOwner != null) {
                        applyAutoTransformForOwner.invoke(takeOwner, event.result.cleanedText, context)
                    } else {
                        applyAutoTransform(event.result.cleanedText, context)
                    }
                    // The original result object is reused when the transform leaves the text
                    // unchanged.
                    if (transformed == event.result.cleanedText) event.result
                    else event.result.copy(cleanedText = transformed)
                }
                if (!claimTerminal(gen)) return
                // Rechecked after the claim, because the transform above may have suspended across
                // an owner change.
                if (!isCurrentOwner(takeOwner) || durableTake?.isActive == false) {
                    detachLive(gen)
                    setStateIfCurrent(gen, DictationState.Idle)
                    return
                }
                val text = result.cleanedText
                var inserted = false
                var audioDone = false
                try {
                    if (toSlate) {
                        var landed = false
                        // A durable take delivers inside withActive, with the owner checked again,
                        // and counts as delivered when withActive returns non-null. landed
                        // reflects onSlateResult's own return value.
                        val delivered = if (durableTake != null) {
                            durableTake.withActive {
                                check(isCurrentOwner(takeOwner)) { "take owner changed before Slate delivery" }
                                landed = onSlateResult(result, note)
                            } != null
                        } else if (isCurrentOwner(takeOwner)) {
                            landed = onSlateResult(result, note)
                            true
                        } else {
                            false
                        }
                        if (landed) latency.trace.mark(TakeTimingTrace.Stage.INSERT_DISPATCHED)
                        // When undelivered, the method returns without committing audio or the
                        // result.
                        if (!delivered) return
                        setStateIfCurrent(gen, DictationState.Done(result))
                    } else {
                        var keystrokeDispatchedNs: Long? = null
                        // Records when the insert reported the text sent, so INSERT_DISPATCHED uses
                        // that moment and falls back to the current time.
                        val onKeystroke = { keystrokeDispatchedNs = System.nanoTime() }
                        // Empty text counts as pasted with nothing typed. inserted stays false, so
                        // onInserted is skipped.
                        val pasted = if (text.isEmpty()) {
                            true
                        } else if (durableTake != null) {
                            // Durable field takes insert only through the lease captured at start,
                            // and only while it is fresh. A stale lease yields CapturedToSlate and
                            // onInsertFailed.
                            if (lease?.isFresh() == true) inserter.insert(text, lease).also { if (it) onKeystroke() } else false
                        } else {
                            inserter.insert(text).also { if (it) onKeystroke() }
                        }
                        if (pasted && text.isNotEmpty()) {
                            latency.trace.mark(
                                TakeTimingTrace.Stage.INSERT_DISPATCHED,
                                keystrokeDispatchedNs ?: System.nanoTime(),
                            )
                        }
                        // Rechecked after insertion, so nothing is committed for an owner that
                        // changed during the keystrokes.
                        if (!isCurrentOwner(takeOwner) || durableTake?.isActive == false) return
                        if (pasted) {
                            setStateIfCurrent(gen, DictationState.Done(result))
                            inserted = text.isNotEmpty()
                        } else {
                            setStateIfCurrent(gen, DictationState.CapturedToSlate(result))
                            onInsertFailed(result)
                        }
                    }
                    // Requests the durable clip, then commits audio. onResult runs only when the
                    // audio committed. The plain onAudio path always counts as committed.
                    val commit = {
                        durableTake?.requestDurableClip()
                        val audioCommitted = if (takeOwner != null && onAudioForOwner != null) {
                            onAudioForOwner.invoke(takeOwner, result, wav, durableTake?.takeContext?.takeId, context?.app)
                        } else {
                            onAudio(result, wav, durableTake?.takeContext?.takeId)
                            true
                        }
                        audioDone = audioCommitted
                        if (audioCommitted) onResult(result, preTransformCleaned, evidenceTakeId)
                        audioCommitted
                    }
                    // A durable commit counts only when withActive returns true. A non-durable
                    // commit needs the owner to still match.
                    val committed = if (durableTake != null) durableTake.withActive(commit) == true
                    else if (isCurrentOwner(takeOwner)) commit() else false
                    if (!committed) return
                    // onInserted and finalization follow only a successful commit.
                    if (inserted) onInserted(text)
                    finalizeDurableTake(durableTake, takeOwner)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Throwable) {
                    if (audioDone) {
                        finalizeDurableTake(durableTake, takeOwner)
                    } else {
                        setStateIfCurrent(gen, DictationState.CapturedToSlate(result))
                        runCatching { onInsertFailed(result) }
                        val commit = {
                            durableTake?.requestDurableClip()
                            val audioCommitted = runCatching {
                                if (takeOwner != null && onAudioForOwner != null) {
                                    onAudioForOwner.invoke(takeOwner, result, wav, durableTake?.takeContext?.takeId, context?.app)
                                } else {
                                    onAudio(result, wav, durableTake?.takeContext?.takeId)
                                    true
                                }
                            }.getOrDefault(false)
                            if (audioCommitted) runCatching { onResult(result, preTransformCleaned, evidenceTakeId) }
                            audioCommitted
                        }
                        val committed = if (durableTake != null) durableTake.withActive(commit) == true
                        else if (isCurrentOwner(takeOwner)) commit() else false
                        if (committed) finalizeDurableTake(durableTake, takeOwner)
                    }
                }
                // Clears the live fields only if this take is still the current generation.
                detachLive(gen)
            }
            is PipelineEvent.Failed -> if (claimTerminal(gen)) {
                detachLive(gen)
                // A durability failure message takes precedence over the pipeline's own message.
                setStateIfCurrent(gen, DictationState.Failed(durableTake?.durabilityFailureMessage() ?: event.message))
            }
            PipelineEvent.NoSpeech -> if (claimTerminal(gen)) {
                // A durable no-speech take is checkpointed for manual retry, and its retained
                // operations are acknowledged asynchronously. A durable take exists only when
                // durability is configured, which is why requireNotNull holds.
                if (durableTake != null && takeOwner != null) {
                    val coordinator = requireNotNull(durability)
                    val retained = coordinator.checkpointNoSpeechForManualRetry(durableTake.takeContext.takeId, takeOwner)
                    finalizeNoSpeechDurableTake(durableTake, takeOwner, retained)
                }
                detachLive(gen)
                setStateIfCurrent(gen, DictationState.Idle)
                // The caption is posted under the lock only while the generation is unchanged, so
                // a newer take never receives this take's notice. It is cleared after 4 seconds if
                // still current.
                if (QuietMicPolicy.shouldNotify(wav)) {
                    val serial = synchronized(lock) {
                        if (generation != gen) null
                        else notices.post(
                            NoticeLane.Priority.TRANSIENT,
                            "No speech detected. Try speaking closer to your microphone.",
                        )
                    }
                    if (serial != null) scope.launch {
                        delay(QUIET_MIC_NOTICE_MS)
                        notices.clearIfCurrent(serial)
                    }
                }
            }
            is PipelineEvent.Partial,
            is PipelineEvent.CleanedDelta,
            is PipelineEvent.OfflineFallback,
            is PipelineEvent.QueuedForRetry -> Unit
        }
    }

    // Returns null for multi-language takes or owners without providers. Otherwise each preview
    // text goes through the pipeline's preview cleanup with the take's dictionary, single
    // language and romanize flag.
    private fun livePreviewCleanup(
        owner: DurableTakeOwner,
        take: WindowsDurabilityCoordinator.LiveTake,
        mode: FormattingMode,
        context: DestinationContext?,
        languages: List<String>,
        scriptRomanize: Boolean,
    ): (suspend (String) -> PreviewCleanupResult)? {
        // Example: ["en", "de"] returns null. ["fr"] uses "fr".
        if (languages.size != 1) return null
        val providers = providersForOwner?.invoke(owner) ?: return null
        val pipeline = DictationPipeline(
            transcriber = providers.first,
            enhancer = providers.second,
            cleanupHostProvider = { sonioxRoutingCache?.cleanupHost(owner) ?: CleanupHost.SUPABASE },
        )
        val dictionary = take.startRecipe.dictionary()
        val language = languages[0]
        val scriptMode = if (scriptRomanize) "romanize" else null
        val takeId = take.takeContext.takeId
        return LivePreviewCleanup(pipeline, dictionary, mode, context, language, scriptMode, takeId)
    }

    /** Caller holds [lock]. */
    private fun setPhase(next: Phase) {
        // Every phase change also updates whether the notice lane treats a take as active.
        phase = next
        notices.setTakeActive(next != Phase.IDLE)
    }

    // Atomic under the lock: success moves PROCESSING to IDLE, so at most one terminal wins per
    // generation. Example: if Completed and Failed for generation 7 race, the second sees IDLE and
    // gets false.
    internal fun claimTerminal(takeGeneration: Int): Boolean = synchronized(lock) {
        if (takeGeneration != generation || phase != Phase.PROCESSING) false else {
            setPhase(Phase.IDLE)
            true
        }
    }

    // Drops the write when a newer take has started since the event's take.
    internal fun setStateIfCurrent(takeGeneration: Int, next: DictationState) {
        synchronized(lock) { if (takeGeneration == generation) _state.value = next }
    }

    // Runs on the IO dispatcher. runCatching swallows everything: an owner change, a 20-second
    // finalize timeout or a backend error just stop the loop, leaving the remaining operations
    // unacknowledged.
    private fun finalizeDurableTake(
        take: WindowsDurabilityCoordinator.LiveTake?,
        takeOwner: DurableTakeOwner?,
    ) {
        if (take == null) return
        // Finalize the visible result, then acknowledge each accepted remote operation.
        scope.launch(Dispatchers.IO) {
            runCatching {
                if (!isCurrentOwner(takeOwner) || !take.isActive) {
                    throw IllegalStateException("take owner changed before ACK")
                }
                val acceptedOperationKinds = take.finalizeVisibleResult(true, true)
                    .get(20, TimeUnit.SECONDS)
                // Prefers the owner's transcriber, then the constructor's. If neither is a
                // BackendProvider, nothing is acknowledged.
                val backend = takeOwner?.let { owner ->
                    providersForOwner?.invoke(owner)?.first as? BackendProvider
                } ?: transcriber as? BackendProvider
                if (backend != null) acceptedOperationKinds.forEach { operationKind ->
                    if (!isCurrentOwner(takeOwner) || !take.isActive) {
                        throw IllegalStateException("take owner changed before ACK")
                    }
                    // Local-only operations are marked acked without any backend call.
                    if (SonioxDurableWinner.isLocalOnlyOperation(operationKind)) {
                        take.markAcked(operationKind)
                        return@forEach
                    }
                    // Operations missing from the outbox manifest, or without an identity, are
                    // skipped rather than acked.
                    val manifest = durability?.outbox?.read(take.takeContext.takeId) ?: return@forEach
                    val operation = manifest.operations.firstOrNull { it.operationKind == operationKind }
                        ?: return@forEach
                    val identity = operation.identity(manifest.takeId) ?: return@forEach
                    backend.acknowledgeOperation(identity)
                    take.markAcked(operationKind)
                }
            }
        }
    }

    // Waits up to 20 seconds for the retained operation kinds, checks the owner again, then marks
    // each one acked. Any failure is swallowed.
    private fun finalizeNoSpeechDurableTake(
        take: WindowsDurabilityCoordinator.LiveTake,
        takeOwner: DurableTakeOwner?,
        retained: CompletableFuture<List<String>>,
    ) {
        scope.launch(Dispatchers.IO) {
            runCatching {
                val retainedOperationKinds = retained.get(20, TimeUnit.SECONDS)
                if (!isCurrentOwner(takeOwner) || !take.isActive) {
                    throw IllegalStateException("take owner changed before ACK")
                }
                retainedOperationKinds.forEach { operationKind -> take.markAcked(operationKind) }
            }
        }
    }

    // Leaves the Soniox coordinator, the phase and the state untouched; it clears only the live
    // take references.
    internal fun detachLive(takeGeneration: Int) {
        synchronized(lock) {
            if (takeGeneration == generation) {
                liveDurability = null
                liveOwner = null
                takeTimingTrace = null
                insertionLease = null
            }
        }
    }

    // With no ownerProvider, every owner matches. Otherwise the expected owner must be non-null
    // and equal to the current one. Signing out makes the provider return null, so every pending
    // take fails this check.
    internal fun isCurrentOwner(expected: DurableTakeOwner?): Boolean {
        val provider = ownerProvider ?: return true
        return expected != null && provider() == expected
    }

    /** Clear the worker callbacks, the watchdog and any transient caption (stop and cancel both). */
    private fun clearWatchdog() {
        // Detaching the callbacks first stops new verdicts and fallback captions before the
        // watchdog is dropped.
        audio.onBuffer = null
        audio.onDeviceFallback = null
        watchdog = null
        notices.clearTransient()
    }

    /** Worker per-buffer RMS -> watchdog verdicts -> transient captions or a stop. */
    private fun onWatchdogBuffer(tele: WindowsEngageTakeTelemetry, rms: Float, samples: Int) {
        // The volatile field is read once, so a concurrent clear still lets this buffer's verdicts
        // finish.
        val wd = watchdog ?: return
        wd.onBuffer(rms, samples).forEach { verdict ->
            when (verdict) {
                is ListenWatchdogEvent.IdlePrompt -> postTransientNotice(tele, idlePromptCopy(verdict.level))
                ListenWatchdogEvent.IdleCleared -> notices.clearTransient()
                ListenWatchdogEvent.SessionWarning -> postTransientNotice(tele, "About 2 minutes left…")
                // Idle and session limits launch stopAndProcess on the scope instead of calling it
                // inline from the capture callback. If the take has already stopped, that call
                // returns null.
                ListenWatchdogEvent.IdleStop, ListenWatchdogEvent.SessionStop -> {
                    notices.clearTransient()
                    // Same stop path as the button: the take is processed, not discarded.
                    scope.launch { stopAndProcess() }
                }
            }
        }
    }

    /** Retire the take's engage telemetry: detach the worker's sink, snapshot it and emit its summary line. */
    private fun retireEngageTelemetryLocked(): WindowsEngageTakeTelemetry.Snapshot? {
        // Idempotent: the field is cleared first, so a second call returns null and the summary is
        // emitted only once per take.
        val tele = engageTelemetry ?: return null
        engageTelemetry = null
        audio.engageTelemetry = null
        val snap = tele.snapshot()
        tele.emitSummary()
        return snap
    }

    // The notice is marked shown only when the lane accepts it. A shown notice later suppresses
    // the education tip for this take.
    private fun postTransientNotice(tele: WindowsEngageTakeTelemetry, text: String): Long? {
        val id = notices.post(NoticeLane.Priority.TRANSIENT, text)
        if (id != null) tele.markNoticeShown()
        return id
    }

    /**
     * Decide and possibly surface the multipoint tip after a successful take. admit() decides
     * whether the tip is earned; commitShow() repeats the policy at display time, and the
     * notice waits until no take is active. Every branch is logged with its stage and decision.
     */
    private suspend fun runEngageEducation(snapshot: WindowsEngageTakeTelemetry.Snapshot) {
        // Each early return logs one stage and decision pair, so every outcome produces exactly
        // one admit line or one display line.
        fun log(device: String, slow: Boolean, stage: String, decision: String) {
            engageLog("edu_decision stage=$stage device=$device slow=$slow decision=$decision")
        }

        val slow = snapshot.slowEngage
        val device = snapshot.opaqueDeviceKey
        if (!snapshot.terminalSuccess) {
            log(device, slow, "admit", "not_success")
            return
        }
        // "none" is the device key used when no education store exists.
        if (device == "none") {
            log(device, slow, "admit", "no_device_key")
            return
        }
        val store = engageEducation
        if (store == null) {
            log(device, slow, "admit", "store_unavailable")
            return
        }
        val record = EngageTakeRecord(device, slow, true, engageNowMillis())
        // A null result is logged as store_failed. Only true continues toward display.
        val earned = store.withState { state -> EngageEducation.admit(record, state) }
        if (earned == null) {
            log(device, slow, "admit", "store_failed")
            return
        }
        if (!earned) {
            log(device, slow, "admit", if (slow) "not_earned" else "not_slow")
            return
        }
        if (snapshot.noticeShown) {
            log(device, slow, "admit", "suppressed_notice")
            return
        }
        log(device, slow, "admit", "earned")
        // Wait for the ready lane instead of displacing recording or processing copy.
        state.first { !isActiveTakeState(it) }
        var decision = "suppressed_surface"
        // The gate runs at display time, and its decision variable is captured for the display
        // log.
        val shownId = notices.postGated(
            NoticeLane.Priority.EDUCATION,
            "Audio from your headset started slowly. If it uses multipoint, turning that off may make starts faster.",
        ) {
            // An exception from the surface check counts as unavailable.
            val visibleNow = runCatching { engageNoticeSurfaceAvailable() }.getOrDefault(false)
            if (!visibleNow) { decision = "suppressed_surface"; return@postGated false }
            // Repeat the policy at the display edge so a show since decide-time enforces the cooldown.
            val shown = store.withState { state ->
                EngageEducation.commitShow(device, engageNowMillis(), state)
            }
            decision = when (shown) { null -> "store_failed"; false -> "cooldown"; else -> "shown" }
            shown == true
        }
        if (shownId == null) {
            log(device, slow, "display", decision)
            return
        }
        log(device, slow, "display", "shown")
        // The tip stays for EDUCATION_LINGER_MS and is cleared only if no newer notice replaced
        // it.
        delay(EDUCATION_LINGER_MS)
        notices.clearIfCurrent(shownId)
    }

    // Idle, Done, Failed and CapturedToSlate all count as inactive, so the tip may appear beside a
    // failure or a Slate capture.
    private fun isActiveTakeState(value: DictationState): Boolean = value == DictationState.Recording ||
        value == DictationState.Transcribing || value is DictationState.Cleaning

    /** Idle prompt copy by level: 1 = first prompt, 2 = second, anything higher = wrap-up warning. */
    private fun idlePromptCopy(level: Int): String = when (level) {
        1 -> "Still there? I'm listening…"
        2 -> "Still listening — speak any time."
        else -> "I'll wrap up soon if it stays quiet."
    }

    // The lock-guarded gate behind the published state, described at the phase field.
    private enum class Phase { IDLE, RECORDING, PROCESSING }

    /** Per-take latency state: the timing trace plus the route, Soniox completion and result. */
    internal class TakeLatency(val trace: TakeTimingTrace) {
        @Volatile var route: TakeRoute = TakeRoute.GROQ

        @Volatile var completion: SonioxCompletion = SonioxCompletion.NONE

        @Volatile var result: DictationResult? = null
    }

    companion object {
        /**
         * A single daemon thread keeps log lines in submission order and does not keep the process
         * alive at exit.
         */
        val observabilityLogExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "sysalia-observability-log").apply { isDaemon = true }
        }
        /**
         * The rate written into the WAV encoding of the drained samples.
         */
        const val SAMPLE_RATE = 16_000
        const val DEVICE_FALLBACK_CAPTION = "Bluetooth mic not responding — switched to built-in"
        const val EDUCATION_LINGER_MS = 8_000L
        const val QUIET_MIC_NOTICE_MS = 4_000L
    }
}
