/*
 * Keeps the Windows app updated in the background by running a check, download, stage and apply
 * pipeline on the injected coroutine scope. The periodic loop from start and the on-demand
 * checkNow both run tick under one mutex, so only one pipeline runs at a time. tick reports
 * progress through checkState; for a normal release it also publishes updateReady and arms a
 * one-time shutdown hook. The fields staged, pendingMandatory and applied are shared by the loop,
 * UI calls and the shutdown-hook thread, and once a mandatory release is pending every later tick
 * only retries applying it.
 */
package ai.sysalia.windows.update

import ai.sysalia.windows.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Orchestrates **background** updates for the Windows app:
 *
 *  - normal release: download, stage, notify ("Update ready"), and apply either on request
 *    ([applyNow]) or on quit through a JVM shutdown hook
 *  - mandatory release: applies as soon as [isIdle] reports no transform in flight,
 *    re-checking every [mandatoryRetryMs] until then
 *
 * The check, the download, the swap, the idle signal and the process-exit trigger are all
 * injected. Failures are shown through [checkState] plus a `Log.i` breadcrumb.
 */
class UpdateController(
  private val check: suspend () -> UpdateDecision,
  /** Download a release; `null` on failure. */
  private val prepare: suspend (WindowsRelease) -> WindowsUpdateInstaller.Prepared?,
  /** Apply the staged release. true = applied. */
  private val swap: (WindowsUpdateInstaller.Prepared, Boolean) -> Boolean,
  private val scope: CoroutineScope,
  /** True when no transform is in flight (the running build is never replaced
   *  mid-transform). */
  private val isIdle: () -> Boolean,
  private val notify: (title: String, text: String) -> Unit = { _, _ -> },
  private val exitApp: () -> Unit = { exitProcess(0) },
  private val addShutdownHook: (Runnable) -> Unit =
    { Runtime.getRuntime().addShutdownHook(Thread(it)) },
  private val intervalMs: Long = DEFAULT_INTERVAL_MS,
  private val mandatoryRetryMs: Long = MANDATORY_RETRY_MS,
  /** Free bytes on the install drive; an update needs about [DISK_MARGIN]× the package
   *  size. */
  private val freeBytes: () -> Long = { Long.MAX_VALUE },
) {
  // The most recent result of prepare. It is volatile because the shutdown hook reads it on its
  // own thread.
  @Volatile private var staged: WindowsUpdateInstaller.Prepared? = null
  // Guards the shutdown-hook registration and the "Update ready" notification, so each happens at
  // most once per controller.
  @Volatile private var hookRegistered = false
  // Nothing in this class ever clears this flag. While it is set, tick skips checking, and the
  // loop waits mandatoryRetryMs instead of intervalMs.
  @Volatile private var pendingMandatory = false
  // A compare-and-set gate shared by applyNow, applyMandatoryIfIdle and the shutdown hook, so only
  // one of them can start a swap. It is reset only when an immediate swap fails.
  private val applied = AtomicBoolean(false)

  private val _updateReady = MutableStateFlow<WindowsRelease?>(null)
  /** A release downloaded and staged — drives the "Update ready" prompt. */
  val updateReady: StateFlow<WindowsRelease?> = _updateReady.asStateFlow()

  private val _check = MutableStateFlow<UpdateCheck>(UpdateCheck.Idle)
  /** The check lifecycle — drives the manual "Check for updates" UI (spinner,
   *  wait copy, one-shot results). */
  val checkState: StateFlow<UpdateCheck> = _check.asStateFlow()

  /** Serialises the two check triggers ([checkNow] vs the [start] loop) so they never run
   *  two pipelines at once — a manual press that loses the race gets `null`. */
  private val tickLock = Mutex()

  /** Run the initial check, then re-check every [intervalMs] ([mandatoryRetryMs] while a
   *  mandatory update waits to apply). Each tick is exception-isolated. */
  fun start() {
    scope.launch {
      while (isActive) {
        tickLock.withLock {
          try {
            tick()
          } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope ends the loop instead of being reported as a
            // failed check.
            throw e
          } catch (e: Exception) {
            Log.i("update", "tick failed: ${e.message}")
            _check.value = UpdateCheck.Failed(CHECK_FAILED)
          }
        }
        // With the defaults, a normal wait is 3,600,000 ms and a wait while a mandatory update is
        // pending is 30,000 ms.
        delay(if (pendingMandatory) mandatoryRetryMs else intervalMs)
      }
    }
  }

  /**
   * One on-demand check (the "Check for updates" entry points): drives [checkState] through
   * the whole lifecycle and returns the resulting state — [UpdateCheck.UpToDate],
   * [UpdateCheck.Failed], or when an update was staged, [UpdateCheck.Idle] with `updateReady`
   * filled (a *mandatory* one returns [UpdateCheck.Installing]). Returns `null` if a check is
   * already running.
   */
  suspend fun checkNow(): UpdateCheck? {
    // tryLock does not wait, so a press during a running tick returns null right away instead of
    // queueing a second pipeline.
    if (!tickLock.tryLock()) return null
    try {
      try {
        tick()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.i("update", "manual check failed: ${e.message}")
        _check.value = UpdateCheck.Failed(CHECK_FAILED)
      }
      // This is read while the lock is still held, so it reflects this call's tick and not a later
      // loop tick.
      return _check.value
    } finally {
      tickLock.unlock()
    }
  }

  /** Waits for any running check to finish and returns the current check state. */
  suspend fun awaitCurrentCheck(): UpdateCheck = tickLock.withLock { _check.value }

  /** One pass of the update pipeline: check, download and stage, then apply or prompt. */
  internal suspend fun tick() {
    // Once a mandatory build is staged, there is nothing more to check or download; only the
    // idle-gated apply is retried.
    if (pendingMandatory) {
      applyMandatoryIfIdle()
      return
    }
    _check.value = UpdateCheck.Checking
    val decision = check()
    if (decision !is UpdateDecision.Available) {
      // An Unreachable decision shows the check-failed copy. Any other decision that is not
      // Available counts as up to date.
      _check.value =
        if (decision is UpdateDecision.Unreachable) UpdateCheck.Failed(CHECK_FAILED) else UpdateCheck.UpToDate
      return
    }
    // Already staged this build (or a newer one): don't download it again.
    val stagedBuild = staged?.release?.build
    // For example, with build 42 staged, an offer of build 41 or 42 skips the download, while an
    // offer of build 43 downloads again.
    if (stagedBuild != null && stagedBuild >= decision.release.build) {
      _check.value = if (decision.mandatory) UpdateCheck.Installing else UpdateCheck.Idle
      if (decision.mandatory) {
        pendingMandatory = true
        applyMandatoryIfIdle()
      }
      return
    }
    // lowOnDisk sets the disk-space failure state itself, so returning here leaves that message
    // showing.
    if (lowOnDisk(decision.release)) return
    _check.value = UpdateCheck.Downloading
    val prepared = prepare(decision.release)
    if (prepared == null) {
      // A download that ran out of space reports the disk message instead.
      if (!lowOnDisk(decision.release)) {
        _check.value = UpdateCheck.Failed(DOWNLOAD_FAILED, title = UPDATE_FAILED_TITLE)
      }
      return
    }
    // Stored before the mandatory branch because applyMandatoryIfIdle reads staged.
    staged = prepared
    if (decision.mandatory) {
      _check.value = UpdateCheck.Installing
      pendingMandatory = true
      applyMandatoryIfIdle()
      return
    }
    _updateReady.value = prepared.release // drives the prompt
    _check.value = UpdateCheck.Idle       // the prompt, not the card, owns this state now
    // Arm apply-on-quit as a backstop for anyone who dismisses the staged prompt.
    if (!hookRegistered) {
      // Set before registering the hook, so a later tick never adds a second hook.
      hookRegistered = true
      addShutdownHook(Runnable {
        val p = staged
        // The hook swaps only if no other path has claimed the gate. It passes false, and ignores
        // the swap result during shutdown.
        if (p != null && applied.compareAndSet(false, true)) {
          swap(p, false)
        }
      })
      notify("Sysalia", "Update ready — restart Sysalia to apply.")
      Log.i("update", "staged build ${prepared.release.build} (prompt + apply-on-quit backstop)")
    }
  }

  /**
   * User pressed Restart now on the staged prompt: apply immediately and quit into the new
   * build. If the swap fails, Sysalia stays open and the update can be applied again.
   */
  fun applyNow() {
    val p = staged ?: return
    // A repeated press, or a press after the hook or a mandatory apply has claimed the gate, does
    // nothing.
    if (!applied.compareAndSet(false, true)) return
    notify("Sysalia", "Updating Sysalia…")
    Log.i("update", "applying build ${p.release.build} on user request")
    // On success the process exits so the new build can run. On failure the gate is released, so a
    // later press, mandatory retry or the hook can try again.
    if (swap(p, true)) exitApp() else applied.set(false)
  }

  private fun applyMandatoryIfIdle() {
    val prepared = staged ?: return
    // Returns without applying; the loop retries about mandatoryRetryMs later.
    if (!isIdle()) return // a transform is in flight
    if (!applied.compareAndSet(false, true)) return // backstop already applied it
    notify("Sysalia", "Updating Sysalia…")
    Log.i("update", "applying mandatory build ${prepared.release.build}")
    if (swap(prepared, true)) exitApp() else applied.set(false)
  }

  /**
   * Is there too little free space to receive [release]? Refusal sets [checkState] to
   * the "free up N MB" copy and is logged with free vs needed figures.
   */
  private fun lowOnDisk(release: WindowsRelease): Boolean {
    if (release.size <= 0) return false // package size unknown → nothing to gate on
    // For example, a 200 MB package needs 1000 MB free.
    val needed = release.size * DISK_MARGIN
    val free = freeBytes()
    if (free >= needed) return false
    // Needing 1000 MB gives exactly 10 blocks of 100 MB, shown as 1000. Needing 1150 MB rounds up
    // to 12 blocks, shown as 1200.
    val neededMb = (needed + 100 * MB - 1) / (100 * MB) * 100  // round up to the next 100 MB
    // The free space is shown in whole MB, rounded down.
    Log.i("update", "disk_full free_mb=${free / MB} need_mb=$neededMb")
    _check.value = UpdateCheck.Failed(
      "Free up about $neededMb MB on this PC, then try again.",
      title = "Not enough disk space",
    )
    return true
  }

  companion object {
    /**
     * A binary megabyte of 1,048,576 bytes, used for both the requirement and the free-space
     * figures.
     */
    private const val MB = 1024L * 1024L
    /** Headroom multiplier over the package size (see [freeBytes]). */
    const val DISK_MARGIN = 5L
    /** The headline for a failed update. */
    const val UPDATE_FAILED_TITLE = "Couldn't update Sysalia"
    const val DEFAULT_INTERVAL_MS = 60 * 60 * 1000L   // 1 hour
    const val MANDATORY_RETRY_MS = 30 * 1000L        // 30 s while blocked on a mandatory
    const val CHECK_FAILED = "Couldn't check for updates. Try again in a minute."
    const val DOWNLOAD_FAILED = "Couldn't download the update. Try again in a minute."
  }
}
