/*
 * Runs one follow-up refine round trip and writes its result into the shared preview flow. The
 * flow can change while the refine call suspends, so the result is merged into whatever state is
 * current when the call returns. TransformFollowUp.applyRevision decides whether anything changes.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.net.SlateRefiner
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.ui.RefineCall
import ai.sysalia.windows.ui.TransformFollowUp
import ai.sysalia.windows.ui.TransformPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.cancellation.CancellationException

/**
 * Refines the source text for a follow-up instruction and applies the
 * revision to the current preview. A failing refine call is caught and
 * treated as no revision; when the preview changed but nothing usable came
 * back, a "couldn't revise" toast is shown.
 */
internal suspend fun reviseFollowUp(
    transformPreview: MutableStateFlow<TransformPreview?>,
    index: Int,
    trayController: TrayController,
    slateRefiner: SlateRefiner,
    call: RefineCall,
    preview: TransformPreview,
) {
    runCatching {
        slateRefiner.refine(call.text, call.instruction, call.transform, preview.context)
    }.onFailure { if (it is CancellationException) throw it }.getOrNull().let { revised ->
        // Re-read the current state after suspending instead of using the
        // `preview` snapshot captured before the call.
        val cur = transformPreview.value
        // A null or blank revised value is still passed to applyRevision, and applyRevision
        // decides whether that changes the preview.
        val next = TransformFollowUp.applyRevision(cur, index, revised)
        // applyRevision returns the same object (reference equality) when it
        // found nothing to revise; only a changed preview is written back.
        if (next !== cur) {
            transformPreview.value = next
            // Blank covers both a refine that threw (getOrNull gives null) and an empty reply. In
            // either case the new state is already written, so the toast follows the update and
            // never replaces it.
            if (revised.isNullOrBlank()) {
                trayController.notify("Sysalia", "Couldn't revise \u2014 try again")
            }
        }
    }
}
