package ai.sysalia.windows.app

import ai.sysalia.windows.data.StatsStore
import ai.sysalia.windows.dictation.Backend
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync

/**
 * Pull per-day stats from the server and OVERWRITE the local cache.
 *
 * The uid is re-checked right before ASSIGNING the result: the session
 * may have switched to another account while `fetchUsageStats` ran, and
 * that account's stats must not be overwritten with these.
 */
internal suspend fun refreshStatsAction(
    config: SupabaseConfig,
    backend: Backend.Wiring,
    forUid: String,
    statsStore: StatsStore,
) {
    try {
        val sync = SupabaseSync(
            config = config,
            tokens = backend.session,
            baseClient = backend.httpClient,
        )
        val days = sync.fetchUsageStats()
        // Reads the live session, not one captured before the fetch; a signed-out session (null
        // userId) also skips the write.
        if (backend.session.session.value?.userId == forUid) {
            statsStore.overwriteFromServer(days)
        }
    } catch (e: Throwable) {
        // Failures are ignored; the local cache stays as it is.
    }
}
