/*
 * Drives SupabaseSync.redeemReferral against a local backend whose redeem-referral function is
 * swapped between steps. The status the function replies with is returned as is, and a reply that
 * is a JSON array instead of an object yields "error".
 */
package ai.sysalia.windows.billing

import ai.sysalia.windows.FixedTokens
import ai.sysalia.windows.LocalBackend
import com.telrivio.core.SupabaseSync
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReferralRedeemTest {
    @Test
    fun redeemSendsTheCodeAndAnswersTheServersStatusOrError() = runBlocking {
        LocalBackend().use { backend ->
            val sync = SupabaseSync(backend.config, FixedTokens, OkHttpClient())
            // Answers "redeemed" only when the request body's code is FRIEND5, so the two calls
            // below prove the code travels in the body.
            backend.functions["redeem-referral"] = { body -> JSONObject().put("status", if (body.getString("code") == "FRIEND5") "redeemed" else "invalid").toString() }
            assertEquals("redeemed", sync.redeemReferral("FRIEND5"))
            assertEquals("invalid", sync.redeemReferral("NOPE"))
            backend.functions["redeem-referral"] = { "[]" }
            assertEquals("error", sync.redeemReferral("FRIEND5"))
        }
    }
}
