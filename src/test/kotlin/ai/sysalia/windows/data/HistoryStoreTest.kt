/*
 * Seeds a history file with one row that carries prompt and hint term lists, then records the same
 * id again, once through record and once through recordDurably. The row must keep both lists in
 * the live snapshot and when a second HistoryStore reads the file back, and single() also requires
 * that no duplicate row appeared.
 */
package ai.sysalia.windows.data

import com.telrivio.core.DictationResult
import com.telrivio.core.FormattingMode
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HistoryStoreTest {
    @TempDir
    lateinit var dir: Path

    /** Re-recording a take keeps the term lists it was synced with, in memory and on disk. */
    @Test
    fun reRecordingATakeKeepsItsTermLists() {
        val file = dir.resolve("history.json")
        val id = UUID.randomUUID().toString()
        Files.writeString(
            file,
            """[{"id":"$id","raw":"a","cleaned":"A.","usedLlm":true,"createdAt":1.0,""" +
                """"promptTerms":["Sysalia"],"hintTerms":["Telrivio"]}]""",
        )
        val history = HistoryStore(file)
        // Both re-recordings reuse the seeded id, so they update that row rather than add one.
        history.record(DictationResult("a", "A!", true, null), id)
        history.recordDurably(DictationResult("a", "A?", true, null), id, 1.0, FormattingMode.POLISHED)

        // Reading through a second store catches a write that dropped the lists on disk even if
        // the in-memory row kept them.
        for (row in listOf(history.snapshot().single(), HistoryStore(file).snapshot().single())) {
            assertEquals(listOf("Sysalia"), row.promptTerms)
            assertEquals(listOf("Telrivio"), row.hintTerms)
        }
    }
}
