package ai.sysalia.windows.platform

/**
 * State shared between the threads an ffmpeg process feeds: the moment audio first arrived and
 * whether the callback has completed.
 */
class FfmpegDeliveryState {
    @Volatile var firstAudioNanos: Long = 0L
        private set

    @Volatile private var callbackCompleted = false

    val isDelivering: Boolean get() = callbackCompleted

    /** Latch the delivery moment on the first call; later calls return the already-latched value. */
    fun anchor(nowNanos: Long): Long {
        // Zero means not yet latched, so a nowNanos of 0 leaves it unlatched.
        if (firstAudioNanos == 0L) firstAudioNanos = nowNanos
        return firstAudioNanos
    }

    fun completeCallback() {
        // One-way. Nothing here ever resets it to false.
        callbackCompleted = true
    }
}
