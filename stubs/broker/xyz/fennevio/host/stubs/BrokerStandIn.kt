// Stand-in for the account broker (a sign-in service) and its relay, with the remote viewer on the
// relay's far side: a small server on localhost (OkHttp's MockWebServer) speaking the broker's HTTP
// and the relay's WebSocket formats of SCOPE.md. Built with the tests, never into the app.
package xyz.fennevio.host.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import xyz.fennevio.host.crypto.E2E

class BrokerStandIn {
    private class Account(val id: String, val password: String, val code: String?)

    /** One screen frame that the viewer opened. */
    class Frame(val width: Int, val height: Int, val jpeg: ByteArray)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val badPasswords = ConcurrentHashMap<String, Int>()
    private val pending = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val devices = ConcurrentHashMap<String, String>()
    private val server = MockWebServer()
    private val rng = SecureRandom()

    val frames = CopyOnWriteArrayList<Frame>()
    @Volatile var channel: E2E.Channel? = null
    @Volatile var viewer: WebSocket? = null

    /** An account; with a code, sign-in asks for it as the second factor. */
    fun account(email: String, password: String, code: String? = null) {
        accounts[email] = Account("acct-${accounts.size + 1}", password, code)
    }

    /** Starts on a free local port and returns the broker's address. */
    fun start(): String {
        server.dispatcher = dispatcher
        server.start()
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    /** The viewer sends one sealed message to the phone. */
    fun send(json: String) {
        viewer!!.send(E2E.encodeEnvelope(channel!!.seal(json.toByteArray())).toByteString())
    }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val text = request.body.readUtf8()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            return when (request.requestUrl!!.encodedPath) {
                "/login" -> login(body)
                "/login/totp" -> totp(body)
                "/device/register" -> register(request, body)
                "/relay" -> relay(request)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun login(body: JSONObject): MockResponse {
        val email = body.optString("email")
        if ((badPasswords[email] ?: 0) >= 3) return reply(429, JSONObject().put("error", "locked"))
        val account = accounts[email]
        if (account == null || account.password != body.optString("password")) {
            badPasswords.merge(email, 1, Int::plus)
            return reply(401, JSONObject().put("error", "bad-credentials"))
        }
        badPasswords.remove(email)
        if (account.code == null) return session(email, account)
        val token = UUID.randomUUID().toString()
        pending[token] = email
        return reply(200, JSONObject().put("need2fa", true).put("pending", token))
    }

    private fun totp(body: JSONObject): MockResponse {
        val email = pending[body.optString("pending")]
        val account = accounts[email.orEmpty()]
        if (account == null || email != body.optString("email") || account.code != body.optString("code")) {
            return reply(401, JSONObject().put("error", "bad-code"))
        }
        pending.remove(body.optString("pending"))
        return session(email, account)
    }

    private fun session(email: String, account: Account): MockResponse {
        val token = UUID.randomUUID().toString()
        sessions[token] = account.id
        return reply(200, JSONObject().put("token", token).put("accountId", account.id).put("email", email))
    }

    private fun register(request: RecordedRequest, body: JSONObject): MockResponse {
        val account = sessions[request.getHeader("Authorization")?.removePrefix("Bearer ")]
        if (account == null || account != request.requestUrl!!.queryParameter("account")) {
            return reply(401, JSONObject().put("error", "unauthorized"))
        }
        val deviceId = "dev-" + UUID.randomUUID()
        val deviceToken = UUID.randomUUID().toString()
        devices[deviceId] = deviceToken
        val name = body.optString("name")
        val secret = (1..32).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[rng.nextInt(32)] }.joinToString("")
        val otpauth = "otpauth://totp/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "?secret=$secret"
        val png = ByteArrayOutputStream()
        MatrixToImageWriter.writeToStream(QRCodeWriter().encode(otpauth, BarcodeFormat.QR_CODE, 256, 256), "PNG", png)
        val auth = JSONObject().put("otpauth", otpauth).put("qr", Base64.getEncoder().encodeToString(png.toByteArray())).put("secret", secret)
        return reply(200, JSONObject().put("deviceId", deviceId).put("deviceToken", deviceToken).put("name", name).put("deviceAuth", auth))
    }

    private fun relay(request: RecordedRequest): MockResponse {
        val token = devices[request.requestUrl!!.queryParameter("device").orEmpty()]
        if (token == null || request.getHeader("Authorization") != "Bearer $token") return MockResponse().setResponseCode(401)
        val handshake = E2E.createHandshake(E2E.Role.INITIATOR)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                viewer = webSocket
                webSocket.send(JSONObject().put("pub", Base64.getEncoder().encodeToString(handshake.publicKey)).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                channel = handshake.complete(Base64.getDecoder().decode(JSONObject(text).getString("pub")))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val payload = channel?.open(E2E.decodeEnvelope(bytes.toByteArray())) ?: return
                val head = ByteBuffer.wrap(payload)
                frames.add(Frame(head.int, head.int, payload.copyOfRange(8, payload.size)))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                viewer = null
            }
        })
    }

    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())
}
