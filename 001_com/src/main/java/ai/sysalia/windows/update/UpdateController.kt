package ai.sysalia.windows.update

import ai.sysalia.windows.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Stages the newest available build and performs at most one successful swap followed by exit.
 */
class UpdateController(
    private val check: suspend () -> UpdateDecision,
    private val prepare: suspend (WindowsRelease) -> WindowsUpdateInstaller.Prepared?,
    private val swap: (WindowsUpdateInstaller.Prepared, Boolean /*relaunch*/) -> Boolean,
    private val scope: CoroutineScope,
    private val isIdle: () -> Boolean,
    private val notify: (title: String, body: String) -> Unit = { _, _ -> },
    private val exitApp: () -> Unit = { exitProcess(0) },
    private val addShutdownHook: (Runnable) -> Unit = { Runtime.getRuntime().addShutdownHook(Thread(it)) },
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    private val mandatoryRetryMs: Long = MANDATORY_RETRY_MS,
) {
    // Volatile because the shutdown hook reads this on its own thread, so the hook applies
    // whichever build was staged last.
    @Volatile private var staged: WindowsUpdateInstaller.Prepared? = null
    @Volatile private var hookRegistered = false
    // Once a mandatory update is staged, the loop in start() retries applying it on the short
    // mandatory interval until the app is idle, instead of relying on the hourly probe.
    @Volatile private var pendingMandatory = false
    // Guards the single swap+exit: set by whichever path fires first (user "Update now", an idle
    // mandatory apply, or the quit backstop), so the others no-op instead of double-exiting.
    private val applied = AtomicBoolean(false)

    /**
     * Release of a staged update WAITING for the user to choose "Update now" (or to quit, which
     * applies it via the backstop). Null until an update stages; the UI keys off this to show the
     * in-app prompt. Mandatory updates never set this.
     */
    private val _updateReady = MutableStateFlow<WindowsRelease?>(null)
    val updateReady: StateFlow<WindowsRelease?> = _updateReady.asStateFlow()

    fun start() {
        // First tick runs immediately; after that the wait is picked per iteration — the
        // hourly cadence normally, the 30s mandatory retry once a mandatory update has
        // staged — so the two rates coexist on the one loop.
        scope.launch {
            while (isActive) {
                // Catching here keeps the loop alive: a failed check or prepare is logged and
                // tried again after the next delay.
                try { tick() } catch (e: Throwable) { Log.i("update", "tick failed: ${e.message}") }
                delay(if (pendingMandatory) mandatoryRetryMs else intervalMs)
            }
        }
    }

    internal suspend fun tick() {
        // A mandatory update is staged and waiting to apply: don't re-check or re-download,
        // just retry the apply.
        if (pendingMandatory) { applyMandatoryIfIdle(); return }
        val decision = check()
        if (decision !is UpdateDecision.Available) return
        val stagedBuild = staged?.release?.build
        // Only a strictly newer build is downloaded again; an equal build number counts as already
        // staged.
        if (stagedBuild != null && stagedBuild >= decision.release.build) {
            // Already staged this build (or newer) — don't re-download, but a mandatory one can
            // still be applied now (e.g. it staged earlier as optional).
            if (decision.mandatory) { pendingMandatory = true; applyMandatoryIfIdle() }
            return
        }
        // A failed prepare keeps any earlier staging, and the next tick tries again.
        val prepared = prepare(decision.release) ?: return
        staged = prepared
        // Mandatory: apply as soon as the app is idle instead of waiting for a quit/backstop.
        if (decision.mandatory) { pendingMandatory = true; applyMandatoryIfIdle(); return }
        // Don't swap automatically. Stage now, then prompt (shown by the UI via updateReady) or
        // apply on the next quit through a one-time shutdown-hook backstop, so the staged update
        // is never lost.
        _updateReady.value = prepared.release
        // Later stagings only replace staged and updateReady; the hook and the notification happen
        // once.
        if (!hookRegistered) {
            hookRegistered = true
            // On quit the swap runs without relaunch. The compareAndSet stops a second swap if
            // applyNow or a mandatory apply already fired.
            addShutdownHook(Runnable { staged?.let { if (applied.compareAndSet(false, true)) swap(it, false) } })
            // Prompt once via notification.
            notify("Sysalia", "Update ready — restart Sysalia to apply.")
            Log.i("update", "staged build ${prepared.release.build} (prompt + apply-on-quit backstop)")
        }
    }

    /**
     * User clicked "Update now": swap with relaunch, then exit. No-op if nothing is staged or an
     * apply already fired; if the swap fails, a later apply may try again.
     */
    fun applyNow() {
        val p = staged ?: return
        if (!applied.compareAndSet(false, true)) return
        // Short status notice so the user knows why the window closes.
        notify("Sysalia", "Updating Sysalia…")
        Log.i("update", "applying build ${p.release.build} on user request")
        // Clearing the flag after a failed swap lets the quit hook, a later click or the mandatory
        // retry try again.
        if (swap(p, true)) exitApp() else applied.set(false)
    }

    /** Apply a staged mandatory update as soon as the app is idle; otherwise wait for the next tick. */
    private fun applyMandatoryIfIdle() {
        val p = staged ?: return
        // While busy, pendingMandatory stays set, so start() retries after mandatoryRetryMs.
        if (!isIdle()) return
        if (!applied.compareAndSet(false, true)) return
        notify("Sysalia", "Updating Sysalia…")
        Log.i("update", "applying mandatory build ${p.release.build}")
        if (swap(p, true)) exitApp() else applied.set(false)
    }

    companion object {
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, one hour.
         */
        const val DEFAULT_INTERVAL_MS = 60L * 60L * 1000L
        // How often to retry applying a staged mandatory update once one is waiting on idle.
        const val MANDATORY_RETRY_MS = 30_000L
    }
}
