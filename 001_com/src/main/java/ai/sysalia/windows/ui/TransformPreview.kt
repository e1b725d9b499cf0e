package ai.sysalia.windows.ui

import ai.sysalia.windows.dictation.TransformAction
import ai.sysalia.windows.platform.SelectionReader
import com.telrivio.core.DestinationContext

/** Refine popup state: the selection being transformed, its rewritten text and the
 *  destination context captured for it. */
internal data class TransformPreview(
    val action: TransformAction,
    val selectionText: String,
    val foregroundHwnd: Long?,
    val rewritten: String,
    val busy: Boolean = false,
    val context: DestinationContext? = null,
    /** Request generation this preview belongs to; follow-up/Redo results from an older
     *  generation are discarded so a slow call can't clobber a newer preview. */
    val gen: Int = 0,
) {
    companion object {
        /** The preview of a finished run: [text] is the rewrite of [selection]'s text. */
        fun create(
            action: TransformAction,
            selection: SelectionReader.SelectionResult,
            context: DestinationContext?,
            text: String,
            gen: Int,
        ): TransformPreview = TransformPreview(action, selection.text, selection.foregroundHwnd, text, false, context, gen)
    }
}
