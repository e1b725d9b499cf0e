package ai.sysalia.windows.platform

import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * Snapshot of the clipboard transfer sufficient to restore it later via [Clipboard.setContents]
 * after transient clipboard manipulation. Flavors represented as streams, readers or char buffers
 * are omitted instead of being exposed as one-shot streams.
 */
object ClipboardSnapshot {
    /**
     * Returns null when the clipboard can't be read or no replayable flavor yields a non-null
     * value.
     */
    fun capture(clipboard: Clipboard): Transferable? {
        val source = runCatching { clipboard.getContents(null) }.getOrNull() ?: return null
        val snapshotData = mutableMapOf<DataFlavor, Any>()
        val flavors = runCatching { source.transferDataFlavors }.getOrNull() ?: emptyArray()
        for (flavor in flavors) {
            // These representations are one-shot transport wrappers, not values that can be
            // replayed later. Restoring a shared stream or reader is undefined,
            // so omit them instead of offering a transferable that silently returns no data.
            if (flavor.isRepresentationClassInputStream() ||
                flavor.isRepresentationClassReader() ||
                flavor.isRepresentationClassCharBuffer()
            ) continue
            // A flavor whose data fails to load or is null is skipped without abandoning the rest
            // of the snapshot.
            val value = runCatching { source.getTransferData(flavor) }.getOrNull() ?: continue
            snapshotData[flavor] = value
        }
        // Preserve "the set was empty" rather than inventing an empty non-null Transferable.
        if (snapshotData.isEmpty()) return null
        // Data is fetched once above, so later reads never go back to the source clipboard.
        return object : Transferable {
            override fun getTransferDataFlavors() = snapshotData.keys.toTypedArray()
            override fun isDataFlavorSupported(flavor: DataFlavor) = snapshotData.containsKey(flavor)
            /**
             * Throws for flavors that weren't captured, as Transferable expects for unsupported
             * flavors.
             */
            override fun getTransferData(flavor: DataFlavor): Any =
                snapshotData[flavor] ?: throw UnsupportedFlavorException(flavor)
        }
    }
}
