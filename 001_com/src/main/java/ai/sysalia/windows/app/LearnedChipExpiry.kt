package ai.sysalia.windows.app

import ai.sysalia.windows.ui.LearnedChip

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class LearnedChipExpiry(
    private val learnedChip: MutableStateFlow<LearnedChip?>,
    private val chip: LearnedChip
) {
    suspend fun run() {
        delay(8_000)
        // Identity check: clears only if no newer chip replaced this one during the wait.
        if (learnedChip.value === chip) learnedChip.value = null
    }
}
