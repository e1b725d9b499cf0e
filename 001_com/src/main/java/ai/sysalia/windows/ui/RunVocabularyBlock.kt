package ai.sysalia.windows.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Runs block in the caller's coroutine, returning only after it completes.
 */
internal suspend fun CoroutineScope.runVocabularyBlock(block: suspend () -> Unit) = block()
