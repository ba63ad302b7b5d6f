/*
 * Talks to an account broker by posting JSON over HTTP. `login` returns a token, or a pending
 * marker when a second factor is needed, and `loginTotp` trades that marker plus a code for a
 * token. `register` then uses that token and account id to enrol the phone and get device
 * credentials. Every public call trims a trailing slash from the broker URL and goes through
 * `post`, which turns transport failures into status 0 and bodies that can't be parsed into null.
 */
package xyz.fennevio.host.ui

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP helpers for the account broker: log in (with optional TOTP), then register this phone as a
 * device. All calls run on the IO dispatcher and return a sealed result so callers can branch on it.
 */
class BrokerClient {

    /**
     * One client serves all calls, so connections can be reused; a connect or read stall over 25
     * seconds ends in `post`'s catch as status 0.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json".toMediaType()

    sealed class LoginResult {
        data class Ok(val token: String, val accountId: String, val email: String) : LoginResult()
        // `pending` is handed back unchanged to `loginTotp` along with the user's code.
        data class Need2fa(val pending: String) : LoginResult()
        data class Error(val reason: String) : LoginResult()
    }

    sealed class RegisterResult {
        data class Ok(val deviceId: String, val deviceToken: String, val name: String, val auth: DeviceAuth) : RegisterResult()
        data class Error(val reason: String) : RegisterResult()
    }

    /**
     * Values come from the response's `deviceAuth` object; any that are missing become empty
     * strings.
     */
    data class DeviceAuth(val otpauth: String, val qr: String, val secret: String)

    suspend fun login(brokerUrl: String, email: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).put("password", password)
        val (status, json) = post("${brokerUrl.trimEnd('/')}/login", body, null)
        when {
            // Status codes are checked before the body, so a 401 gives "bad-credentials" whatever
            // the server sent.
            status == 401 -> LoginResult.Error("bad-credentials")
            status == 429 -> LoginResult.Error("locked")
            status == 200 && json != null -> when {
                // A token wins over `need2fa` when both are present; a missing email falls back to
                // the one the caller submitted.
                json.has("token") -> LoginResult.Ok(json.optString("token"), json.optString("accountId"), json.optString("email", email))
                json.optBoolean("need2fa") -> LoginResult.Need2fa(json.optString("pending"))
                else -> LoginResult.Error("unexpected-login-response")
            }
            else -> LoginResult.Error(json?.optString("error").orEmpty().ifBlank { "HTTP $status" })
        }
    }

    suspend fun loginTotp(brokerUrl: String, email: String, pending: String, code: String): LoginResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).put("pending", pending).put("code", code)
        val (status, json) = post("${brokerUrl.trimEnd('/')}/login/totp", body, null)
        when {
            // Unlike `login`, this always reports the submitted email, not one from the response.
            status == 200 && json != null && json.has("token") ->
                LoginResult.Ok(json.optString("token"), json.optString("accountId"), email)
            status == 401 -> LoginResult.Error("bad-code")
            status == 429 -> LoginResult.Error("locked")
            else -> LoginResult.Error(json?.optString("error").orEmpty().ifBlank { "HTTP $status" })
        }
    }

    suspend fun register(brokerUrl: String, token: String, accountId: String, name: String): RegisterResult = withContext(Dispatchers.IO) {
        // The account id is form-encoded into the query, so "a b" is sent as "a+b".
        val url = "${brokerUrl.trimEnd('/')}/device/register?account=" + URLEncoder.encode(accountId, "UTF-8")
        val body = JSONObject()
            .put("name", name)
            .put("platform", "android")
            .put("capabilities", JSONArray(listOf("screen", "input")))
        val (status, json) = post(url, body, token)
        // A 200 response without a non-blank `deviceToken` still fails; with no `error` field the
        // reason becomes "HTTP 200".
        if (status != 200 || json == null || json.optString("deviceToken").isBlank()) {
            RegisterResult.Error(json?.optString("error").orEmpty().ifBlank { "HTTP $status" })
        } else {
            // A missing `deviceAuth` is replaced by an empty object, so the result still builds
            // with empty fields.
            val da = json.optJSONObject("deviceAuth") ?: JSONObject()
            RegisterResult.Ok(
                deviceId = json.optString("deviceId"),
                deviceToken = json.optString("deviceToken"),
                name = json.optString("name", name),
                auth = DeviceAuth(da.optString("otpauth"), da.optString("qr"), da.optString("secret"))
            )
        }
    }

    /**
     * A null `bearer` sends no Authorization header, which is how both login calls post.
     */
    private fun post(url: String, body: JSONObject, bearer: String?): Pair<Int, JSONObject?> {
        val req = Request.Builder().url(url).post(body.toString().toRequestBody(jsonType)).apply {
            if (bearer != null) header("Authorization", "Bearer $bearer")
        }.build()
        return try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A body that is not JSON, such as an HTML error page, gives null JSON but keeps
                // its real status code.
                val json = if (text.isBlank()) null else try { JSONObject(text) } catch (_: Exception) { null }
                resp.code to json
            }
        } catch (_: Exception) {
            // No real HTTP response has code 0, so callers report this as "HTTP 0".
            0 to null // network / timeout
        }
    }
}
