package ai.sysalia.windows.ui

import com.telrivio.core.EntryId
import com.telrivio.core.EntryProvenance

/** One row of the dictionary, as shown in the UI. */
data class DictEditRow(
    val id: EntryId,
    val canonical: String,
    val variants: List<String>,
    val pinned: Boolean,
    val provenance: EntryProvenance,
)
