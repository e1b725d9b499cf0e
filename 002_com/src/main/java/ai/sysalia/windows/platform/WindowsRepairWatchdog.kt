/*
 * Runs a one-shot delayed tick while parked. Each sync(true) schedules one tick after periodMs
 * unless a tick is already pending. The tick clears the pending state before calling back, so a
 * later sync(true) can schedule the next one. Ticks repeat only while callers keep syncing with
 * parked set. sync(false) and cancel() drop a pending tick without interrupting one that is
 * already running. By default, every instance shares one single-thread daemon scheduler, so ticks
 * from all instances run one after another.
 */
package ai.sysalia.windows.platform

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * 停车(parked)期间的修复看门狗：进入 parked 时排一次延迟 [periodMs] 的 tick，
 * 离开 parked 或 [cancel] 时取消。tick 运行前先清掉已排程状态，再调用回调。
 */
class WindowsRepairWatchdog(
    private val periodMs: Long = DEFAULT_PERIOD_MS,
    private val scheduler: ScheduledExecutorService = SHARED_SCHEDULER,
) {
    private val monitor = Any()
    /**
     * Non-null exactly while a tick is pending; guarded by monitor.
     */
    private var future: ScheduledFuture<*>? = null

    /** 测试断言用——当前是否已排程 tick。 */
    internal val armed: Boolean get() = synchronized(monitor) { future != null }

    /**
     * 按 [parked] 排程或取消 tick；
     * [tick] 在调度线程上调用。
     */
    fun sync(parked: Boolean, tick: () -> Unit) {
        synchronized(monitor) {
            if (parked) {
                // 已排程则不重复排程.
                if (future != null) return
                var scheduled: ScheduledFuture<*>? = null
                scheduled = scheduler.schedule({
                    synchronized(monitor) { if (future === scheduled) future = null }
                    run(tick)
                }, periodMs, TimeUnit.MILLISECONDS)
                future = scheduled
            } else {
                // Uses cancel(false), so a tick that has already started still runs its callback.
                future?.cancel(false)
                future = null
            }
        }
    }

    fun cancel() {
        synchronized(monitor) {
            future?.cancel(false)
            future = null
        }
    }

    private fun run(tick: () -> Unit) {
        // The pending state is cleared before this runs so that sync(true) can schedule a fresh
        // tick. The callback
        // runs outside the monitor, so other threads' sync and cancel calls are not blocked while
        // it runs.
        tick()
    }

    companion object {
        /** 默认 tick 延迟(ms)。 */
        const val DEFAULT_PERIOD_MS = 100L

        /** 所有实例共享的单线程 daemon 调度器；取消的任务立即移出队列。 */
        private val SHARED_SCHEDULER: ScheduledExecutorService =
            ScheduledThreadPoolExecutor(1, ThreadFactory { r ->
                Thread(r, "sysalia-audio-repair-watchdog").apply { isDaemon = true }
            }).apply { removeOnCancelPolicy = true }
    }
}
