package ai.sysalia.windows.dictation

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.platform.AudioCapture
import ai.sysalia.windows.platform.CanonicalCaptureSink
import ai.sysalia.windows.platform.CaptureTopology
import ai.sysalia.windows.platform.TextInserter
import ai.sysalia.windows.soniox.WindowsSonioxRoutingCache
import ai.sysalia.windows.soniox.WindowsSonioxTakeCoordinator
import ai.sysalia.windows.soniox.WindowsSonioxTakeOutcome
import com.telrivio.core.BackendProvider
import com.telrivio.core.DestinationContext
import com.telrivio.core.DictationPipeline
import com.telrivio.core.DictationResult
import com.telrivio.core.DictionarySnapshot
import com.telrivio.core.DurableTakeMode
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.EnhancementProvider
import com.telrivio.core.FormattingMode
import com.telrivio.core.LatencyBaseline
import com.telrivio.core.ListenWatchdog
import com.telrivio.core.ListenWatchdogEvent
import com.telrivio.core.PipelineEvent
import com.telrivio.core.SonioxContextSelector
import com.telrivio.core.SonioxControlBackend
import com.telrivio.core.SonioxDurableWinner
import com.telrivio.core.SonioxFirstStreamContextMode
import com.telrivio.core.SonioxRouteDecision
import com.telrivio.core.SonioxRoutingGate
import com.telrivio.core.SonioxStreamChannel
import com.telrivio.core.SonioxTakeClass
import com.telrivio.core.TakeTimingTrace
import com.telrivio.core.TranscriptionProvider
import com.telrivio.core.WavEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf

/**
 * Orchestrates a dictation take: record → transcribe → clean → transform → insert or
 * slate → persist. Capture, insertion, durability and the result callbacks are injected.
 */
class DictationOrchestrator(
    private val audio: AudioCapture,
    internal val transcriber: TranscriptionProvider,
    private val enhancer: EnhancementProvider,
    private val inserter: TextInserter,
    private val scope: CoroutineScope,
    private val dictionary: () -> DictionarySnapshot,
    private val mode: () -> FormattingMode = { FormattingMode.POLISHED },
    /** Spoken-language list + romanize flag, read at take-start. Default: English only,
     *  no Romanize. */
    private val languages: () -> Pair<List<String>, Boolean> = { listOf("en") to false },
    /** Destination metadata captured at the start gesture; null when unknown. */
    private val destinationContext: () -> DestinationContext? = { null },
    /** The committed result of a normal or slate take, plus its cleaned text before the
     *  auto-transform. */
    private val onResult: (DictationResult, String) -> Unit = { _, _ -> },
    /** The take's result, its WAV and the durable take id, if any. */
    private val onAudio: (DictationResult, ByteArray, String?) -> Unit = { _, _, _ -> },
    /** A normal take whose text could not be inserted; its state becomes captured-to-slate. */
    private val onInsertFailed: (DictationResult) -> Unit = {},
    /** A take the user routed to the Changes Slate, with its note id or null for loose. */
    private val onSlateResult: (DictationResult, String?) -> Unit = { _, _ -> },
    /** Command Mode: the cleaned transcript of a command take — no slate, no paste, no audio,
     *  no [onResult]. */
    private val onCommandResult: (String) -> Unit = {},
    /** Runs after a successful insert of non-empty text, with the inserted text. */
    private val onInserted: (String) -> Unit = {},
    /** Transform applied to a normal take's cleaned text before insertion, with the take's
     *  destination. Default = identity. */
    private val applyAutoTransform: suspend (String, DestinationContext?) -> String = { t, _ -> t },
    /** Runs at take-start; failures are ignored. */
    private val prewarm: () -> Unit = {},
    internal val durability: WindowsDurabilityCoordinator? = null,
    private val ownerProvider: (() -> DurableTakeOwner?)? = null,
    internal val providersForOwner:
        ((DurableTakeOwner) -> Pair<TranscriptionProvider, EnhancementProvider>?)? = null,
    private val onAudioForOwner: ((DurableTakeOwner, DictationResult, ByteArray, String?) -> Boolean)? = null,
    private val applyAutoTransformForOwner:
        (suspend (DurableTakeOwner, String, DestinationContext?) -> String)? = null,
    /** Soniox streaming route, considered only for owned durable takes. */
    private val sonioxRoutingCache: WindowsSonioxRoutingCache? = null,
    private val sonioxAppBuild: Int = 0,
    private val sonioxChannelFactory: (() -> SonioxStreamChannel)? = null,
    /** Called when a durable no-speech checkpoint could not be confirmed. */
    private val onDurableRecoveryNeeded: () -> Unit = {},
) {
    companion object {
        const val SAMPLE_RATE = 16_000

        /** Caption shown when capture falls back to the built-in microphone. */
        internal const val DEVICE_FALLBACK_CAPTION =
            "Bluetooth mic not responding — switched to built-in"
    }


    // Guards [phase], [generation] and every per-take field below.
    private val lock = Any()

    private val _state = MutableStateFlow<DictationState>(DictationState.Idle)
    val state: StateFlow<DictationState> = _state.asStateFlow()

    private var phase = Phase.IDLE

    // Identifies the current take: any work holding an older value can neither claim a terminal
    // state nor change [state].
    private var generation = 0

    fun isRecording(): Boolean = synchronized(lock) { phase == Phase.RECORDING }

    private var job: Job? = null

    /** Whether the take currently being recorded routes its output to the Changes Slate —
     *  decided at recording-start (`toggleSlate`) and frozen for that take. Defaults to false
     *  so plain [toggle] stays paste. */
    private var routeToSlate = false

    /** The Changes-note id or null for loose — meaningful only when [routeToSlate] is true;
     *  frozen at start exactly like the flag. */
    private var slateNote: String? = null

    /** Whether the take being recorded is a Command Mode take; its transcript goes to
     *  [onCommandResult] instead of the insert/slate routes. Frozen at start like [routeToSlate]. */
    private var routeCommand = false

    /** The destination captured at take-start for a normal take; null for slate/command takes
     *  or when no destination is known. */
    private var captureContext: DestinationContext? = null

    private var insertionLease: TextInserter.InsertionLease? = null

    /** The live durable take; null without durability and for Command takes. Set per take
     *  under [lock]. */
    private var liveDurability: WindowsDurabilityCoordinator.LiveTake? = null

    /** Owner bound at the same instant as [liveDurability]. */
    private var liveOwner: DurableTakeOwner? = null

    /** Timing trace of the current take; kept for durable takes or when latency baselining is on. */
    private var takeTimingTrace: TakeTimingTrace? = null
    /** Soniox streaming coordinator of the current take, when it was routed to Soniox. */
    private var sonioxCoordinator: WindowsSonioxTakeCoordinator? = null

    // Read by onWatchdogBuffer without taking [lock].
    @Volatile
    private var watchdog: ListenWatchdog? = null

    /** Most recent watchdog advisory or device-fallback caption, driving the idle prompt line. */
    internal val _idlePrompt = MutableStateFlow<String?>(null)
    val idlePrompt: StateFlow<String?> = _idlePrompt.asStateFlow()


    /** Start/stop a take from the start gesture (hotkey/tray/UI); ignored while processing. */
    fun toggle(): Job? {
        val trace = TakeTimingTrace().also { it.mark(TakeTimingTrace.Stage.RECORD_ACTION) }
        // A throwing destination provider yields null, so the take starts without a destination
        // instead of failing.
        val ctx = runCatching { destinationContext() }.getOrNull()
        synchronized(lock) {
            return when (phase) {
                // A start returns null; only a stop returns the processing job.
                Phase.IDLE -> { startLocked(ctx, slate = false, command = false, trace = trace); null }
                Phase.RECORDING -> stopAndProcessLocked()
                Phase.PROCESSING -> null
            }
        }
    }

    /** Slate-recording toggle: same lifecycle as [toggle], but the completed take routes its
     *  cleaned text to the Changes Slate (see [routeToSlate]). A stop on an already recording
     *  take ignores the note and just stops. */
    fun toggleSlate(noteId: String? = null): Job? {
        val trace = TakeTimingTrace().also { it.mark(TakeTimingTrace.Stage.RECORD_ACTION) }
        synchronized(lock) {
            return when (phase) {
                Phase.IDLE -> {
                    // Slate takes have no paste destination, so no context is captured.
                    startLocked(null, slate = true, noteId = noteId, command = false, trace = trace)
                    null
                }

                Phase.RECORDING -> stopAndProcessLocked()
                Phase.PROCESSING -> null
            }
        }
    }

    /** Command-Mode toggle: same lifecycle as [toggle], but the completed take's transcript is
     *  handed to [onCommandResult]. A stop on an already-recording take stops regardless. */
    fun toggleCommand(): Job? {
        val trace = TakeTimingTrace().also { it.mark(TakeTimingTrace.Stage.RECORD_ACTION) }
        synchronized(lock) {
            return when (phase) {
                Phase.IDLE -> {
                    startLocked(null, slate = false, command = true, trace = trace)
                    null
                }

                Phase.RECORDING -> stopAndProcessLocked()
                Phase.PROCESSING -> null
            }
        }
    }

    /** Push-to-talk: start recording only (no-op unless idle). */
    fun start() {
        val trace = TakeTimingTrace().also { it.mark(TakeTimingTrace.Stage.RECORD_ACTION) }
        val ctx = runCatching { destinationContext() }.getOrNull()
        synchronized(lock) { if (phase == Phase.IDLE) startLocked(ctx, slate = false, command = false, trace = trace) }
    }

    /** Abandon a take: bumps [generation] so in-flight work cannot deliver, discards a
     *  recording, cancels the processing job, tombstones the live durable take and returns
     *  to Idle. */
    fun cancel() {
        synchronized(lock) {
            // Bumping [generation] makes claimTerminal and setStateIfCurrent reject every event
            // from the cancelled take.
            generation++
            routeToSlate = false
            slateNote = null
            routeCommand = false
            captureContext = null
            insertionLease = null
            clearWatchdog()
            // Discarding the capture applies only while recording. During processing the capture
            // is already drained.
            if (phase == Phase.RECORDING) audio.cancel()
            sonioxCoordinator?.cancel()
            sonioxCoordinator = null
            audio.canonicalSink = null
            audio.durabilitySink = null
            audio.onFirstFrame = null
            // Tombstoning marks the durable take as abandoned, so its sealed audio is not kept for
            // retry.
            liveDurability?.cancelAndTombstone("live_cancel")
            liveDurability = null
            liveOwner = null
            takeTimingTrace = null
            // Drop the in-flight processing job.
            job?.cancel()
            job = null
            phase = Phase.IDLE
            _state.value = DictationState.Idle
        }
    }

    /** Stop without processing: seal a recording's audio into the live durable take, return
     *  to Idle, then wait up to [timeoutMs] for its persistence and journal. */
    fun preserveForShutdown(timeoutMs: Long = 3_000L) {
        // The generation bump keeps any in-flight pipeline from delivering after shutdown.
        // localStopDurable is false only when draining a recording threw, and then nothing is
        // awaited.
        val preserved: Pair<WindowsDurabilityCoordinator.LiveTake?, Boolean> =synchronized(lock) { generation++
            clearWatchdog()
            // Seal the captured audio before going idle so the durable take keeps it.
            val take = liveDurability
            val localStopDurable = if (phase == Phase.RECORDING) {
                val samples = runCatching { audio.stopAndDrain() }.getOrNull()
                if (samples != null) {
                    take?.sealAfterStop(samples)
                    true
                } else {
                    false
                }
            } else true
            // Detach every capture callback.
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
            insertionLease = null
            routeToSlate = false
            slateNote = null
            routeCommand = false
            captureContext = null
            phase = Phase.IDLE
            _state.value = DictationState.Idle
            take to localStopDurable
        }
        val (take, localStopDurable) = preserved
        // The waits happen outside [lock], one after the other, so with the default they can block
        // up to about 2 × 3,000 = 6,000 ms.
        if (localStopDurable) {
            take?.awaitPersistence(timeoutMs)
            take?.awaitJournal(timeoutMs)
        }
    }

    /** Stop the current recording and process it; null unless recording. */
    fun stopAndProcess(): Job? = synchronized(lock) {
        if (phase != Phase.RECORDING) null else stopAndProcessLocked()
    }

    private fun startLocked(
        context: DestinationContext?,
        slate: Boolean = false,
        noteId: String? = null,
        command: Boolean = false,
        trace: TakeTimingTrace,
    ) {
        val owner = ownerProvider?.invoke()
        // A missing owner fails before prewarm and before [generation] changes, so an in-flight
        // result of an earlier take can still deliver.
        if (ownerProvider != null && owner == null) {
            // No signed-in owner: fail before the microphone is set up.
            phase = Phase.IDLE
            _state.value = DictationState.Failed("not signed in")
            return
        }
        runCatching { prewarm() }

        // Bumped before any per-take field is written, so work from an earlier generation sees
        // itself as stale.
        generation++                        // a stale result from now-dead in-flight work can't deliver
        routeToSlate = slate                // freeze this take's routing flags at recording-start
        routeCommand = command
        slateNote = noteId
        captureContext = context
        // Only durable normal takes capture an insertion lease.
        insertionLease = if (!slate && !command && durability?.isEnabled == true) {
            runCatching { inserter.captureLease() }.getOrNull()
        } else {
            null
        }
        // Freeze the formatting mode, language list, and romanize flag for the whole take;
        // Slate/Command takes use English only.
        val frozenMode = mode()
        // Slate and Command takes ignore the language settings and always use English without
        // romanization.
        val frozenLanguages = if (slate || command) listOf("en") to false else languages()
        // Every take except Command opens a durable take.
        val take = if (!command) durability?.begin(
            mode = if (slate) DurableTakeMode.SLATE else DurableTakeMode.NORMAL,
            formattingMode = frozenMode.raw,
            languages = frozenLanguages.first,
            romanize = frozenLanguages.second,
            destinationStableId = noteId,
            appLabel = context?.app,
            destinationContext = context,
            timingTrace = trace,
            expectedOwner = owner,
        ) else null
        liveDurability = take
        liveOwner = owner
        // Without durability the trace is kept only when latency baselining is on.
        takeTimingTrace = if (take != null || LatencyBaseline.enabled) trace else null
        // A durable Slate take delivers to the destination id frozen in its recipe, replacing the
        // caller's note id.
        if (take != null && slate) slateNote = take.startRecipe.destinationStableId
        // Plan the capture source first; Soniox streaming is considered only for a single
        // source or the bridged topology.
        val plan = audio.prepareTake()
        val sonioxEligible = plan.topology == CaptureTopology.SINGLE_SOURCE ||
                plan.topology == CaptureTopology.D187B_BRIDGE
        // Soniox streaming needs an owner and a durable take. Command takes never open a durable
        // take, so they never stream.
        val soniox = if (owner == null || take == null || !sonioxEligible) {
            null
        } else {
            val route = sonioxRoutingCache?.snapshot(owner)
            val takeClass = when {
                slate -> SonioxTakeClass.SLATE
                command -> SonioxTakeClass.COMMAND
                else -> SonioxTakeClass.NORMAL
            }
            when (
                SonioxRoutingGate.decide(
                    route,
                    owner.userId,
                    takeClass,
                    System.currentTimeMillis(),
                )
            ) {
                is SonioxRouteDecision.GroqOnly -> null
                is SonioxRouteDecision.AttemptSoniox -> {
                    // Streaming is attempted only when the owner's transcriber is a
                    // SonioxControlBackend and a channel factory exists. Otherwise the take falls
                    // back to the non-streaming pipeline.
                    val control = providersForOwner?.invoke(owner)?.first as? SonioxControlBackend
                    val channelFactory = sonioxChannelFactory
                    if (control == null || channelFactory == null) {
                        null
                    } else {
                        // Dictionary terms are sent as stream context only when the language list
                        // is exactly ["en"]. ["en", "es"] gets Selection.NONE.
                        val streamContext = if (
                            route?.contextMode == SonioxFirstStreamContextMode.DICTIONARY_TERMS_V2 &&
                            frozenLanguages.first == listOf("en")
                        ) {
                            SonioxContextSelector.select(take.startRecipe.dictionary())
                        } else {
                            SonioxContextSelector.Selection.NONE
                        }
                        WindowsSonioxTakeCoordinator(
                            scope = scope,
                            provider = control,
                            durable = take,
                            owner = owner,
                            languages = frozenLanguages.first,
                            appBuild = sonioxAppBuild,
                            firstStream = streamContext,
                            channelFactory = channelFactory,
                        ).also { it.prepareCapture(plan.topology == CaptureTopology.D187B_BRIDGE) }
                    }
                }
            }
        }
        sonioxCoordinator = soniox
        audio.durabilitySink = take
        // The sink's generation parameter is the capture layer's value passed through to the
        // coordinator, not this class's [generation].
        audio.canonicalSink = soniox?.let { coordinator -> DictationCaptureSink(coordinator) }
        audio.onFirstFrame = { trace.mark(TakeTimingTrace.Stage.FIRST_FRAME) }
        trace.mark(TakeTimingTrace.Stage.MIC_OPEN_BEGIN)
        // A failed microphone open undoes the sinks, the Soniox coordinator and the durable take,
        // which is tombstoned, so nothing of the take survives.
        try {
            audio.start(plan)
        } catch (t: Throwable) {
            phase = Phase.IDLE
            _state.value = DictationState.Failed(t.message ?: "microphone unavailable")
            audio.durabilitySink = null
            audio.canonicalSink = null
            audio.onFirstFrame = null
            soniox?.cancel()
            sonioxCoordinator = null
            take?.cancelAndTombstone("microphone_open_failed")
            liveDurability = null
            liveOwner = null
            return
        }
        trace.mark(TakeTimingTrace.Stage.MIC_ARMED)
        // Persistence and Soniox admission start only after the microphone is armed, so a failed
        // open never persists or streams anything.
        take?.activatePersistence()
        soniox?.beginAdmission()
        phase = Phase.RECORDING
        _state.value = DictationState.Recording
        // Arm the listen watchdog on the capture's per-buffer speech signal.
        watchdog = ListenWatchdog()
        _idlePrompt.value = null
        // The per-buffer relay is removed by clearWatchdog at stop, cancel or shutdown, so the
        // watchdog never runs while processing.
        audio.onBuffer = { isSpeech, sampleCount -> onWatchdogBuffer(isSpeech, sampleCount) }
        // The capture layer swapped a silent Bluetooth mic for the built-in one: show the caption.
        audio.onDeviceFallback = {
            _idlePrompt.value = DEVICE_FALLBACK_CAPTION
            scope.launch { runCatching { prewarm() } }
        }
    }

    private fun stopAndProcessLocked(): Job {
        // Every per-take field is snapshotted here and passed down. Once a terminal event sets the
        // phase to IDLE, a new take may start and overwrite these fields while this take is still
        // delivering.
        val gen = generation
        val liveTake = liveDurability
        val owner = liveOwner
        val coordinator = sonioxCoordinator
        sonioxCoordinator = null
        val trace = takeTimingTrace
        val lease = insertionLease
        trace?.mark(TakeTimingTrace.Stage.STOP_INTENT)
        val slate = routeToSlate
        val command = routeCommand
        val noteId = slateNote
        val context = if (slate || command) null else captureContext  // pin the take to the destination
        captureContext = null              //  it actually targeted, snapshotted now

        // Prefer the recipe frozen at start over the current settings.
        val (frozenLanguages, frozenRomanize) = liveTake?.startRecipe
            ?.let { it.languages to it.romanize }
            ?: if (!(slate || command)) languages() else listOf("en") to false
        val frozenMode = liveTake?.startRecipe?.formattingMode
            ?.let { FormattingMode.fromRaw(it) } ?: mode()
        // Without a durable take, the languages, mode and dictionary are read from the current
        // settings at stop time rather than at start.
        val frozenDictionary = liveTake?.startRecipe?.let { DictionarySnapshot(it.dictionary()) }
            ?: dictionary()
        val routingContext = liveTake?.startRecipe?.destinationContext ?: context

        clearWatchdog()                    // measurement ends at stop; no idle fires over processing
        phase = Phase.PROCESSING
        val drained = runCatching { audio.stopAndDrain() to audio.canonicalDrain() }
        val (samples, canonical) = drained.getOrElse { t ->
            // A failed drain undoes the sinks, the Soniox coordinator and the durable take, and
            // returns to a failed idle state with an already-completed job.
            runCatching { audio.cancel() }
            audio.durabilitySink = null
            audio.canonicalSink = null
            audio.onFirstFrame = null
            coordinator?.cancel()
            liveTake?.cancelAndTombstone("capture_drain_failed")
            liveDurability = null
            liveOwner = null
            takeTimingTrace = null
            insertionLease = null
            phase = Phase.IDLE
            _state.value = DictationState.Failed(t.message ?: "recording failed")
            return Job().also { it.complete() }
        }
        audio.durabilitySink = null
        audio.canonicalSink = null
        audio.onFirstFrame = null
        // Samples are assumed to be at [SAMPLE_RATE]: 16,000 samples encode one second of audio.
        val wav = WavEncoder.encode(
            samples = samples,
            sampleRate = SAMPLE_RATE,
        )
        coordinator?.recordingStopped(wav)
        _state.value = DictationState.Transcribing

        // The take owner's providers, falling back to the defaults.
        val takeProviders = owner?.let { providersForOwner?.invoke(it) }
        val pipeline = DictationPipeline(
            transcriber = takeProviders?.first ?: transcriber,
            enhancer = takeProviders?.second ?: enhancer,
        )
        // Callers hold [lock], and claimTerminal and setStateIfCurrent wait on it. So no pipeline
        // event can claim or change state until this method has sealed the take and stored [job].
        val launched = scope.launch {
            // A streamed take's Soniox outcome picks the pipeline entry; every other take is
            // transcribed from the recorded audio.
            val outcome = coordinator?.awaitOutcome()
            val events = when {
                outcome is WindowsSonioxTakeOutcome.Accepted -> pipeline.runPretranscribed(
                    raw = outcome.result.text,
                    snapshot = frozenDictionary,
                    enhanceEnabled = !command,
                    mode = frozenMode,
                    context = routingContext,
                    effectiveLanguage = DictationPipeline.resolveChunkedLanguage(
                        frozenLanguages, outcome.result.detectedLanguage,
                    ).ifEmpty { "en" },
                    romanize = frozenRomanize,
                    takeId = liveTake?.takeContext?.takeId,
                    reinforcementExcludedTerms = outcome.contextTerms,
                )
                // The audio is saved: a parked or journal-only take finishes in durable recovery.
                outcome is WindowsSonioxTakeOutcome.Parked ||
                    (outcome is WindowsSonioxTakeOutcome.GroqAuthorized && outcome.journalOnly) -> {
                    onDurableRecoveryNeeded()
                    val reason = (outcome as? WindowsSonioxTakeOutcome.Parked)?.reason
                    flowOf(PipelineEvent.Failed(
                        "Audio saved — finishing in the background" + (reason?.let { " ($it)" } ?: ""),
                    ))
                }
                outcome == WindowsSonioxTakeOutcome.Discarded -> {
                    onDurableRecoveryNeeded()
                    if (claimTerminal(gen)) {
                        detachLive(gen)
                        setStateIfCurrent(gen, DictationState.Idle)
                    }
                    return@launch
                }
                else -> pipeline.run(
                    audioWav = wav,
                    snapshot = frozenDictionary,
                    mode = frozenMode,
                    enhanceEnabled = !command,
                    context = routingContext,
                    languages = frozenLanguages,
                    romanize = frozenRomanize,
                    takeContext = liveTake?.takeContext,
                    timingTrace = trace,
                    durableCheckpointSink = liveTake,
                )
            }
            try {
                events.collect { event -> onEvent(gen, slate, command, noteId, wav, routingContext, lease, owner, liveTake, event) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // The pipeline emits Failed before it rethrows, which usually settled the take;
                // any other failure settles it here.
                if (claimTerminal(gen)) {
                    detachLive(gen)
                    setStateIfCurrent(
                        gen,
                        DictationState.Failed(liveTake?.durabilityFailureMessage() ?: e.message ?: "dictation failed"),
                    )
                }
            }
        }
        // When Soniox streamed the canonical capture, seal those blocks; otherwise the drained samples.
        val durableAudio =
            if (coordinator != null && canonical != null) {
                // The canonical blocks are concatenated in order: blocks of 1,600 and 800 samples
                // give one array of 2,400.
                val total = canonical.sumOf { it.size }
                FloatArray(total).also { destination ->
                    var offset = 0
                    canonical.forEach { chunk -> chunk.copyInto(destination, offset); offset += chunk.size }
                }
            } else {
                samples
            }
        // canonicalAudio tells the durable take which of the two sample sources it sealed.
        liveTake?.sealAfterStop(durableAudio, captureExactPcm = coordinator != null && canonical != null)
        job = launched
        return launched
    }

    /** Handles one pipeline event of take [gen]; terminal events claim the take at most once. */
    @Suppress("CyclomaticComplexMethod")
    internal suspend fun onEvent(
        gen: Int,
        slate: Boolean,
        command: Boolean,
        noteId: String?,
        wav: ByteArray,
        context: DestinationContext?,
        lease: TextInserter.InsertionLease?,
        owner: DurableTakeOwner?,
        take: WindowsDurabilityCoordinator.LiveTake?,
        event: PipelineEvent,
    ) {
        // An owner switch or an inactive durable take turns any event into an abandon: the first
        // event to claim the take goes idle. Later events, and non-terminal ones that lose the
        // claim, are simply dropped.
        if (!isCurrentOwner(owner) || (take != null && !take.isActive)) {
            if (claimTerminal(gen)) {
                detachLive(gen)
                setStateIfCurrent(gen, DictationState.Idle)
            }
            return
        }
        when (event) {
            is PipelineEvent.FinalTranscript -> setStateIfCurrent(gen, DictationState.Cleaning(event.text))

            is PipelineEvent.CleaningStarted,
            is PipelineEvent.CleanedDelta,
            is PipelineEvent.OfflineFallback,
            is PipelineEvent.QueuedForRetry,
            is PipelineEvent.Partial -> Unit

            is PipelineEvent.Completed -> {
                if (command) {
                    // Command Mode: hand the transcript to [onCommandResult]; no transform,
                    // insert, audio or result callbacks.
                    if (claimTerminal(gen)) {
                        // Rechecked after the claim, so a command transcript is never handed to a
                        // different owner.
                        if (!isCurrentOwner(owner)) { detachLive(gen); setStateIfCurrent(gen, DictationState.Idle); return }
                        runCatching { onCommandResult(event.result.cleanedText) }
                        detachLive(gen)
                        setStateIfCurrent(gen, DictationState.Done(event.result))
                    }
                    return
                }
                // Normal takes pass through the auto-transform; Slate keeps the cleaned text.
                val asrRaw = event.result.cleanedText
                // The per-owner transform takes precedence over the default one. The result is
                // copied only when the text actually changed.
                val afterTransform = when {
                    slate -> event.result
                    owner != null && applyAutoTransformForOwner != null -> {
                        val transformed = applyAutoTransformForOwner.invoke(owner, asrRaw, context)
                        if (transformed == asrRaw) event.result else event.result.copy(cleanedText = transformed)
                    }
                    else -> {
                        val transformed = applyAutoTransform(asrRaw, context)
                        if (transformed == asrRaw) event.result else event.result.copy(cleanedText = transformed)
                    }
                }
                // The claim comes after the transform because the transform suspends. A cancel or
                // newer take during it bumps the generation or phase, and the result is then
                // dropped instead of delivered.
                if (!claimTerminal(gen)) return          // canceled/superseded: result dropped
                // Checked again after the claim because the suspended transform gave the owner or
                // the durable take time to change.
                if (!isCurrentOwner(owner) || (take != null && !take.isActive)) {
                    detachLive(gen)
                    setStateIfCurrent(gen, DictationState.Idle)
                    return
                }
                val delivered = afterTransform.cleanedText
                var insertedText = false
                var audioDone = false

                try {
                    if (slate) {
                        val slateDelivered = if (take != null) {
                            // withActive is expected to give null when the block did not run
                            // against an active take. Only a non-null result counts as delivered.
                            take.withActive {
                                check(isCurrentOwner(owner)) { "take owner changed before Slate delivery" }
                                onSlateResult(afterTransform, noteId)
                            } != null
                        } else if (isCurrentOwner(owner)) {
                            onSlateResult(afterTransform, noteId)
                            true
                        } else {
                            false
                        }
                        // An undelivered Slate result returns here, skipping the Done state, the
                        // audio commit and detachLive.
                        if (!slateDelivered) return
                        setStateIfCurrent(gen, DictationState.Done(afterTransform))
                    } else {
                        val pasted = when {
                            // Empty text counts as pasted without touching the inserter.
                            // insertedText stays false, so [onInserted] is not called.
                            delivered.isEmpty() -> true
                            take == null -> inserter.insert(delivered)
                            // A durable take inserts only through the lease captured at start, and
                            // only while that lease is fresh. A missing or stale lease refuses the
                            // insert, and the take is captured to the slate.
                            lease != null && lease.isFresh() -> inserter.insert(delivered, lease)
                            else -> false
                        }
                        // Returning here skips the audio/result commit and the durable ACK for a
                        // take whose owner changed or whose durable take went inactive during the
                        // insert.
                        if (!isCurrentOwner(owner) || (take != null && !take.isActive)) {
                            return
                        }
                        if (pasted) {
                            setStateIfCurrent(gen, DictationState.Done(afterTransform))
                            insertedText = delivered.isNotEmpty()
                        } else {
                            // Insertion was refused: the text stays in the slate.
                            setStateIfCurrent(gen, DictationState.CapturedToSlate(afterTransform))
                            onInsertFailed(afterTransform)
                        }
                    }
                    // [onResult] runs only after the audio commit succeeds. The default [onAudio]
                    // path always counts as committed; the per-owner path reports its own success.
                    val commitVisible: () -> Boolean = {
                        take?.requestDurableClip()
                        val audioCommitted = if (owner != null && onAudioForOwner != null) {
                            onAudioForOwner.invoke(owner, afterTransform, wav, take?.takeContext?.takeId)
                        } else {
                            onAudio(afterTransform, wav, take?.takeContext?.takeId)
                            true
                        }
                        audioDone = audioCommitted
                        if (audioCommitted) {
                            onResult(afterTransform, asrRaw)
                        }
                        audioCommitted
                    }
                    // With a durable take, the commit runs inside withActive, so it cannot run
                    // against a deactivated take. Without one it runs only while the owner is
                    // unchanged.
                    val visibleCommitted =
                        if (take != null) take.withActive(commitVisible) == true
                        else if (isCurrentOwner(owner)) commitVisible()
                        else false
                    if (!visibleCommitted) return
                    // [onInserted] fires only after the visible commit, so text that was pasted
                    // but not committed never reaches it.
                    if (insertedText) {
                        onInserted(delivered)
                    }
                    finalizeDurableTake(take, owner)
                } catch (e: CancellationException) {
                    // Coroutine cancellation is rethrown so cancel() stops delivery instead of
                    // being handled as a failed insert.
                    throw e
                } catch (e: Throwable) {
                    if (audioDone) {
                        // Audio and result were already committed; only the take is finished.
                        finalizeDurableTake(take, owner)
                    } else {
                        // Delivery failed: keep the text in the slate and still commit audio and result.
                        setStateIfCurrent(gen, DictationState.CapturedToSlate(afterTransform))
                        runCatching { onInsertFailed(afterTransform) }
                        // Every callback here is wrapped, so a second failure cannot escape. A
                        // throwing audio commit counts as not committed, which skips [onResult] and
                        // the durable ACK.
                        val commitRecovered: () -> Boolean = {
                            take?.requestDurableClip()
                            val audioCommitted = runCatching {
                                if (owner != null && onAudioForOwner != null) {
                                    onAudioForOwner.invoke(owner, afterTransform, wav, take?.takeContext?.takeId)
                                } else {
                                    onAudio(afterTransform, wav, take?.takeContext?.takeId)
                                    true
                                }
                            }.getOrDefault(false)
                            if (audioCommitted) {
                                runCatching { onResult(afterTransform, asrRaw) }
                            }
                            audioCommitted
                        }
                        val recoveredCommitted =
                            if (take != null) take.withActive(commitRecovered) == true
                            else if (isCurrentOwner(owner)) commitRecovered()
                            else false
                        if (recoveredCommitted) finalizeDurableTake(take, owner)
                    }
                }
                // Only the paths that reach this line detach. The early returns above leave the
                // per-take fields for cancel() or the next take to reset.
                detachLive(gen)
            }

            is PipelineEvent.NoSpeech -> if (claimTerminal(gen)) {
                // Nothing to deliver; keep the sealed audio durable for a manual retry.
                if (take != null && owner != null) {
                    // A non-null take can only come from durability.begin, so [durability] is set
                    // whenever this branch runs.
                    val coordinator = requireNotNull(durability)
                    val retained = coordinator.checkpointNoSpeechForManualRetry(take.takeContext.takeId, owner)
                    finalizeNoSpeechDurableTake(take, owner, retained)
                }
                // Runs for no-speech takes with or without a durable take.
                detachLive(gen); setStateIfCurrent(gen, DictationState.Idle)
            }

            is PipelineEvent.Failed -> if (claimTerminal(gen)) {
                detachLive(gen)
                // A durable-take failure message takes precedence over the pipeline's own message.
                setStateIfCurrent(gen, DictationState.Failed(take?.durabilityFailureMessage() ?: event.message))
            }
        }
    }

    // Only one terminal event per generation can claim the take. A cancel, a shutdown or a newer
    // take bumps [generation], so stale work always gets false here.
    private fun claimTerminal(gen: Int): Boolean = synchronized(lock) {
        if (gen != generation || phase != Phase.PROCESSING) false else {
            phase = Phase.IDLE
            true
        }
    }

    private fun setStateIfCurrent(gen: Int, state: DictationState) {
        synchronized(lock) { if (gen == generation) _state.value = state }
    }

    private fun finalizeDurableTake(
        take: WindowsDurabilityCoordinator.LiveTake?,
        owner: DurableTakeOwner?,
    ) {
        take ?: return
        // Runs off the caller on the IO dispatcher. Any failure, including the 20 s wait on the
        // finalize future, is swallowed by runCatching, leaving the remaining operations
        // unacknowledged.
        scope.launch(Dispatchers.IO) { runCatching {
            if (!isCurrentOwner(owner) || !take.isActive) {
                error("take owner changed before ACK")
            }
            val operationsToAck =
                take.finalizeVisibleResult(
                    historyCommitted = true,
                    statsAndLearningCommitted = true,
                ).get(20, TimeUnit.SECONDS)
            // Acknowledge through the owner's backend, else the default transcriber's; without
            // a backend nothing is acknowledged remotely.
            val backend = owner?.let { providersForOwner?.invoke(it) }?.first as? BackendProvider
                ?: (transcriber as? BackendProvider)
                ?: return@runCatching
            // Owner and activity are rechecked before each operation, so an owner switch mid-loop
            // stops the remaining ACKs.
            operationsToAck.forEach { operationKind ->
                if (!isCurrentOwner(owner) || !take.isActive) error("take owner changed before ACK")
                // Local-only operations are marked acked without any remote call.
                if (SonioxDurableWinner.isLocalOnlyOperation(operationKind)) {
                    take.markAcked(operationKind)
                    return@forEach
                }
                // A missing outbox, manifest, checkpoint or identity skips that operation without
                // marking it acked.
                val coordinator = durability ?: return@forEach
                val outbox = coordinator.outbox ?: return@forEach
                val manifest = outbox.read(take.takeContext.takeId) ?: return@forEach
                val checkpoint =
                    manifest.operations.firstOrNull { it.operationKind == operationKind }
                        ?: return@forEach
                val operation = checkpoint.identity(manifest.takeId) ?: return@forEach
                backend.acknowledgeOperation(operation)
                take.markAcked(operationKind)
            }
        } }
    }

    /** Waits off the caller's thread for the no-speech checkpoint; if it cannot be confirmed
     *  while the owner is unchanged, asks for durable recovery. */
    private fun finalizeNoSpeechDurableTake(
        take: WindowsDurabilityCoordinator.LiveTake,
        owner: DurableTakeOwner,
        retained: CompletableFuture<List<String>>,
    ) {
        scope.launch(Dispatchers.IO) {
            // A timeout or a failed future both count as unconfirmed. Recovery is requested only
            // while the same owner is signed in and the take is still active.
            val checkpointed = runCatching { retained.get(20, TimeUnit.SECONDS) }.isSuccess
            if (!checkpointed && isCurrentOwner(owner) && take.isActive) {
                onDurableRecoveryNeeded()
            }
        }
    }


    // Clears only when [gen] is still current, so a finishing old take never wipes a newer take's
    // durable state, owner, trace or lease.
    private fun detachLive(gen: Int) {
        synchronized(lock) {
            if (gen == generation) {
                liveDurability = null
                liveOwner = null
                takeTimingTrace = null
                insertionLease = null
            }
        }
    }

    // Without [ownerProvider] every owner, including null, counts as current. With it, a null
    // owner never matches.
    internal fun isCurrentOwner(owner: DurableTakeOwner?): Boolean =
        ownerProvider == null || (owner != null && ownerProvider.invoke() == owner)


    // ── Listen watchdog ────────────────────────────────────────────────────────────

    /** Relay for the capture layer's per-buffer signal: feeds [ListenWatchdog]; idle rungs and
     *  the session warning become the idle prompt, while an idle or session stop stops the
     *  take through [stopAndProcess]. */
    private fun onWatchdogBuffer(isSpeech: Boolean, sampleCount: Int) {
        // Late buffers after clearWatchdog find null here and are ignored.
        val guard = watchdog ?: return
        for (event in guard.onBuffer(isSpeech, sampleCount)) {
            when (event) {
                is ListenWatchdogEvent.IdlePrompt -> {
                    // Levels other than 1 and 2 all show the final warning.
                    _idlePrompt.value = when (event.level) {
                        1 -> "Still there? I'm listening…"
                        2 -> "Still listening — speak any time."
                        else -> "I'll wrap up soon if it stays quiet."
                    }
                }
                ListenWatchdogEvent.IdleCleared -> _idlePrompt.value = null
                ListenWatchdogEvent.SessionWarning -> {
                    _idlePrompt.value = "About 2 minutes left…"
                }
                ListenWatchdogEvent.IdleStop, ListenWatchdogEvent.SessionStop -> {
                    _idlePrompt.value = null
                    // Stops through the locked public path. A second stop event finds the take no
                    // longer recording and does nothing.
                    scope.launch { stopAndProcess() }
                }
            }
        }
    }

    // Clears the callbacks and the prompt together, so no stale caption outlives the recording.
    private fun clearWatchdog() {
        audio.onBuffer = null
        audio.onDeviceFallback = null
        watchdog = null
        _idlePrompt.value = null
    }

    private enum class Phase { IDLE, RECORDING, PROCESSING }
}
