package ai.sysalia.windows.soniox

import com.telrivio.core.DurableTakeOwner

object WindowsSonioxAttemptRegistry {
  private val lock = Any()
  private val attempts = LinkedHashMap<WindowsSonioxTakeCoordinator, DurableTakeOwner>()

  internal fun register(owner: DurableTakeOwner, attempt: WindowsSonioxTakeCoordinator) {
    synchronized(lock) { attempts[attempt] = owner }
  }

  internal fun unregister(attempt: WindowsSonioxTakeCoordinator) {
    synchronized(lock) { attempts.remove(attempt) }
  }

  fun cancelOwner(userId: String) {
    // The list is copied under the lock and cancel runs outside it, so coordinators can register
    // or unregister meanwhile.
    val targets =
      synchronized(lock) {
        attempts.filterValues { it.userId == userId }.keys.toList()
      }
    targets.forEach(WindowsSonioxTakeCoordinator::cancel)
  }
}
