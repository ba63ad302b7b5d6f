package xyz.fennevio.host.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import xyz.fennevio.host.HostApp
import xyz.fennevio.host.databinding.ActivityRegistrationBinding
import xyz.fennevio.host.ui.BrokerClient.LoginResult
import xyz.fennevio.host.ui.BrokerClient.RegisterResult

/** Signs in to the broker (with a two-factor code when it asks for one), then registers this phone. */
class RegistrationActivity : Activity() {
    private lateinit var b: ActivityRegistrationBinding
    private val broker = BrokerClient()
    private val scope = MainScope()
    private var pending: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRegistrationBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnSubmit.setOnClickListener { submit() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun submit() {
        val email = b.email.text.toString().trim()
        val password = b.password.text.toString()
        val name = b.deviceName.text.toString().trim()
        if (email.isEmpty() || password.isEmpty() || name.isEmpty()) {
            b.message.text = "Email, password and device name are all needed."
            return
        }
        val url = HostApp.brokerUrl(this)
        b.progress.visibility = View.VISIBLE
        b.btnSubmit.isEnabled = false
        scope.launch {
            val p = pending
            when (val login = if (p == null) broker.login(url, email, password) else broker.loginTotp(url, email, p, b.totp.text.toString().trim())) {
                is LoginResult.Error -> b.message.text = "Sign-in failed: ${login.reason}"
                is LoginResult.Need2fa -> {
                    pending = login.pending
                    b.message.text = "Enter the two-factor code, then submit again."
                }
                is LoginResult.Ok -> {
                    pending = null
                    register(url, login, name)
                }
            }
            b.progress.visibility = View.GONE
            b.btnSubmit.isEnabled = true
        }
    }

    private suspend fun register(url: String, login: LoginResult.Ok, name: String) {
        when (val r = broker.register(url, login.token, login.accountId, name)) {
            is RegisterResult.Error -> b.message.text = "Registration failed: ${r.reason}"
            is RegisterResult.Ok -> {
                HostApp.prefs(this).edit()
                    .putString(HostApp.KEY_DEVICE_ID, r.deviceId)
                    .putString(HostApp.KEY_DEVICE_TOKEN, r.deviceToken)
                    .putString(HostApp.KEY_DEVICE_NAME, r.name)
                    .apply()
                val png = Base64.decode(r.auth.qr, Base64.DEFAULT)
                b.qr.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.size))
                b.otpauth.text = r.auth.otpauth
                b.qrCaption.visibility = View.VISIBLE
                b.message.text = "Registered as ${r.name}."
            }
        }
    }
}
