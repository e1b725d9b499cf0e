/*
 * Schedules removal of one Learned chip; the caller passes the chip it just set, and expiry
 * compares by identity.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.ui.LearnedChip
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/** The Learned chip clears itself after 8 seconds, unless a newer chip has replaced it
 *  in the meantime. */
internal suspend fun expireLearnedChip(learnedChip: MutableStateFlow<LearnedChip?>, c: LearnedChip) {
    delay(8000)
    if (learnedChip.value === c) learnedChip.value = null
}
