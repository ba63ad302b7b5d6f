package xyz.fennevio.host

import android.app.Notification
import android.app.NotificationManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import xyz.fennevio.host.input.InputService
import xyz.fennevio.host.stubs.BrokerStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionTest {
    private val broker = BrokerStandIn().apply { account("ann@example.com", "pw1") }
    private val phone = Phone()
    private val notifications get() = shadowOf(phone.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        InputService.instance = null
        useStandIn(broker)
        phone.launch()
        signIn(phone, "ann@example.com", "pw1", "Ann's phone")
        phone.back()
    }

    @After
    fun tearDown() = broker.shutdown()

    /** Start, consent, and the first frame of a red screen reaches the viewer. */
    private fun startSession() {
        broker.frames.clear()
        phone.tap("btnStart")
        phone.until { phone.draw(Color.RED); broker.frames.isNotEmpty() }
    }

    @Test
    fun sessionStreamsEncryptedFramesAppliesSettingsAndStops() {
        startSession()
        val frame = broker.frames[0]
        assertEquals(320 to 470, frame.width to frame.height)
        val pixel = BitmapFactory.decodeByteArray(frame.jpeg, 0, frame.jpeg.size).getPixel(10, 10)
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60)
        assertEquals(broker.channel!!.phrase.short, notifications.single().extras.getString(Notification.EXTRA_SUB_TEXT))

        broker.send("""{"type":"settings","maxEdge":235}""")
        phone.until { phone.draw(Color.BLUE); broker.frames.last().height == 234 }
        assertEquals(160, broker.frames.last().width)

        phone.tap("btnStop")
        phone.until { broker.viewer == null }
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun notificationStopAndTheRelayClosingEndTheSession() {
        startSession()
        notifications.single().actions[0].actionIntent.send()
        phone.until { broker.viewer == null && notifications.isEmpty() }

        startSession()
        broker.viewer!!.close(1000, "viewer left")
        phone.until { notifications.isEmpty() }
    }

    @Test
    fun viewerTapsAndSwipesArePerformedAtScreenPoints() {
        val input = shadowOf(phone.enableAccessibility())
        startSession()
        broker.send("""{"type":"settings","maxEdge":235}""")
        phone.until { phone.draw(Color.BLUE); broker.frames.last().height == 234 }
        broker.send("""{"type":"tap","x":10,"y":117}""")
        broker.send("""{"type":"swipe","x1":80,"y1":0,"x2":40,"y2":234,"ms":300}""")
        phone.until { input.gesturesDispatched.size == 2 }
        val (tap, swipe) = input.gesturesDispatched.map { it.description().getStroke(0) }
        val bounds = RectF().also { tap.path.computeBounds(it, true) }
        assertEquals(RectF(20f, 235f, 20f, 235f), bounds)
        swipe.path.computeBounds(bounds, true)
        assertEquals(RectF(80f, 0f, 160f, 470f), bounds)
        assertEquals(300, swipe.duration)
    }
}
