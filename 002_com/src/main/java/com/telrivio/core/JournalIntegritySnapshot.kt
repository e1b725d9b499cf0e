/*
 * Counters and flags describing the journal's queue and frame flow at one moment.
 */
package com.telrivio.core

data class JournalIntegritySnapshot(
    val queueOverflows: Long,
    val droppedFrames: Long,
    val peakQueueDepth: Int,
    val fatalReason: String?,
    val accepting: Boolean,
    val drainedFrames: Long,
    val appendedFrames: Long,
    val firstDrainMs: Long
)
