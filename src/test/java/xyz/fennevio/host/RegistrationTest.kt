package xyz.fennevio.host

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import xyz.fennevio.host.stubs.BrokerStandIn

/** Points the app's broker and relay addresses at the stand-in, which it starts. */
fun useStandIn(broker: BrokerStandIn) {
    val url = broker.start()
    HostApp.prefs(RuntimeEnvironment.getApplication()).edit()
        .putString(HostApp.KEY_BROKER_URL, url)
        .putString(HostApp.KEY_RELAY_URL, url.replaceFirst("http", "ws"))
        .commit()
}

/** From the main screen, Register, then fills in the form and submits it; returns the message shown. */
fun signIn(phone: Phone, email: String, password: String, name: String, code: String = ""): String {
    if (phone.top !is xyz.fennevio.host.ui.RegistrationActivity) phone.tap("btnRegister")
    phone.type("email", email)
    phone.type("password", password)
    phone.type("deviceName", name)
    phone.type("totp", code)
    phone.tap("btnSubmit")
    phone.until { phone.view<ProgressBar>("progress").visibility == View.GONE }
    return phone.view<TextView>("message").text.toString()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegistrationTest {
    private val broker = BrokerStandIn().apply {
        account("ann@example.com", "pw1")
        account("bob@example.com", "pw2", code = "123456")
    }
    private val phone = Phone()

    @After
    fun tearDown() = broker.shutdown()

    @Test
    fun signInRegistersThePhoneAndShowsItsQrCode() {
        useStandIn(broker)
        phone.launch()
        assertEquals("Registered as Ann's phone.", signIn(phone, "ann@example.com", "pw1", "Ann's phone"))
        val qr = (phone.view<ImageView>("qr").drawable as BitmapDrawable).bitmap
        assertEquals(256, qr.width)
        assertTrue(phone.view<TextView>("otpauth").text.startsWith("otpauth://totp/Ann%27s%20phone?secret="))
        assertEquals(View.VISIBLE, phone.view<View>("qrCaption").visibility)
        val prefs = HostApp.prefs(phone.app)
        assertTrue(prefs.getString(HostApp.KEY_DEVICE_ID, "")!!.startsWith("dev-"))
        assertTrue(prefs.getString(HostApp.KEY_DEVICE_TOKEN, "")!!.isNotEmpty())

        phone.back()
        assertEquals("Registered as Ann's phone", phone.view<TextView>("status").text)
        assertTrue(phone.view<Button>("btnStart").isEnabled)
    }

    @Test
    fun twoFactorSignInAsksForTheCodeAndTellsAWrongOne() {
        useStandIn(broker)
        phone.launch()
        assertEquals("Enter the two-factor code, then submit again.", signIn(phone, "bob@example.com", "pw2", "Bob's phone"))
        assertNull(phone.view<ImageView>("qr").drawable)
        assertEquals("Sign-in failed: bad-code", signIn(phone, "bob@example.com", "pw2", "Bob's phone", code = "000000"))
        assertEquals("Registered as Bob's phone.", signIn(phone, "bob@example.com", "pw2", "Bob's phone", code = "123456"))
        assertTrue(phone.view<ImageView>("qr").drawable is BitmapDrawable)
    }

    @Test
    fun signInErrorsAreShown() {
        useStandIn(broker)
        phone.launch()
        phone.tap("btnRegister")
        phone.tap("btnSubmit")
        assertEquals("Email, password and device name are all needed.", phone.view<TextView>("message").text)
        repeat(3) { assertEquals("Sign-in failed: bad-credentials", signIn(phone, "ann@example.com", "nope", "Ann's phone")) }
        assertEquals("Sign-in failed: locked", signIn(phone, "ann@example.com", "pw1", "Ann's phone"))
        assertNull(HostApp.prefs(phone.app).getString(HostApp.KEY_DEVICE_TOKEN, null))

        HostApp.prefs(phone.app).edit().putString(HostApp.KEY_BROKER_URL, "http://127.0.0.1:1").commit()
        assertEquals("Sign-in failed: HTTP 0", signIn(phone, "bob@example.com", "pw2", "Bob's phone"))
    }
}
