package ai.sysalia.windows

import com.telrivio.core.TokenProvider
import org.junit.jupiter.api.Assertions.fail

/** Polls [cond] until it holds, failing after [timeoutMs]. */
fun awaitTrue(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** A signed-in account's token, as the stores see it. */
object FixedTokens : TokenProvider {
    override suspend fun accessToken(): String = "access-test"
}
