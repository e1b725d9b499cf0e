/*
 * Simulates a run that dies between recording and delivery. A first WindowsDurabilityCoordinator
 * begins a take, seals tone audio and waits until it is persisted and journaled. A second
 * coordinator on the same journal and outbox directories then sees the take as pending, and a
 * WindowsDurableRetryRunner transcribes and delivers it through a LocalSpeechServer. In the second
 * case the take is parked before the second run and stays pending until retryNow, after which it
 * is delivered once and its parked mark is gone.
 */
package ai.sysalia.windows.durability

import ai.sysalia.windows.LocalSpeechServer
import ai.sysalia.windows.sync.ClipStorage
import com.telrivio.core.DurableTakeMode
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.TokenProvider
import com.telrivio.core.UserDictionary
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WindowsDurableRecoveryTest {

    private val owner = DurableTakeOwner("user-1", 1L)
    private val dir = Files.createTempDirectory("durable")

    /**
     * Every coordinator uses the same two directories, so the second run reads what the first left
     * behind.
     */
    private fun coordinator() = WindowsDurabilityCoordinator(
        dir.resolve("journals"),
        dir.resolve("outbox"),
        ownerProvider = { owner },
        recipeCache = WindowsDurableRecipeCache(UserDictionary()),
        buildAdapter = WindowsWeakConnectivityBuildAdapter.injectedForTests(true),
    )

    /** A take recorded and sealed by a first run that then "dies" before delivering it. */
    private fun recordedTake(first: WindowsDurabilityCoordinator): String {
        // requireNotNull fails the test if begin returns no take.
        val take = requireNotNull(first.begin(DurableTakeMode.NORMAL, "polished", listOf("en"), false))
        // 4 × 16,000 + 800 = 64,800 samples, which is 4.05 s at 16 kHz; the delivery duration is
        // checked against this.
        take.sealAfterStop(FloatArray(4 * 16_000 + 800) { (0.3 * sin(2 * PI * 220 * it / 16_000)).toFloat() })
        // The test requires a null answer from awaitPersistence and a true one from awaitJournal
        // before the take counts as recorded.
        assertNull(take.awaitPersistence())
        // The journal writer has flushed the seal, as preserveForShutdown waits for it.
        assertTrue(take.awaitJournal())
        // The take id is what links the first run's take to the second run's pending list and its
        // delivery.
        return take.takeContext.takeId
    }

    private fun runner(
        coordinator: WindowsDurabilityCoordinator,
        server: LocalSpeechServer,
        scope: CoroutineScope,
        delivered: MutableList<WindowsRecoveredDelivery>,
    ): WindowsDurableRetryRunner {
        val backend = server.backend()
        // deliver records each delivery and reports both commits done with no clip request; clip
        // storage points at the local server with a fixed token, clip deletion reports success and
        // resumeClip does nothing.
        return WindowsDurableRetryRunner(
            coordinator = coordinator,
            backend = backend,
            enhancer = backend,
            ownerProvider = { owner },
            scope = scope,
            deliver = { delivery, _ ->
                delivered += delivery
                WindowsRecoveryCommit(destinationCommitted = true, statsAndLearningCommitted = true, requestClip = false)
            },
            clipStorageForOwner = {
                ClipStorage(
                    SupabaseConfig(server.url, "anon"),
                    object : TokenProvider { override suspend fun accessToken() = "access-test" },
                    OkHttpClient(),
                )
            },
            deleteLocalClipArtifactForOwner = { _, _ -> true },
            resumeClip = { _, _, _ -> },
        )
    }

    @Test
    fun `a take the app died before delivering is recovered from the journal and delivered once`() {
        val first = coordinator()
        val takeId = recordedTake(first)

        // Second run, on the same journal and outbox.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        LocalSpeechServer().use { server ->
            val second = coordinator()
            val delivered = CopyOnWriteArrayList<WindowsRecoveredDelivery>()
            val runner = runner(second, server, scope, delivered)
            // The pending list is loaded from the journal before it is checked.
            second.refreshPending(owner)
            assertEquals(listOf(takeId), second.pending.value.map { it.takeId })

            // Two drains run, and delivered.single() below then proves the second drain did not
            // deliver the take again.
            runBlocking { runner.drainOnce() }
            runBlocking { runner.drainOnce() }

            val delivery = delivered.single()
            assertEquals(takeId, delivery.takeId)
            assertEquals("Hello world again today.", delivery.result.cleanedText)
            // 64,800 / 16,000 = 4.05 s, within a tolerance of 0.01.
            assertEquals(4.05, delivery.durationSec, 0.01)
            // Exactly one transcription request reached the server across both drains.
            assertEquals(1, server.transcriptions.get())
            assertTrue(second.pending.value.none { it.takeId == takeId })
            second.close()
        }
        // The scope is cancelled after the server closes, and the first coordinator closes last.
        scope.cancel()
        first.close()
    }

    @Test
    fun `a parked take stays pending until the user retries it`() {
        val first = coordinator()
        val takeId = recordedTake(first)
        // The parked mark is written to the first run's outbox, which the second coordinator
        // shares.
        first.outbox.markTakeParked(takeId, owner, "poison")

        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        LocalSpeechServer().use { server ->
            val second = coordinator()
            val delivered = CopyOnWriteArrayList<WindowsRecoveredDelivery>()
            val runner = runner(second, server, scope, delivered)
            // A drain skips the parked take: nothing is delivered and the take remains pending.
            runBlocking { runner.drainOnce() }
            assertTrue(delivered.isEmpty())
            assertEquals(listOf(takeId), second.pending.value.map { it.takeId })

            // After retryNow the next drains deliver the take exactly once and clear its parked
            // mark.
            runner.retryNow(takeId)
            runBlocking { runner.drainOnce() }
            runBlocking { runner.drainOnce() }
            assertEquals(takeId, delivered.single().takeId)
            assertNull(second.outbox.readTakeParked(takeId))
            second.close()
        }
        scope.cancel()
        first.close()
    }
}
