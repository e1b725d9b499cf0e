package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Minimal Supabase GoTrue OTP client over plain HTTP. OkHttp only, no SDKs.
 *
 * [baseClient] is injectable.
 */
class SupabaseAuth(
    private val config: SupabaseConfig,
    private val baseClient: OkHttpClient = OkHttpClient(),
) {
    suspend fun requestCode(email: String) {
        // create_user means a code request for an unknown email also signs that address up.
        val body = JSONObject().put("email", email).put("create_user", true)
        send(post("auth/v1/otp", body))
    }

    suspend fun verifyCode(email: String, code: String): AuthSession {
        val body = JSONObject().put("type", "email").put("email", email).put("token", code)
        return sessionFrom(sendJson(post("auth/v1/verify", body)))
    }

    suspend fun refresh(current: AuthSession): AuthSession {
        val body = JSONObject().put("refresh_token", current.refreshToken)
        return sessionFrom(sendJson(post("auth/v1/token?grant_type=refresh_token", body)))
    }

    /**
     * Email+password grant.
     */
    suspend fun signInWithPassword(email: String, password: String): AuthSession {
        val body = JSONObject().put("email", email).put("password", password)
        return sessionFrom(sendJson(post("auth/v1/token?grant_type=password", body)))
    }

    /**
     * POSTs the delete-account edge function with the caller's access token.
     * A 401 (expired token) is swallowed.
     */
    suspend fun deleteAccount(session: AuthSession) {
        val request = base("functions/v1/delete-account")
            .post(ByteArray(0).toRequestBody(jsonMedia))
            .header("Authorization", "Bearer ${session.accessToken}")
            .build()
        try {
            send(request)
        } catch (e: DictateException.Http) {
            if (e.status != 401) throw e
        }
    }

    /**
     * Best-effort server-side logout. Swallows network errors and HTTP errors
     * — local sign-out always succeeds.
     */
    suspend fun signOut(session: AuthSession) {
        val request = base(SIGN_OUT_PATH)
            .post(ByteArray(0).toRequestBody(jsonMedia))
            .header("Authorization", "Bearer ${session.accessToken}")
            .build()
        try {
            send(request)
        } catch (_: Exception) {
            // Ignore — local sign-out must succeed regardless.
        }
    }

    private val jsonMedia = "application/json".toMediaType()

    private fun base(path: String): Request.Builder =
        Request.Builder()
            .url("${config.url}/$path")
            .header("apikey", config.anonKey)
            .header("User-Agent", "Dictate/0.1")

    private fun post(path: String, body: JSONObject): Request =
        base(path).post(body.toString().toRequestBody(jsonMedia)).build()

    private suspend fun send(request: Request): String = withContext(Dispatchers.IO) {
        val response = try {
            // execute() blocks the calling thread, which is why send switches to Dispatchers.IO.
            baseClient.newCall(request).execute()
        } catch (e: InterruptedIOException) {
            // InterruptedIOException is a subclass of IOException, so this catch must stay first
            // or timeouts would surface as Network errors.
            throw DictateException.Timeout
        } catch (e: IOException) {
            throw DictateException.Network(e.message ?: "network error")
        }
        response.use { resp ->
            val body = resp.body?.string().orEmpty()
            // Non-2xx responses raise Http with the status and raw body; an absent body becomes an
            // empty string.
            if (!resp.isSuccessful) throw DictateException.Http(resp.code, body)
            body
        }
    }

    private suspend fun sendJson(request: Request): JSONObject {
        val body = send(request)
        // Any body that fails to parse, including an empty one, becomes a Decoding error.
        return runCatching { JSONObject(body) }.getOrElse {
            throw DictateException.Decoding("auth response not JSON")
        }
    }

    companion object {
        /** GoTrue logout path with `scope=local`. */
        internal const val SIGN_OUT_PATH = "auth/v1/logout?scope=local"

        fun sessionFrom(json: JSONObject): AuthSession {
            // A token that is present but not a string counts as missing.
            val access = json.opt("access_token") as? String
            val refresh = json.opt("refresh_token") as? String
            if (access == null || refresh == null) {
                // Prefers error_description, then msg, so the message carries the server's reason
                // when one is given.
                val description = json.opt("error_description") ?: json.opt("msg") ?: ""
                throw DictateException.Decoding("missing tokens: $description")
            }
            // A NaN expires_in falls back to the default.
            val expiresIn = json.optDouble("expires_in", 3600.0).takeUnless { it.isNaN() } ?: 3600.0
            val user = json.optJSONObject("user")
            return AuthSession(
                accessToken = access,
                refreshToken = refresh,
                userId = user?.opt("id") as? String ?: "",
                email = user?.opt("email") as? String ?: "",
                expiresAtEpochSec = nowSeconds() + expiresIn,
            )
        }
    }
}
