/*
 * Fetches a Soniox routing hint through a provider built for one owner, logs the outcome, and
 * caches the response under that owner only on success.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.BuildInfo
import ai.sysalia.windows.soniox.WindowsSonioxRoutingCache
import ai.sysalia.windows.util.Log

import com.telrivio.core.BackendProvider
import com.telrivio.core.DurableTakeOwner

import java.util.concurrent.CancellationException

/**
 * Fetch a fresh Soniox routing hint for [targetOwner] and store it for that owner.
 *
 * Best-effort. A failed or empty fetch logs only the outcome and the Throwable class
 * and leaves the cache untouched; cancellation is rethrown.
 */
internal suspend fun refreshSonioxHint(
    providerForOwner: (DurableTakeOwner) -> BackendProvider,
    targetOwner: DurableTakeOwner,
    routingCache: WindowsSonioxRoutingCache,
) {
    val response = try {
        // The provider is built inside the try, so a failure to create it is logged like a failed
        // fetch.
        val provider = providerForOwner(targetOwner)
        provider.sonioxRoutingHint("windows", BuildInfo.BUILD)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (thrown: Throwable) {
        // Only the exception's simple class name is logged, never its message.
        Log.i("soniox", "soniox hint refresh outcome=failed:${thrown.javaClass.simpleName}")
        return
    }
    if (response == null) {
        Log.i("soniox", "soniox hint refresh outcome=failed:NoResponse")
        return
    }
    Log.i("soniox", "soniox hint refresh outcome=fetched status=${response.status}")
    // The cache is keyed by targetOwner, not by whoever is current when the fetch completes.
    routingCache.update(targetOwner, response)
}
