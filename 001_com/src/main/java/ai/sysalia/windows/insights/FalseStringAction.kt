package ai.sysalia.windows.insights

internal class FalseStringAction {
    /**
     * The word is ignored, and every call completes with false.
     */
    suspend operator fun invoke(word: String): Boolean = false
}
