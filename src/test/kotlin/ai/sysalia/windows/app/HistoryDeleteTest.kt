/*
 * Exercises the whole History delete path against a `LocalBackend`. It sets up a signed-in
 * `Backend`, file stores under the temp dir, History and clip sync started for the user, and a
 * durability coordinator for one fixed owner. It records a durable take with a local WAV, a stored
 * object and a pushed clip row, then calls `deleteHistoryAndArtifacts` and checks both local and
 * server state. Finally it drains the recorded server deletion once through a
 * `WindowsDurableRetryRunner`. The clip row must reach the server before the delete, or there
 * would be no row to tombstone.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.LocalBackend
import ai.sysalia.windows.audio.DurableClipArchiveFence
import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.auth.FileSessionStore
import ai.sysalia.windows.awaitTrue
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.data.Prefs
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.durability.WindowsDurableRecipeCache
import ai.sysalia.windows.durability.WindowsDurableRetryRunner
import ai.sysalia.windows.durability.WindowsRecoveryCommit
import ai.sysalia.windows.durability.WindowsWeakConnectivityBuildAdapter
import ai.sysalia.windows.platform.IdentitySessionCodec
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.sync.ClipSync
import ai.sysalia.windows.sync.HistorySync
import com.telrivio.core.DictationResult
import com.telrivio.core.DurableClipStoragePath
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.FormattingMode
import com.telrivio.core.SupabaseSync
import com.telrivio.core.UserDictionary
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HistoryDeleteTest {
    @TempDir
    lateinit var dir: Path

    /** History Delete of a durable take removes its stored clip and tombstones its clip and History rows; the
     *  deletion it records for the server is then drained once. */
    @Test
    fun deleteRemovesTheClipObjectAndTombstonesClipAndHistoryRows() = runBlocking {
        // `SupervisorJob` keeps one failing sync coroutine from cancelling the others. The scope
        // outlives the `use` block and is joined at the end.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        LocalBackend().use { server ->
            val uid = LocalBackend.USER_ID
            // The same owner is returned by every owner lambda below, so the coordinator, the
            // delete call and the runner all address one owner's records.
            val owner = DurableTakeOwner(uid, 1L)
            // Sign-in happens before the syncs are started, since they and `ClipStorage` are all
            // handed this `backend.session`.
            val backend = Backend.create(server.config, FileSessionStore(dir.resolve("session.json"), IdentitySessionCodec))
            backend.session.signInWithPassword("a@b.c", "pw")
            val prefs = Prefs(dir.resolve("prefs.json"))
            val history = HistoryStore(dir.resolve("history.json"))
            val clips = ClipStore(dir.resolve("clips.json"))
            val wavs = WavStore(dir.resolve("audio"))
            val historySync = HistorySync(server.config, backend.session, backend.httpClient, history, prefs, scope).apply { start(uid) }
            val clipSync = ClipSync(server.config, backend.session, backend.httpClient, clips, prefs, scope).apply { start(uid) }
            val durability = WindowsDurabilityCoordinator(
                dir.resolve("journals"), dir.resolve("outbox"), { owner }, WindowsDurableRecipeCache(UserDictionary()),
                WindowsWeakConnectivityBuildAdapter.injectedForTests(true),
            )
            // A recorded take whose clip was archived under its generation path.
            val id = UUID.randomUUID().toString()
            // This path keys both the server object and the clip row, which links the two for the
            // delete.
            val path = DurableClipStoragePath.generated(uid, id, UUID.randomUUID().toString())
            // Recording durably makes `history.isDurableTake(id)` true, and that value is passed
            // into the delete call.
            history.recordDurably(DictationResult("hello", "Hello.", true, null), id, 1.0, FormattingMode.POLISHED)
            // A 44-byte blank file is enough here; the test only checks that it exists and is then
            // removed.
            wavs.save(id, ByteArray(44))
            server.objects[path] = byteArrayOf(1, 2, 3)
            // The `pushSoon` hook makes `clips.add` push the row. The push runs on the scope, so
            // the test polls for the row instead of checking it straight away.
            clips.onMutate = { clipSync.pushSoon() }
            clips.add(id, id, path, 3, 1.0)
            awaitTrue("clip row pushed") { server.rows("dictation_clips").any { it.optString("id") == id } }

            // This runs only after the clip row is confirmed on the server, and it takes the same
            // owner, config and stores that were built above.
            deleteHistoryAndArtifacts(
                owner, id, history.isDurableTake(id), durability, clips, historySync, server.config, { owner },
                backend, DurableClipArchiveFence(), history, clipSync, wavs, { true },
            )

            // Local removals are checked directly after the call returns. The server tombstones
            // come from the background syncs, so they are polled below.
            assertTrue(server.objects.isEmpty())
            assertTrue(history.snapshot().isEmpty())
            assertNull(clips.clip(id))
            assertFalse(wavs.exists(id))
            // `single()` requires that the clip row was flagged as deleted and not removed, with
            // no other clip row present.
            awaitTrue("clip row tombstoned") { server.rows("dictation_clips").single().optBoolean("deleted") }
            awaitTrue("history row tombstoned") { server.rows("dictation_history").any { it.optString("id") == id && it.optBoolean("deleted") } }

            // The take's recorded deletion is drained once by the retry runner, as runApp wires it.
            val runner = WindowsDurableRetryRunner(
                durability, backend.provider, backend.provider, { owner }, scope, { _, _ -> WindowsRecoveryCommit(false, false, false) },
                { ClipStorage(server.config, backend.session, backend.httpClient) }, { _, _ -> true },
                clipTombstoneForOwner = { _, clipId, fallback ->
                    SupabaseSync(server.config, backend.session, backend.httpClient).tombstoneClipAndResolveStoragePath(clipId, fallback)
                },
            )
            // Before the drain, exactly one pending server deletion exists, for this take.
            // `drainOnce` must process it and leave none behind.
            assertEquals(listOf(id), durability.pendingServerDeletions(owner).map { it.takeId })
            runner.drainOnce()
            assertTrue(durability.pendingServerDeletions(owner).isEmpty())
            // The coordinator is closed while the server is still up, before the scope is
            // cancelled.
            durability.close()
        }
        // Joined, so no sync is still writing into the temp dir when it is removed.
        scope.coroutineContext[Job]!!.cancelAndJoin()
    }
}
