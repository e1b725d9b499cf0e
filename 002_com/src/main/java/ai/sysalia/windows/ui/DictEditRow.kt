package ai.sysalia.windows.ui

import com.telrivio.core.EntryId
import com.telrivio.core.EntryProvenance

/** View-needed shape of a dictionary row. */
data class DictEditRow(
    val id: EntryId,
    val canonical: String,
    val variants: List<String>,
    val pinned: Boolean,
    val provenance: EntryProvenance,
)
