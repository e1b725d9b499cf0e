package ai.sysalia.windows.audio

/**
 * Passes path and the new cleanup time (epoch milliseconds) to the callback.
 */
internal suspend fun rearmReceipt(
    rearmStorageReceipt: suspend (
        String,
        Long,
    ) -> Boolean,
    path: String,
    rearmedCleanupAfterEpochMs: Long,
): Boolean =
    rearmStorageReceipt(path, rearmedCleanupAfterEpochMs)
