package ai.sysalia.windows.insights

internal class NullPairAction {
    /**
     * Both arguments are ignored, and every call completes with null.
     */
    suspend operator fun invoke(word: String, replacement: String): Any? = null
}
