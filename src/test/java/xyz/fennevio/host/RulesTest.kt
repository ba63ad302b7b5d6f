package xyz.fennevio.host

import android.app.Activity
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.experimental.xor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import xyz.fennevio.host.capture.ScreenCapturer
import xyz.fennevio.host.crypto.E2E

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    @Test
    fun envelopesReplayedTamperedOrTooShortAreRefused() {
        val viewer = E2E.createHandshake(E2E.Role.INITIATOR)
        val host = E2E.createHandshake(E2E.Role.RESPONDER)
        val send = viewer.complete(host.publicKey)
        val receive = host.complete(viewer.publicKey)
        assertEquals(send.phrase, receive.phrase)

        val first = E2E.encodeEnvelope(send.seal("one".toByteArray()))
        val second = E2E.encodeEnvelope(send.seal("two".toByteArray()))
        val tampered = second.copyOf().also { it[it.size - 1] = it[it.size - 1] xor 1 }
        assertNull(receive.open(E2E.decodeEnvelope(tampered)))
        assertNull(receive.open(E2E.decodeEnvelope(second.copyOf(8 + 15))))
        assertNull(E2E.decodeEnvelope(second.copyOf(7)))
        assertArrayEquals("one".toByteArray(), receive.open(E2E.decodeEnvelope(first)))
        assertNull(receive.open(E2E.decodeEnvelope(first)))
        assertArrayEquals("two".toByteArray(), receive.open(E2E.decodeEnvelope(second)))
    }

    @Test
    fun capturerSkipsUnchangedFramesAndRoundsTheOutputSize() {
        val phone = Phone()
        val projection = phone.app.getSystemService(MediaProjectionManager::class.java).getMediaProjection(Activity.RESULT_OK, phone.consent())!!
        val capturer = ScreenCapturer(phone.app, projection, frameIntervalMs = 0)
        val frames = CopyOnWriteArrayList<ByteArray>()
        // A resize from another thread while the third frame is being sent must wait for that frame.
        var resizeWaited = false
        capturer.start { _, _, jpeg ->
            if (frames.size == 2) resizeWaited = thread { capturer.applySettings(235, null, null) }.run { join(500); isAlive }
            frames.add(jpeg)
        }
        phone.draw(Color.RED)
        phone.until { frames.size == 1 }
        phone.draw(Color.RED)
        phone.draw(Color.BLUE)
        phone.until { frames.size == 2 }
        assertFalse(frames[0].contentEquals(frames[1]))

        phone.draw(Color.GREEN)
        phone.until { frames.size == 3 && capturer.frameGeometry() == 160 to 234 }
        assertTrue(resizeWaited)
        capturer.stop()
    }
}
