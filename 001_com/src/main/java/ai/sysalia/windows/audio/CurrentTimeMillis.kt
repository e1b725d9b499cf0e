package ai.sysalia.windows.audio

/**
 * Wall-clock time as a function object, for use wherever a () -> Long is expected.
 */
internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long =
        System.currentTimeMillis()
}
