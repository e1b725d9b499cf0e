package ai.sysalia.windows.sync

import com.telrivio.core.SlateNoteRecord

private class SlateStoreDisplayOrderedComparator : Comparator<SlateNoteRecord> {
    /**
     * Pinned records sort before unpinned ones; all other records compare as equal.
     */
    override fun compare(a: SlateNoteRecord, b: SlateNoteRecord): Int =
        compareValues(b.pinned, a.pinned)
}
