package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOwner

/**
 * Explicit-delete escalation: force-delete one history recording through the durability
 * coordinator with the given known file paths. Returns whether the delete succeeded.
 */
internal suspend fun forceDeleteHistoryEntry(durability: WindowsDurabilityCoordinator, id: String, owner: DurableTakeOwner, knownPaths: LinkedHashSet<String>): Boolean = durability.forceDelete(id, owner, cause = "history_delete", knownPaths = knownPaths)
