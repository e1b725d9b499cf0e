package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOwner
import java.util.LinkedHashSet

/**
 * Hands the caller's known paths to the coordinator under the fixed label "history_delete" and
 * returns its result.
 */
internal fun forceDeleteHistory(durability: WindowsDurabilityCoordinator,
                                       id: String,
                                       owner: DurableTakeOwner,
                                       knownPaths: LinkedHashSet<String>): Boolean =
    durability.forceDelete(
        id, owner, "history_delete",
        knownPaths,
    )
