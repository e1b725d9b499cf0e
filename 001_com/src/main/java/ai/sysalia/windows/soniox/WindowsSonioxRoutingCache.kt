package ai.sysalia.windows.soniox

import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SonioxHintResponse
import com.telrivio.core.SonioxRoutingHint

class WindowsSonioxRoutingCache(
  private val ownerProvider: () -> DurableTakeOwner?,
) {
  private data class Entry(val owner: DurableTakeOwner, val hint: SonioxRoutingHint)

  private val lock = Any()
  private var entry: Entry? = null

  fun update(owner: DurableTakeOwner, response: SonioxHintResponse) {
    // Failed or unparsable responses keep the previous entry.
    if (response.status != 200) return
    val hint = SonioxRoutingHint.parse(response.body, owner.userId) ?: return
    synchronized(lock) {
      // The owner is rechecked under the lock, so a response arriving after an owner switch is
      // dropped.
      if (ownerProvider() == owner) entry = Entry(owner, hint)
    }
  }

  fun snapshot(owner: DurableTakeOwner): SonioxRoutingHint? = synchronized(lock) {
    entry?.takeIf { it.owner == owner }?.hint
  }

  fun wipe() = synchronized(lock) { entry = null }
}
