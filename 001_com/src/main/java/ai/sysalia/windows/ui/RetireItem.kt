package ai.sysalia.windows.ui

import com.telrivio.core.VocabItem

internal suspend fun retireItem(
    onRetire: suspend (VocabItem) -> Boolean,
    item: VocabItem,
) {
    // The returned Boolean is discarded; this function changes no UI state.
    onRetire(item)
}
