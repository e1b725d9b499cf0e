package ai.sysalia.windows.platform

/**
 * Inserts the final transcribed text at the current text-cursor location.
 */
interface TextInserter {
    /** Capture the current insertion target; `null` when not supported. */
    fun captureLease(): InsertionLease? = null

    data class InsertionLease(
        val foregroundWindow: Long,
        private val capturedAtNanos: Long = System.nanoTime(),
    ) {
        /** True while the lease is no older than [MAX_AGE_NANOS]. */
        fun isFresh(nowNanos: Long = System.nanoTime()): Boolean =
            nowNanos - capturedAtNanos in 0..MAX_AGE_NANOS

        private companion object {
            /**
             * 40_000_000_000 ns is 40 s. A negative age (now earlier than capture) also fails
             * isFresh.
             */
            const val MAX_AGE_NANOS = 40_000_000_000L
        }
    }

    /** Type [text] into the focused caret location, or return `false` on failure. */
    suspend fun insert(text: String): Boolean

    /**
     * By default the lease is ignored and insertion goes to whatever has focus.
     */
    suspend fun insert(text: String, lease: InsertionLease?): Boolean = insert(text)
}
