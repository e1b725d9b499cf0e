/*
 * Pairs a preview generation number with the display formatting for that preview.
 */
package ai.sysalia.windows.dictation

import com.telrivio.core.LivePreviewDisplay

data class LivePreviewView(
    val generation: Int,
    /** Display formatting for the preview text; see [LivePreviewDisplay]. */
    val display: LivePreviewDisplay,
)
