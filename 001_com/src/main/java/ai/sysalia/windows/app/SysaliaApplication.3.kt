package ai.sysalia.windows.app

import ai.sysalia.windows.audio.DurableClipArchiveFence
import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.auth.WindowsOwnerBoundTokenProvider
import ai.sysalia.windows.billing.BillingStore
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.data.SettingsStore
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.dictation.DeferredReinforcement
import ai.sysalia.windows.dictation.WindowsEditObserver
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.slate.AutoTitler
import ai.sysalia.windows.sync.ClipBlobStorage
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.sync.ClipSync
import ai.sysalia.windows.sync.SlateStore
import ai.sysalia.windows.sync.SlateSync
import ai.sysalia.windows.sync.SlateVersions
import ai.sysalia.windows.ui.LearnedChip
import com.telrivio.core.BackendProvider
import com.telrivio.core.DictationResult
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SlateCommand
import com.telrivio.core.SlateNoteRecord
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.WavEncoder
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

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
) {
    billingStore.refresh()  // new transcription -> refresh usage
    refreshStats()
    reinforcement.arm(
        finalText = result.cleanedText,
        rawTranscript = result.rawTranscript,
        // The vocabulary echo terms plus the canonical forms of recovered confusions.
        biasTerms = (result.biasTrace?.echoTerms ?: emptyList()) +
            (result.biasTrace?.recoveredConfusions ?: emptyList()).map { it.canonical },
        cleanedText = preTransformCleaned,
        recoveredConfusions = result.biasTrace?.recoveredConfusions ?: emptyList(),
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
    if (backend.session.isSignedIn()) {
        val id = slateStore.create(result.cleanedText, source = "captured")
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
 * for the routed note. No-op when signed out.
 */
private fun applyDictationToSlate(
    backend: Backend.Wiring,
    slateStore: SlateStore,
    slateSync: SlateSync,
    slateVersions: SlateVersions,
    autoTitler: AutoTitler,
    result: DictationResult,
    targetNoteId: String?,
) {
    if (backend.session.isSignedIn()) {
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
        }
    }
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

/** Start observing the user's edits of the typed text when learning from edits is enabled. */
private fun beginEditObservation(
    backend: Backend.Wiring,
    settings: SettingsStore,
    editObserver: WindowsEditObserver,
    text: String,
) {
    // Both a signed-in session and the learn-from-edits setting are required. Otherwise no
    // observation starts.
    if (backend.session.isSignedIn() && settings.learnFromEdits.value) editObserver.begin(text)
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
    ffmpeg: () -> Path?,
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
                archiveDurableClip(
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
