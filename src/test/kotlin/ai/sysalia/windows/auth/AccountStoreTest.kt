package ai.sysalia.windows.auth

import ai.sysalia.windows.FixedTokens
import ai.sysalia.windows.LocalBackend
import ai.sysalia.windows.data.Prefs
import ai.sysalia.windows.sync.DictionaryEdits
import ai.sysalia.windows.sync.DictionaryStore
import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AccountStoreTest {
    @TempDir
    lateinit var dir: Path

    /** Skip on the name prompt holds across a restart: the next start does not ask again. */
    @Test
    fun skippedNamePromptIsNotShownAgainAfterARestart() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        LocalBackend().use { backend ->
            fun started(): AccountStore {
                val prefs = Prefs(dir.resolve("prefs.json"))
                val edits = DictionaryEdits(DictionaryStore(dir.resolve("dictionary.json")), prefs)
                return AccountStore(backend.config, FixedTokens, OkHttpClient(), scope, prefs, edits) {}
                    .also { runBlocking { it.start(LocalBackend.USER_ID).join() } }
            }
            val first = started()
            assertTrue(first.shouldPromptForName())
            first.markNamePrompted()
            assertFalse(started().shouldPromptForName())
        }
        // Joined, so no sync is still writing into the temp dir when it is removed.
        scope.coroutineContext[Job]!!.cancelAndJoin()
    }

    /** A profile that fails to load is not taken for a blank one: no name prompt, whose submit
     *  would replace the stored memory paragraph. */
    @Test
    fun failedProfileLoadDoesNotAskForTheName() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val prefs = Prefs(dir.resolve("prefs.json"))
        val edits = DictionaryEdits(DictionaryStore(dir.resolve("dictionary.json")), prefs)
        val store = AccountStore(
            scope, prefs, edits, {},
            fetch = { throw IOException("offline") }, saveDisplayName = {}, saveProfileText = {},
        )
        store.start("u1").join()

        assertNull(store.profile.value)
        assertFalse(store.shouldPromptForName())
        scope.coroutineContext[Job]!!.cancelAndJoin()
    }
}
