package ai.sysalia.windows.app

import ai.sysalia.windows.soniox.WindowsSonioxRoutingCache

import com.telrivio.core.BackendProvider
import com.telrivio.core.DurableTakeOwner

internal class SonioxHintRefreshTask(
  private val sonioxRoutingCache: WindowsSonioxRoutingCache,
  private val owner: DurableTakeOwner,
  private val providerForOwner: (DurableTakeOwner) -> BackendProvider,
) {
  suspend fun run() {
    // A failed call or null hint returns early, keeping this owner's cached routing unchanged.
    val result = runCatching { providerForOwner(owner).sonioxRoutingHint("windows", 1348) }.getOrNull() ?: return
    sonioxRoutingCache.update(owner, result)
  }
}
