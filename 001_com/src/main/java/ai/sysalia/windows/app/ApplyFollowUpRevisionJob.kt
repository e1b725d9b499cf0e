package ai.sysalia.windows.app

import ai.sysalia.windows.net.SlateRefiner
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.ui.RefineCall
import ai.sysalia.windows.ui.TransformFollowUp
import ai.sysalia.windows.ui.TransformPreview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.cancellation.CancellationException

class ApplyFollowUpRevisionJob(
    private val transformPreview: MutableStateFlow<TransformPreview?>,
    private val g: Int,
    private val trayController: TrayController,
    private val slateRefiner: SlateRefiner,
    private val call: RefineCall,
    private val p: TransformPreview,
) {
    suspend fun run() {
        // Any failure from refine becomes null, and applyRevision receives it like an empty
        // result.
        val revised = runCatching {
            slateRefiner.refine(call.text, call.instruction, call.transform, p.context)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        val cur = transformPreview.value
        val next = TransformFollowUp.applyRevision(cur, g, revised)
        // When applyRevision returns a preview equal to the current one, nothing is written and no
        // failure notice appears.
        if (next != cur) {
            transformPreview.value = next
            // A failed or empty revision is reported through the tray.
            if (revised.isNullOrBlank()) {
                trayController.notify("Sysalia", "Couldn't revise — try again")
            }
        }
    }
}
