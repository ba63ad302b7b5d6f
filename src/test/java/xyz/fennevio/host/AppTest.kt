package xyz.fennevio.host

import android.app.NotificationManager
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.fennevio.host.input.InputService
import xyz.fennevio.host.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appStartCreatesTheSessionChannel() {
        val phone = Phone()
        val channel = phone.app.getSystemService(NotificationManager::class.java).getNotificationChannel(HostApp.CHANNEL_ID)
        assertEquals(phone.app.getString(R.string.notif_channel_name), channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertFalse(channel.canShowBadge())
    }

    @Test
    fun mainScreenOpensFromTheManifestAndShowsAccessibilityOnOnceConnected() {
        InputService.instance = null
        val phone = Phone()
        phone.launch()
        assertTrue(phone.top is MainActivity)
        assertEquals(phone.app.getString(R.string.status_not_registered), phone.view<TextView>("status").text)
        assertFalse(phone.view<Button>("btnStart").isEnabled)
        assertEquals(phone.app.getString(R.string.accessibility_off), phone.view<TextView>("accessibilityStatus").text)
        phone.tap("btnAccessibility")
        assertEquals(phone.app.getString(R.string.accessibility_on), phone.view<TextView>("accessibilityStatus").text)
    }
}
