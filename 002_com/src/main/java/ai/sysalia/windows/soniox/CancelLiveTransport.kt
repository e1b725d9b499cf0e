/*
 * Cancels the live transport if present; a null transport is skipped.
 */
package ai.sysalia.windows.soniox

import com.telrivio.core.JvmSonioxStreamTransport

internal suspend fun cancelLiveTransport(liveTransport: JvmSonioxStreamTransport?) {
    liveTransport?.cancel()
}
