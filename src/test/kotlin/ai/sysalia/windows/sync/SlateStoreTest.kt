package ai.sysalia.windows.sync

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SlateStoreTest {
    @TempDir
    lateinit var dir: Path

    /** Notes that can't be read are kept aside before the next save writes over their file. */
    @Test
    fun unreadableNotesAreKeptAsideBeforeTheNextSave() {
        val file = dir.resolve("slate.json")
        Files.writeString(file, "[{\"id\": ")
        SlateStore(file).create("x")

        assertEquals("[{\"id\": ", Files.readString(dir.resolve("slate.json.unreadable")))
    }
}
