package ai.sysalia.windows.app

import ai.sysalia.windows.sync.HistorySync
import com.telrivio.core.DurableTakeOwner

/**
 * Commits the delete of one history recording right away, on behalf of the owner's user
 * id. Returns whether the delete was committed.
 */
internal suspend fun commitHistoryDelete(historySync: HistorySync, id: String, owner: DurableTakeOwner): Boolean = historySync.commitDeleteNow(id, owner.userId)
