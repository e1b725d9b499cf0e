package ai.sysalia.windows.app

import ai.sysalia.windows.net.SlateRefiner
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.ui.TransformFollowUp
import ai.sysalia.windows.ui.TransformPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun refineTransformRevision(
    preview: TransformPreview,
    transformPreview: MutableStateFlow<TransformPreview?>,
    trayController: TrayController,
    slateRefiner: SlateRefiner,
) {
    // Captured before suspending so a newer preview started meanwhile is not overwritten.
    val generation = preview.gen
    transformPreview.value = preview.copy(busy = true)
    val call = TransformFollowUp.redoCall(preview)
    // Refiner errors become null and are handled like a blank result.
    val refined = runCatching {
        slateRefiner.refine(call.text, call.instruction, call.transform, preview.context)
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    val current = transformPreview.value
    val next = TransformFollowUp.applyRevision(current, generation, refined)
    if (next != current) transformPreview.value = next
    // Failure is reported only if this preview is still the current generation.
    if (current?.gen == generation && refined.isNullOrBlank()) {
        trayController.notify("Sysalia", preview.action.failureLabel)
    }
}
