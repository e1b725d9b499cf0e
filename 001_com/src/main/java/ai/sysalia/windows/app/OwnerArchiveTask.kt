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

internal class OwnerArchiveTask(
  private val durableOwner: AtomicReference<DurableTakeOwner?>,
  private val takeOwner: DurableTakeOwner,
  private val backend: Backend.Wiring,
  private val takeUid: String,
  private val config: SupabaseConfig,
  private val authenticatedDurableOwner: () -> DurableTakeOwner?,
  private val clipStore: ClipStore,
  private val historyStore: HistoryStore,
  private val ffmpeg: () -> File?,
  private val stableTakeId: String?,
  private val durability: WindowsDurabilityCoordinator,
  private val id: String,
  private val clipSync: ClipSync,
  private val clipCacheDir: Path,
  private val durableClipArchiveFence: DurableClipArchiveFence,
  private val wavPath: Path,
) {
  suspend fun run() {
    // Only archive while the take's owner is still the signed-in user.
    if (durableOwner.get() != takeOwner || backend.session.session.value?.userId != takeUid) return
    val ownerStorage = ClipStorage(config, WindowsOwnerBoundTokenProvider(takeOwner, authenticatedDurableOwner, backend.session), backend.httpClient)
    val ownerArchiver = ClipArchiver(ownerStorage, clipStore, historyStore, ffmpeg, { clipSync.pushSoon() }, { clipCacheDir })
    // Without a stable take id the archive runs directly, outside the fence, and any failure is
    // discarded by runCatching.
    if (stableTakeId == null) {
      runCatching { ownerArchiver.archive(wavPath, id, takeUid) }; return
    }
    // The owner is read again after storage and archiver are built; if it changed since the first
    // check, currentOwner is null and nothing is archived.
    val currentOwner = durableOwner.get()?.takeIf { it == takeOwner }
    val manifest = durability.outbox.read(id)
    // The fenced archive runs only while the take keeps this owner and the outbox holds a manifest
    // for id; errors are discarded.
    if (currentOwner != null && manifest != null) runCatching { durableClipArchiveFence.run(id, currentOwner, ownerStorage, ownerArchiveFenceWork(ownerArchiver, wavPath, id, takeUid, manifest, durability, currentOwner, config, authenticatedDurableOwner, backend)) }
  }
}
