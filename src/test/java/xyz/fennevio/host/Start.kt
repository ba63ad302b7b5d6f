package xyz.fennevio.host

import android.graphics.Color
import android.view.View
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import xyz.fennevio.host.stubs.BrokerStandIn
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric as Android would from its manifest, with the broker stand-in on
 * this machine, and prints the screen; then takes commands from standard input, one a line:
 * tap <id> · type <id> <text> · back · viewer <json> (a sealed message from the viewer) · quit.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val broker = BrokerStandIn()
        broker.account("ann@example.com", "secret")
        broker.account("bob@example.com", "secret", code = "123456")
        useStandIn(broker)
        println("Stand-in accounts: ann@example.com / secret; bob@example.com / secret, two-factor code 123456")
        val phone = Phone()
        phone.launch()
        var hue = 0f
        while (true) {
            // The screen changes a little at each step, so a session has a new frame to send.
            phone.draw(Color.HSVToColor(floatArrayOf(hue, 1f, 1f)))
            hue = (hue + 40f) % 360f
            Thread.sleep(300)
            phone.until { phone.top.findViewById<View>(R.id.progress)?.isShown != true }
            print(phone.screen())
            val frame = broker.frames.lastOrNull()
            if (frame != null) println("  viewer: ${broker.frames.size} frames, last ${frame.width}x${frame.height}, phrase ${broker.channel?.phrase?.short}")
            print("> ")
            val line = readLine()?.trim() ?: break
            val (command, id, text) = line.split(" ", limit = 3) + listOf("", "")
            when (command) {
                "tap" -> phone.tap(id)
                "type" -> phone.type(id, text)
                "back" -> phone.back()
                "viewer" -> if (broker.channel != null) broker.send(line.substringAfter(" ")) else println("  (no viewer connected)")
                "quit" -> break
            }
        }
        broker.shutdown()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
