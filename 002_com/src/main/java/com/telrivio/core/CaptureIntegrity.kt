/*
 * Counts capture-path anomalies (dropped and reordered frames, queue overflows, blocking and file
 * I/O inside the callback) in atomic counters, so any thread can record without locking. The
 * getters and toJson read each counter on its own. A snapshot taken while writers are active may
 * therefore mix values from different moments.
 */
package com.telrivio.core

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class CaptureIntegrity {
    private val dropped = AtomicLong()
    private val reordered = AtomicLong()
    private val overflows = AtomicLong()
    private val callbackBlocks = AtomicLong()
    private val callbackFileIo = AtomicLong()

    /**
     * Each recorder adds count exactly as given, defaulting to one event; nothing here resets or
     * bounds the totals.
     */
    fun recordDroppedFrames(count: Long = 1) { dropped.addAndGet(count) }
    fun recordReorderedFrames(count: Long = 1) { reordered.addAndGet(count) }
    fun recordQueueOverflow(count: Long = 1) { overflows.addAndGet(count) }
    fun recordCallbackBlock(count: Long = 1) { callbackBlocks.addAndGet(count) }
    fun recordCallbackFileIo(count: Long = 1) { callbackFileIo.addAndGet(count) }

    val droppedFrames get() = dropped.get()
    val reorderedFrames get() = reordered.get()
    val queueOverflows get() = overflows.get()
    val callbackBlockEvents get() = callbackBlocks.get()
    val callbackFileIoEvents get() = callbackFileIo.get()

    internal fun toJson(): JSONObject = JSONObject()
        .put("dropped_frames", droppedFrames)
        .put("reordered_frames", reorderedFrames)
        .put("queue_overflows", queueOverflows)
        .put("callback_block_events", callbackBlockEvents)
        .put("callback_file_io_events", callbackFileIoEvents)
}
