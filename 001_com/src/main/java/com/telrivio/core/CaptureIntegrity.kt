package com.telrivio.core

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Atomic counters let record calls arrive from any thread without locking.
 */
class CaptureIntegrity {
    private val dropped     = AtomicLong()
    private val reordered   = AtomicLong()
    private val overflows   = AtomicLong()
    private val callbackBlocks = AtomicLong()
    private val callbackFileIo = AtomicLong()

    fun recordDroppedFrames(count: Long = 1) { dropped.addAndGet(count) }
    fun recordReorderedFrames(count: Long = 1) { reordered.addAndGet(count) }
    fun recordQueueOverflow(count: Long = 1) { overflows.addAndGet(count) }
    fun recordCallbackBlock(count: Long = 1) { callbackBlocks.addAndGet(count) }
    fun recordCallbackFileIo(count: Long = 1) { callbackFileIo.addAndGet(count) }

    /**
     * Each counter is read separately, so a snapshot taken during recording may mix values from
     * slightly different moments.
     */
    internal fun toJson(): JSONObject = JSONObject()
        .put("dropped_frames", dropped.get())
        .put("reordered_frames", reordered.get())
        .put("queue_overflows", overflows.get())
        .put("callback_block_events", callbackBlocks.get())
        .put("callback_file_io_events", callbackFileIo.get())
}
