/*
 * Runs two simulated devices of one user against a single LocalBackend for each synced kind:
 * dictation history, dictionary entries and slate notes. Each device gets its own store and prefs
 * file under a subfolder of the temp dir, while the backend, HTTP client and coroutine scope are
 * shared. A change travels from a store into its sync, up to backend rows, and down into the other
 * device's store. Syncs run in the background on the scope, so every step is checked by polling
 * with awaitTrue rather than asserted at once. The scope and backend are torn down after each
 * test.
 */
package ai.sysalia.windows.sync

import ai.sysalia.windows.FixedTokens
import ai.sysalia.windows.LocalBackend
import ai.sysalia.windows.awaitTrue
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.data.Prefs
import com.telrivio.core.DictationResult
import com.telrivio.core.EntryId
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Two devices of one account: what one pushes the other pulls (delta past its watermark), and a
 *  delete on one travels as a tombstone and removes the row on the other. */
class SyncRoundTripTest {
    @TempDir
    lateinit var dir: Path

    /**
     * One in-process backend serves both devices of a test, so rows pushed by one are visible to
     * the other.
     */
    private val backend = LocalBackend()
    /**
     * The SupervisorJob keeps one failing sync coroutine from cancelling its siblings, and all of
     * them run on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = OkHttpClient()
    /**
     * Both devices start with the same user id, so they read and write the same account's rows.
     */
    private val uid = LocalBackend.USER_ID

    @AfterEach
    fun stop() = runBlocking {
        // Joined, so no sync is still writing into the temp dir when it is removed.
        scope.coroutineContext[Job]!!.cancelAndJoin()
        // Closed only after the scope has been joined, so no sync is still using it.
        backend.close()
    }

    /**
     * Each device name maps to its own prefs file, so watermarks stay per device. Calling this
     * again with the same name opens the same file, which the watermark check relies on.
     */
    private fun prefs(device: String) = Prefs(dir.resolve("$device/prefs.json"))

    @Test
    fun historyRowsRoundTripWithWatermarkAndTombstone() {
        fun device(name: String): Pair<HistoryStore, HistorySync> {
            val store = HistoryStore(dir.resolve("$name/history.json"))
            val prefs = prefs(name)
            val sync = HistorySync(backend.config, FixedTokens, http, store, prefs, scope, 600_000, 10)
            // Wires local edits into the sync: any mutation schedules a push and a delete commits
            // a tombstone, so the test never calls push itself for history.
            store.onMutate = { sync.pushSoon() }
            store.onDelete = { id -> sync.commitDelete(id) }
            sync.start(uid)
            return store to sync
        }
        // Recording h1 pushes it through the onMutate hook alone.
        val (storeA, _) = device("a")
        storeA.record(DictationResult("helo world", "Hello world.", true, null), "h1")
        awaitTrue("h1 pushed") { backend.rows("dictation_history").any { it.optString("id") == "h1" } }

        // Device B starts only once h1 is on the backend, so its first sync pulls h1 without any
        // further call.
        val (storeB, syncB) = device("b")
        awaitTrue("h1 pulled") { storeB.snapshot().any { it.id == "h1" } }

        storeA.record(DictationResult("second", "Second.", true, null), "h2")
        awaitTrue("h2 pushed") { backend.rows("dictation_history").any { it.optString("id") == "h2" } }
        // B is already running, so a row that arrived later is pulled only after reconcileSoon
        // asks for another pass.
        syncB.reconcileSoon()
        awaitTrue("h2 pulled") { storeB.snapshot().any { it.id == "h2" && it.cleaned == "Second." } }
        val h2Stamp = backend.rows("dictation_history").first { it.optString("id") == "h2" }.getString("updated_at")
        // B's watermark must equal h2's updated_at, the newest row it has pulled, so the next pull
        // asks only for rows past it.
        awaitTrue("watermark at h2") { prefs("b").get("history.watermark.$uid") == h2Stamp }

        // The delete fires onDelete, so the backend row stays in place but is marked deleted
        // rather than removed.
        storeA.delete("h1")
        awaitTrue("h1 tombstoned") { backend.rows("dictation_history").any { it.optString("id") == "h1" && it.optBoolean("deleted") } }
        syncB.reconcileSoon()
        awaitTrue("h1 removed on b") { storeB.snapshot().none { it.id == "h1" } }
        // Only h2 is left on B, so the tombstone removed exactly the deleted row.
        assertEquals(listOf("h2"), storeB.snapshot().map { it.id })
    }

    @Test
    fun dictionaryEntriesRoundTripWithTombstone() {
        fun device(name: String): Triple<DictionaryStore, DictionaryEdits, DictionarySync> {
            val store = DictionaryStore(dir.resolve("$name/dictionary.json"))
            val prefs = prefs(name)
            val edits = DictionaryEdits(store, prefs)
            edits.start(uid)
            // The edits are started before the sync is built, and the sync is given the edits
            // object as well as the store.
            val sync = DictionarySync(backend.config, FixedTokens, http, store, prefs, scope, edits)
            sync.start(uid)
            return Triple(store, edits, sync)
        }
        val (_, editsA, syncA) = device("a")
        // No store hook is wired for the dictionary, so each edit below is followed by an explicit
        // pushSoon.
        val id: EntryId = editsA.addTerm("Sysalia")!!
        syncA.pushSoon()
        awaitTrue("term pushed") { backend.rows("dictionary_entries").any { it.optString("entry_key") == id.raw } }

        val (storeB, _, syncB) = device("b")
        awaitTrue("term pulled") { storeB.dictionary.all.any { it.canonical == "Sysalia" } }

        editsA.deleteTerm(id)
        syncA.pushSoon()
        awaitTrue("term tombstoned") {
            backend.rows("dictionary_entries").any { it.optString("entry_key") == id.raw && it.optBoolean("deleted") }
        }
        // B is nudged with pushSoon, and the test expects that call to also bring the tombstone
        // in.
        syncB.pushSoon()
        awaitTrue("term removed on b") { storeB.dictionary.all.none { it.id == id } }
    }

    @Test
    fun slateNotesRoundTripWithTombstone() {
        fun device(name: String): Pair<SlateStore, SlateSync> {
            val store = SlateStore(dir.resolve("$name/slate.json"))
            val sync = SlateSync(backend.config, FixedTokens, http, store, prefs(name), scope, 600_000, 10)
            sync.start(uid)
            return store to sync
        }
        val (storeA, syncA) = device("a")
        val noteId = storeA.create("Buy milk", "Errands")
        syncA.pushSoon()
        awaitTrue("note pushed") { backend.rows("slate_notes").any { it.optString("id") == noteId } }

        val (storeB, syncB) = device("b")
        awaitTrue("note pulled") { storeB.note(noteId)?.text == "Buy milk" }

        storeA.delete(noteId)
        // Slate deletes are handed to the sync by hand, since no store hook is wired here.
        syncA.commitDelete(noteId)
        awaitTrue("note tombstoned") { backend.rows("slate_notes").any { it.optString("id") == noteId && it.optBoolean("deleted") } }
        // The pull on B runs only after the tombstone is on the backend, so the reconcile sees it.
        syncB.reconcileSoon()
        awaitTrue("note removed on b") { storeB.note(noteId) == null }
    }
}
