/*
 * Result of CaptureFrameCoalescer.append: rejected, held in the source's buffer, or accepted and
 * journaled as part of a coalesced frame.
 */
package com.telrivio.core

enum class CoalescedAppend {
    REJECTED,
    ACCEPTED_BUFFERED,
    ACCEPTED_JOURNALED,
}
