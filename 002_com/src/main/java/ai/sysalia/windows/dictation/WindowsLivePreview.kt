/*
 * Hosts at most one live dictation preview at a time and publishes its surface through two state
 * flows. A call to begin swaps in a new ticket and claims visibleGeneration right away. It then
 * queues mint on the single executor, which builds a LivePreviewController whose cleanup and
 * display callbacks are fenced by ticket identity and take owner. Text reaches that controller
 * only through sinkFor tasks on the same executor, so those tasks run after mint in FIFO order.
 * The revoke paths end the ticket, release the claim and then fire onRevoked, and dispose shuts
 * down the scope and executor for good.
 */
package ai.sysalia.windows.dictation

import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.LivePreviewController
import com.telrivio.core.LivePreviewController.EndReason
import com.telrivio.core.LivePreviewDisplay
import com.telrivio.core.PreviewCleanupResult
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Windows-native live preview host. It supplies a [LivePreviewDisplay] preview and keeps these
 * invariants:
 *
 * 1. An update reaches a controller only while its generation still owns the preview: each [begin]
 *    swaps in a fresh [Ticket]; [sinkFor] reads that ticket at delivery time, so a late update
 *    from a replaced or ended generation is inert.
 * 2. A preview cannot outlive its owning dictation take: [currentOwner] is re-checked before and
 *    after every cleanup and before a display is shown.
 * 3. Disable/dispose revoke the live controller synchronously.
 */
class WindowsLivePreview(
    /** The single owner authority: every authoritative take transition flips this. */
    private val currentOwner: () -> DurableTakeOwner?,
    /** Whether live preview is currently enabled; handed to every controller. */
    private val isEnabled: () -> Boolean,
    /**
     * Live preview toggle change-feed. When it reports `false`, every preview is revoked with
     * [EndReason.DISABLED]. Null for hosts that manage disable by revoking explicitly.
     */
    enabled: Flow<Boolean>? = null,
    private val log: (String) -> Unit = {},
    /**
     * "Can the preview surface be shown right now?" While this is false every cleanup
     * resolves [PreviewCleanupResult.Unavailable].
     */
    private val canDisplay: () -> Boolean = { true },
    /** Fired after every revoke with the revoked generation (null = surface-wide revoke).
     * The default is a no-op. */
    private val onRevoked: (generation: Int?) -> Unit = {},
    private val executor: ScheduledExecutorService = defaultExecutor(),
) {
    // The dispatcher is the preview executor, so the enabled collector and controller coroutines
    // share one thread with submitted tasks; SupervisorJob keeps one failed child from cancelling
    // the others.
    private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())

    // One ticket per begin call; the ticket lives from the swap until revoke, and mint attaches
    // its controller later on the executor.
    private class Ticket(val generation: Int, val owner: DurableTakeOwner) {
        val endReason = AtomicReference<EndReason?>(null)

        // Written by mint on the executor thread and read by revoke on caller threads, hence
        // volatile.
        @Volatile
        var controller: LivePreviewController? = null

        val revoked: Boolean
            get() = endReason.get() != null

        // The first reason wins; later revokes return here, so this path revokes the controller at
        // most once. When the controller is still null, mint replays the stored reason after
        // attaching it.
        fun revoke(reason: EndReason) {
            if (!endReason.compareAndSet(null, reason)) return
            controller?.revoke(reason)
        }
    }

    // The current generation's ticket; it is null after revoke or revokeAll clears it.
    private val ticket = AtomicReference<Ticket?>(null)
    private val disposed = AtomicBoolean(false)

    /** The generation that currently claims the preview surface; null once it is revoked. */
    private val _visibleGeneration = MutableStateFlow<Int?>(null)
    val visibleGeneration: StateFlow<Int?> = _visibleGeneration.asStateFlow()

    /** The preview surface, as last reported by the owning controller's display sink. */
    private val _view = MutableStateFlow<LivePreviewView?>(null)
    val view: StateFlow<LivePreviewView?> = _view.asStateFlow()

    init {
        // Revoke every preview as soon as the enabled feed reports false.
        enabled?.let { flow ->
            scope.launch { flow.collect { if (!it) revokeAll(EndReason.DISABLED) } }
        }
    }

    /**
     * Starts a preview for [generation], superseding any previous one. The controller itself is
     * created on the executor thread.
     *
     * [cleanup] is optional; without it the preview is never cleaned.
     *
     * @param owner the exact take this generation belongs to.
     */
    fun begin(
        generation: Int,
        owner: DurableTakeOwner,
        cleanup: (suspend (String) -> PreviewCleanupResult)? = null,
    ) {
        if (disposed.get()) return
        val next = Ticket(generation, owner)
        // The getAndSet is atomic, so two racing begins each supersede exactly the ticket they
        // replaced.
        val previous = ticket.getAndSet(next)
        previous?.revoke(EndReason.SUPERSEDED)
        // Claim the surface synchronously; submit() is FIFO, so mint() runs after any earlier work.
        _visibleGeneration.value = generation
        submit {
            mint(next, cleanup)
        }
    }

    /**
     * The display sink for [generation]. The returned lambda hands each update to the executor
     * and re-checks, at delivery time, that this generation still owns the preview ticket, so a
     * begin() swap is enough to make every outstanding sink inert.
     */
    fun sinkFor(generation: Int): (String) -> Unit = { text ->
        submit {
            // Example: after begin(3), an update from sinkFor(2) finds generation 3 here and is
            // dropped.
            val current = ticket.get()
            if (current != null && current.generation == generation && !current.revoked) {
                current.controller?.update(text)
            }
        }
    }

    /** Revokes [generation]'s preview if it still holds the ticket and releases its surface claim. */
    fun revoke(
        generation: Int,
        reason: EndReason,
    ) {
        val current = ticket.get()
        // A generation that no longer holds the ticket leaves the current ticket untouched, but
        // its surface claim is still released and reported below.
        if (current != null && current.generation == generation) {
            current.revoke(reason)
            // The compare-and-set clears the slot only if no begin swapped in a newer ticket
            // meanwhile.
            ticket.compareAndSet(current, null)
        }
        // The compareAndSet keeps a newer generation's claim from being wiped.
        _visibleGeneration.compareAndSet(generation, null)
        reportRevoked(generation)
    }

    /** Revokes whatever generation currently holds the ticket and releases the surface. */
    fun revokeAll(reason: EndReason) {
        // The ticket is taken and cleared in one step, so a ticket is never revoked twice through
        // this path.
        ticket.getAndSet(null)?.revoke(reason)
        _visibleGeneration.value = null
        reportRevoked(null)
    }

    /** Reports a revoke; a throwing callback is swallowed so it cannot unwind the revoke that ran first. */
    private fun reportRevoked(generation: Int?) {
        // runCatching catches the exception, so revoke and revokeAll still return normally.
        runCatching { onRevoked(generation) }
    }

    /** Host shutdown only. After this no future begin() can mint a controller. */
    fun dispose() {
        // Only the first call proceeds; repeated dispose calls return at once.
        if (!disposed.compareAndSet(false, true)) return
        // The revoke reaches the controller before the scope is cancelled. After executor
        // shutdown, submit and schedule absorb the rejection instead of throwing.
        revokeAll(EndReason.CANCEL)
        _view.value = null
        scope.cancel()
        executor.shutdown()
    }

    private fun mint(
        t: Ticket,
        cleanup: (suspend (String) -> PreviewCleanupResult)?,
    ) {
        // A ticket revoked before its mint task ran never gets a controller.
        if (t.revoked) return
        // Clear any surface left up by another generation.
        if (_view.value?.generation != t.generation) _view.value = null
        // Cleanup runs only while this take still owns the preview and the surface can be shown;
        // a result is discarded when the owner changed while the cleanup ran.
        val fenced: (suspend (String) -> PreviewCleanupResult)? =
            if (cleanup == null) {
                // With no cleanup the controller gets null and no cleanup work is scheduled.
                null
            } else {
                { text: String ->
                    if (currentOwner() == t.owner && canDisplay()) {
                        // The cleanup runs on the IO dispatcher so it cannot block the single
                        // preview thread, and execution resumes on the executor afterward.
                        val r = withContext(Dispatchers.IO) { cleanup(text) }
                        // The owner is checked a second time: if it changed from take A to take B
                        // while cleanup ran, the result is replaced with Unavailable.
                        if (currentOwner() == t.owner) r else PreviewCleanupResult.Unavailable
                    } else {
                        PreviewCleanupResult.Unavailable
                    }
                }
            }
        // lateinit lets the display callback compare against the controller being built before the
        // assignment completes.
        lateinit var controller: LivePreviewController
        controller =
            LivePreviewController(
                generation = t.generation,
                cleanup = fenced,
                scope = scope,
                log = log,
                // Cancellable tickers on the preview executor.
                schedule = { delayMs, fire ->
                    try {
                        // The returned function cancels with false, so a tick that is already
                        // running finishes and only pending ticks are dropped.
                        val future = executor.schedule(Runnable { fire() }, delayMs, TimeUnit.MILLISECONDS)
                        val cancel: () -> Unit = { future.cancel(false) }
                        cancel
                    } catch (e: RejectedExecutionException) {
                        // The executor is shut down: nothing is scheduled and there is nothing to cancel.
                        {}
                    }
                },
                isEnabled = isEnabled,
            ) { display ->
                // Only the controller currently attached to this ticket may touch the surface.
                if (t.controller !==controller) return@LivePreviewController
                // A null display is a request to hide the surface.
                if (display == null) {
                    // Hide only while this generation still owns the surface.
                    if (_view.value?.generation == t.generation) _view.value = null
                    return@LivePreviewController
                }
                // Late text never repaints the surface across an owner change.
                if (!t.revoked && currentOwner() == t.owner) _view.value = LivePreviewView(t.generation, display)
            }
        // Until this assignment the identity check above fails, so display calls made during
        // construction are ignored.
        t.controller = controller
        // Honor a revoke/supersede that landed before the controller existed.
        t.endReason.get()?.let(controller::revoke)
    }

    // The disposed check skips most late work, and the catch covers the window between dispose
    // setting the flag and shutting down the executor.
    private fun submit(task: () -> Unit) {
        if (disposed.get()) return
        try {
            executor.execute { task() }
        } catch (e: RejectedExecutionException) {
            // The executor is shut down; the task is dropped.
        }
    }

    // Example: a view with generation 4 and visibleGeneration 5 gives null, while generation 5
    // with 5 gives the display.
    companion object {
        /** The display to paint: the view's display only while its generation is the visible one. */
        fun shown(
            view: LivePreviewView?,
            visibleGeneration: Int?,
        ): LivePreviewDisplay? = view?.display?.takeIf { view.generation == visibleGeneration }

        /** A single daemon thread for preview work and tickers; delayed tasks are dropped on shutdown. */
        private fun defaultExecutor(): ScheduledExecutorService {
            // Daemon threads do not keep the JVM alive when the host exits without calling
            // dispose.
            val factory =
                ThreadFactory { runnable ->
                    Thread(runnable, "sysalia-live-preview").apply { isDaemon = true }
                }
            // With one core thread, all preview tasks and ticks run one at a time, which the FIFO
            // reasoning in begin depends on.
            return ScheduledThreadPoolExecutor(1, factory).also { pool ->
                pool.executeExistingDelayedTasksAfterShutdownPolicy = false
            }
        }
    }
}
