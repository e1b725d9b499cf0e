package ai.sysalia.windows.insights

internal class FalsePairAction {
    /**
     * Both arguments are ignored, and every call completes with false.
     */
    suspend operator fun invoke(word: String, replacement: String): Boolean = false
}
