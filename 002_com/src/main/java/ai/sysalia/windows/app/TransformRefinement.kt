/*
 * Runs the slate refiner for an open transform preview and merges its answer only while that
 * preview's generation is still shown.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.net.SlateRefiner
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.ui.TransformFollowUp
import ai.sysalia.windows.ui.TransformPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.cancellation.CancellationException

/**
 * Redo the preview's refine with the slate model while the preview shows it is refining.
 * [TransformFollowUp.applyRevision] applies the result only if the preview's generation
 * is still current. An empty or failed result on the current generation is reported
 * through a notification.
 */
internal suspend fun refineTransformPreview(p: TransformPreview, transformPreview: MutableStateFlow<TransformPreview?>, trayController: TrayController, slateRefiner: SlateRefiner) {
    // Captured before the call, since the preview may be replaced while refine suspends.
    val gen = p.gen
    transformPreview.value = p.copy(refining = true)
    val call = TransformFollowUp.redoCall(p)
    // runCatching turns any thrown error into null, so a failure reads like an empty result.
    val r = runCatching { slateRefiner.refine(call.text, call.instruction, call.transform, p.context) }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
    val cur = transformPreview.value
    val next = TransformFollowUp.applyRevision(cur, gen, r)
    if (next !== cur) transformPreview.value = next
    // Comparing cur.gen skips the notice when a newer preview, or none, is now shown.
    if (cur?.gen == gen && r.isNullOrBlank()) trayController.notify("Sysalia", p.action.failureLabel)
}
