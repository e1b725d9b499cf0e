package ai.sysalia.windows.ui

import com.telrivio.core.VocabItem

// Términos de vocabulario agrupados bajo una misma frase.
internal data class VocabPhraseGroup(
    val key: String,
    val phrase: String,
    val items: List<VocabItem>,
)
