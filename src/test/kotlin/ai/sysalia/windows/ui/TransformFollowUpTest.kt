/*
 * Checks the follow-up helpers for a selection transform preview: cleaning the user's instruction,
 * building the refine call for a redo or a follow-up, and applying a revision only when it belongs
 * to the preview's current generation.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.dictation.SelectionTransform
import ai.sysalia.windows.dictation.TransformAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class TransformFollowUpTest {
    /**
     * The fixture is busy at generation 3, and the revision test depends on that.
     */
    private val preview = TransformPreview(
        TransformAction.Builtin(SelectionTransform.Polish), "orig text", 42L, "rewritten text", busy = true, gen = 3,
    )

    @Test
    fun sanitizeTrimsCapsAndRejectsBlank() {
        // Trims surrounding whitespace, newlines included.
        assertEquals("shorter", TransformFollowUp.sanitize("  shorter \n"))
        assertNull(TransformFollowUp.sanitize("   "))
        // Longer input is cut to 500 characters.
        assertEquals(500, TransformFollowUp.sanitize("x".repeat(800))!!.length)
    }

    @Test
    fun redoUsesTheOriginalSelectionAndFollowUpTheCurrentText() {
        // A redo runs the built-in action again on the original selection with no instruction,
        // while a follow-up refines the current rewrite as a custom action.
        assertEquals(RefineCall("orig text", null, "polish"), TransformFollowUp.redoCall(preview))
        assertEquals(RefineCall("rewritten text", "more formal", "custom"), TransformFollowUp.followUpCall(preview, "more formal"))
    }

    @Test
    fun revisionAppliesOnlyToItsGeneration() {
        // A revision tagged with an older generation returns the very same preview unchanged.
        assertSame(preview, TransformFollowUp.applyRevision(preview, 2, "late"))
        assertNull(TransformFollowUp.applyRevision(null, 3, "late"))
        // A blank revision only clears busy and keeps the previous rewrite.
        assertEquals(preview.copy(busy = false), TransformFollowUp.applyRevision(preview, 3, " "))
        assertEquals(preview.copy(rewritten = "new", busy = false), TransformFollowUp.applyRevision(preview, 3, "new"))
    }
}
