/*
 * Archives a finished take's WAV through storage whose tokens are tied to one durable owner. Two
 * guards run first, then an owner-bound ClipStorage and a ClipArchiver are built. The path then
 * splits: takes without a stable id go straight to the archiver, and the others go through the
 * durable outbox manifest inside the fence. Both paths share the same storage, archiver and HTTP
 * client.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.audio.ClipArchiver
import ai.sysalia.windows.audio.DurableClipArchiveFence
import ai.sysalia.windows.auth.WindowsOwnerBoundTokenProvider
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.sync.ClipSync

import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SupabaseConfig

import java.io.File
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/**
 * Archive one take's audio with clip storage bound to [takeOwner].
 *
 * Nothing happens unless [takeOwner] is still the current durable owner and the live
 * session still belongs to [takeUid]. A take without a stable id is archived directly.
 * Otherwise, when the owner is still current and a durable outbox manifest exists for
 * [id], the archive runs inside [durableClipArchiveFence]. Failures are swallowed.
 */
internal suspend fun archiveOwnedTake(
    durableOwner: AtomicReference<DurableTakeOwner?>,
    takeOwner: DurableTakeOwner,
    backend: Backend.Wiring,
    takeUid: String,
    config: SupabaseConfig,
    authenticatedDurableOwner: () -> DurableTakeOwner?,
    clipStore: ClipStore,
    historyStore: HistoryStore,
    ffmpeg: () -> File?,
    stableTakeId: String?,
    durability: WindowsDurabilityCoordinator,
    id: String,
    clipSync: ClipSync,
    clipCacheDir: Path,
    durableClipArchiveFence: DurableClipArchiveFence,
    wavPath: Path,
) {
    // Owners are compared with equals, so a change of owner since the take began stops here before
    // any storage is created.
    if (durableOwner.get() != takeOwner) return
    if (backend.session.session.value?.userId != takeUid) return
    // The token provider is bound to takeOwner, so uploads authenticate as that owner even if the
    // session changes later, and reuse the backend's HTTP client.
    val ownerStorage = ClipStorage(
        config,
        WindowsOwnerBoundTokenProvider(
            takeOwner,
            authenticatedDurableOwner,
            backend.session,
        ),
        backend.httpClient,
    )
    // The archiver receives callbacks rather than values. Each finished archive nudges clipSync to
    // push soon, and the cache directory is read only when the archiver asks for it.
    val ownerClipArchiver = ClipArchiver(
        ownerStorage,
        clipStore,
        historyStore,
        ffmpeg,
        { clipSync.pushSoon() },
        { clipCacheDir },
    )
    // The stable id decides the path, and only this branch skips both the outbox and the fence.
    if (stableTakeId == null) {
        runCatching { ownerClipArchiver.archive(wavPath, id, takeUid) }
        return
    }
    // Reading the owner again yields null if it no longer equals takeOwner, which skips the fenced
    // archive.
    val currentCompletionOwner = durableOwner.get()?.takeIf { it == takeOwner }
    // For a stable take with no manifest under id, nothing is archived and the call returns
    // silently.
    val manifest = durability.outbox.read(id)
    if (currentCompletionOwner != null && manifest != null) {
        runCatching {
            durableClipArchiveFence.run(id, currentCompletionOwner, ownerStorage) {
                ownerClipArchiver.archiveClipDurably(
                    wavPath, id, currentCompletionOwner, manifest, durability, config,
                    authenticatedDurableOwner, backend, this,
                )
            }
        }
    }
}
