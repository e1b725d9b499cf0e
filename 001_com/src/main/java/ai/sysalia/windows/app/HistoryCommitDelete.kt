package ai.sysalia.windows.app

import ai.sysalia.windows.sync.HistorySync
import com.telrivio.core.DurableTakeOwner

/**
 * The remote delete is keyed only by the owner's userId.
 */
internal suspend fun commitHistoryDelete(historySync: HistorySync, id: String, owner: DurableTakeOwner): Boolean =
    historySync.commitDeleteNow(id, owner.userId)
