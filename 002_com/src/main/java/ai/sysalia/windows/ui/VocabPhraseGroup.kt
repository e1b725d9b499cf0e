package ai.sysalia.windows.ui

import com.telrivio.core.VocabItem

/** A phrase with its vocabulary items, identified by [key]. */
internal data class VocabPhraseGroup(val key: String, val phrase: String, val items: List<VocabItem>)
