/*
 * Checks that DictionaryEdits, backed by a store and prefs in a fresh temp folder, matches terms
 * regardless of case and surrounding spaces, but not by prefix.
 */
package ai.sysalia.windows.sync

import ai.sysalia.windows.LocalBackend
import ai.sysalia.windows.data.Prefs
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DictionaryEditsTest {
    @TempDir
    lateinit var dir: Path

    /** An existing term is found in any case, so adding "Really" beside "really" is refused. */
    @Test
    fun existingTermIsFoundInAnyCase() {
        val edits = DictionaryEdits(DictionaryStore(dir.resolve("dictionary.json")), Prefs(dir.resolve("prefs.json")))
        // Started for the local backend's user before any term is added.
        edits.start(LocalBackend.USER_ID)
        edits.addTerm("really", listOf("rilly"), pinned = true)
        assertTrue(edits.containsTerm("Really"))
        // Surrounding spaces are ignored as well as case.
        assertTrue(edits.containsTerm(" REALLY "))
        // A prefix of a stored term is not a match.
        assertFalse(edits.containsTerm("real"))
    }
}
