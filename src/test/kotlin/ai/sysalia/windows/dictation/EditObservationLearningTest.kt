/*
 * Joins DictionaryEdits, DeferredReinforcement and WindowsEditObserver over a fake focused field,
 * then pastes a sentence and edits the field once the observer's window has attached. The
 * reinforcement is armed and its observation begun before the observer starts. The observer's
 * attach and end callbacks forward to the reinforcement and then raise flags that the test polls,
 * and the learned terms are read only after the window has ended. Each scenario uses its own
 * subdirectory, so the two dictionaries start empty and never mix.
 */
package ai.sysalia.windows.dictation

import ai.sysalia.windows.awaitTrue
import ai.sysalia.windows.data.Prefs
import ai.sysalia.windows.platform.FocusedTextReader
import ai.sysalia.windows.sync.DictionaryEdits
import ai.sysalia.windows.sync.DictionaryStore
import com.telrivio.core.DurableTakeOwner
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The edit observer and the deferred reinforcement joined as runApp joins them: a field whose text
 * the user corrects after the paste teaches the corrected word; an edit beside the paste teaches none.
 */
class EditObservationLearningTest {
    @TempDir
    lateinit var dir: Path

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The same owner starts the edits store and is returned to the reinforcement and to
     * beginObservation.
     */
    private val owner = DurableTakeOwner("user-1", 0)

    @AfterEach
    fun stop() = scope.cancel()

    /** The focused field, whose text the test edits as the user would. */
    private class Field(initial: String) : FocusedTextReader {
        // An AtomicReference lets the test thread edit the text while the observer reads it from
        // IO threads; acquireFocused returns the one Handle object every time.
        val value = AtomicReference(initial)
        private object Handle : FocusedTextReader.Handle
        override fun acquireFocused(): FocusedTextReader.Handle = Handle
        override fun readValue(handle: FocusedTextReader.Handle): String = value.get()
        override fun readRole(handle: FocusedTextReader.Handle) = "Edit"
        override fun release(handle: FocusedTextReader.Handle) = Unit
    }

    /** Pastes [inserted] into a field, applies [edit] once the window attached; returns the learned terms. */
    private fun observe(name: String, inserted: String, edit: (String) -> String): Pair<DictionaryEdits, List<String>> {
        // A subdirectory named per scenario gives each run its own dictionary and prefs files, so
        // a term learned in the first scenario cannot show up in the second.
        val edits = DictionaryEdits(DictionaryStore(dir.resolve("$name/dictionary.json")), Prefs(dir.resolve("$name/prefs.json")))
        edits.start(owner.userId)
        val learned = CopyOnWriteArrayList<String>()
        val ended = AtomicBoolean(false)
        val attached = AtomicBoolean(false)
        // onCreated appends the terms of each created moment to learned, which the test returns
        // for its asserts.
        val reinforcement = DeferredReinforcement(
            edits, { true }, { owner }, {}, scope,
            onCreated = { moment -> learned += moment.terms },
        )
        // The field holds a prefix before the pasted text, so the paste is only part of the
        // field's value.
        val field = Field("Notes: $inserted")
        val observer = WindowsEditObserver(
            field,
            scope,
            { text -> reinforcement.windowAttached(text); attached.set(true) },
            { text, baseline, final -> reinforcement.onWindowEnded(text, baseline, final); ended.set(true) },
            baseWindowMs = 400, extendMs = 200, maxWindowMs = 3_000, pollMs = 20,
        )
        // Arming comes before beginObservation, and the assert requires the observation to be
        // accepted before the observer begins.
        reinforcement.arm(inserted, inserted.lowercase(), "take-1", emptyList())
        assertTrue(reinforcement.beginObservation(inserted, owner))
        observer.begin(inserted)
        awaitTrue("window attached") { attached.get() }
        // Applied only after the window attached, so the edit lands inside the observed window.
        field.value.updateAndGet(edit)
        awaitTrue("window ended") { ended.get() }
        return edits to learned
    }

    @Test
    fun correctionIsLearnedAndUnrelatedEditIsNot() {
        // The correction replaces a name inside the pasted span, so only the new spelling is
        // learned.
        val (edits, learned) = observe("corrected", "Send the report to Kristin by Friday.") { it.replace("Kristin", "Kirsten") }
        assertEquals(listOf("Kirsten"), learned)
        assertTrue(edits.containsTerm("Kirsten"))

        // The appended sentence lies outside the pasted span, so neither the pasted name nor any
        // appended word is learned.
        val (unrelatedEdits, unrelated) = observe("unrelated", "Call Marta about the budget.") { "$it Lunch is at noon." }
        assertEquals(emptyList<String>(), unrelated)
        assertTrue(!unrelatedEdits.containsTerm("Marta") && !unrelatedEdits.containsTerm("Lunch"))
    }
}
