package ai.sysalia.windows.dictation

import kotlinx.coroutines.delay

/** Clears the Bluetooth fallback prompt after a short delay if it is still the one showing;
 *  any other idle prompt is left alone. */
internal suspend fun DictationOrchestrator.clearStaleBluetoothPrompt() {
    delay(4_000)
    // Exact match, so a newer prompt set during the delay stays visible.
    if (_idlePrompt.value == "Bluetooth mic not responding \u2014 switched to built-in") _idlePrompt.value = null
}
