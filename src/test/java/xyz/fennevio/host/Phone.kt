package xyz.fennevio.host

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.RectF
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IDisplayManager
import android.hardware.display.VirtualDisplayConfig
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.util.ReflectionHelpers
import xyz.fennevio.host.input.InputService

/**
 * Plays the phone's OS for a run under Robolectric: opens activities and starts services as asked,
 * grants screen-capture consent with a projection handed in as Android hands it, enables the
 * accessibility service, and draws the screen onto the capture surface.
 */
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    @Volatile private var captureSurface: Surface? = null
    private var input: InputService? = null
    val top: Activity get() = activities.last().get()

    init {
        // The display service learns the capture surface of each virtual display.
        val global = DisplayManagerGlobal.getInstance()
        val real = ReflectionHelpers.getField<IDisplayManager>(global, "mDm")
        ReflectionHelpers.setField(global, "mDm", Proxy.newProxyInstance(IDisplayManager::class.java.classLoader, arrayOf(IDisplayManager::class.java)) { _, method, args ->
            args?.forEach { if (it is Surface) captureSurface = it else if (it is VirtualDisplayConfig) captureSurface = it.surface }
            try { method.invoke(real, *(args ?: arrayOf())) } catch (e: InvocationTargetException) { throw e.targetException }
        })
    }

    /** Opens the launcher activity from the manifest. */
    fun launch() = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun open(intent: Intent) {
        activities.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        activities.add(Robolectric.buildActivity(type, intent).setup())
    }

    fun <T : View> view(name: String): T = top.findViewById(app.resources.getIdentifier(name, "id", app.packageName))

    fun tap(name: String) {
        view<View>(name).takeIf { it.isEnabled }?.performClick()
        settle()
    }

    fun type(name: String, text: String) = view<EditText>(name).setText(text)

    fun back() {
        activities.removeLast().pause().stop().destroy()
        activities.last().restart().resume()
    }

    /** Runs what is queued on the main thread, then does what the app asked of the OS. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(app)
        shadow.nextStartedActivity?.let { intent ->
            if (intent.component?.packageName == app.packageName) open(intent)
            else if (intent.action == android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS) {
                activities.last().pause()
                enableAccessibility()
                activities.last().resume()
            }
            else shadowOf(top).receiveResult(intent, Activity.RESULT_OK, consent())
            settle()
        }
        shadow.nextStartedService?.let { intent ->
            services.getOrPut(intent.component!!.className) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }.withIntent(intent).startCommand(0, 0)
            settle()
        }
        shadow.nextStoppedService?.let { services.remove(it.component!!.className)?.destroy() }
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles until the condition holds, for at most ten seconds. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            settle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The result of the consent dialog: a projection, as the system hands it to the app. */
    fun consent(): Intent {
        val binder = Binder()
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> true
                Int::class.javaPrimitiveType -> 0
                else -> if (method.name == "asBinder") binder else null
            }
        } as IMediaProjection
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR)
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    /** The user turns the accessibility service on. */
    fun enableAccessibility(): InputService {
        val service = Robolectric.buildService(InputService::class.java).create().get()
        shadowOf(service).setCanDispatchGestures(true)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        input = service
        return service
    }

    /** Draws the screen, one colour all over, onto the capture surface. */
    fun draw(color: Int) {
        val surface = captureSurface?.takeIf { it.isValid } ?: return
        val canvas = surface.lockHardwareCanvas()
        canvas.drawColor(color)
        surface.unlockCanvasAndPost(canvas)
    }

    /** What the screen shows: its visible views, by id, and the notifications. */
    fun screen(): String = buildString {
        appendLine("== ${top.title}")
        fun show(v: View) {
            if (v.visibility != View.VISIBLE) return
            val id = if (v.id > 0 && v.id ushr 24 == 0x7f) v.resources.getResourceEntryName(v.id) else ""
            when (v) {
                is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
                is EditText -> appendLine("  [$id] ${v.text.ifEmpty { v.hint }}")
                is TextView -> if (v.text.isNotEmpty()) appendLine("  $id${if (v is Button) if (v.isEnabled) " (button)" else " (disabled)" else ":"} ${v.text}")
                is ImageView -> v.drawable?.let { appendLine("  $id: image ${it.intrinsicWidth}x${it.intrinsicHeight}") }
                is ProgressBar -> appendLine("  $id: working")
            }
        }
        show(top.findViewById(android.R.id.content))
        for (gesture in input?.let { shadowOf(it).gesturesDispatched }.orEmpty()) {
            val stroke = gesture.description().getStroke(0)
            appendLine("  gesture performed over ${RectF().also { stroke.path.computeBounds(it, true) }} in ${stroke.duration} ms")
        }
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            appendLine("  notification: ${n.extras.getString("android.title")} / ${n.extras.getString("android.text")} / ${n.extras.getString("android.subText") ?: ""}")
        }
    }
}

/**
 * The OS's image queue of a capture surface: Robolectric's native ImageReader always has a next
 * image, so acquireLatestImage, which drains the queue, would never return; here it takes the next.
 */
@Implements(ImageReader::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class LatestImageShadow : ShadowNativeImageReader() {
    @Implementation
    protected fun acquireLatestImage(): Image? = ReflectionHelpers.getField<ImageReader>(this, "realImageReader").acquireNextImage()
}
