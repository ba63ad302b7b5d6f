/*
 * Mirrors the device screen into an ImageReader through a MediaProjection virtual display and
 * turns each delivered image into a JPEG for a caller-supplied sink. start() must run first: it
 * measures the real display, picks the output size, and builds the capture thread, the reader and
 * the virtual display. applySettings() later replaces the reader and resizes the display in place,
 * and stop() releases all of it. Throttling, keyframe forcing and duplicate skipping share the
 * lastEmitAt, lastHash and forceNext fields, which onImage() reads and updates under the instance
 * lock.
 */
package xyz.fennevio.host.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import kotlin.math.max

/**
 * Captures the projected screen, encodes to downscaled JPEG, and dedups identical frames by
 * md5 so a static screen streams nothing. Frames arrive on a dedicated HandlerThread. A
 * minimum interval between emitted frames bounds the encode work. A resize or stop waits for the
 * frame in flight, so no image is closed or resized under its encode.
 */
class ScreenCapturer(
    private val context: Context,
    private val projection: MediaProjection,
    private var maxEdge: Int = 1280,
    private var jpegQuality: Int = 55,
    var frameIntervalMs: Long = 150,
) {
    /**
     * Called on the capture thread with the output size, which can be smaller than the screen
     * because of downscaling.
     */
    fun interface Sink { fun onFrame(w: Int, h: Int, jpeg: ByteArray) }

    @Volatile private var sink: Sink? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var outW = 0; private var outH = 0
    private var srcW = 0; private var srcH = 0; private var densityDpi: Int = 0
    private var lastHash: String? = null
    @Volatile private var lastEmitAt = 0L
    /**
     * Starts true, so the first frame after start() passes both the interval check and the
     * duplicate check.
     */
    private var forceNext = true

    // Registered before createVirtualDisplay(); onStop() fires when sharing ends.
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            Log.i(TAG, "projection stopped by system/user")
            stop()
        }
    }

    fun start(sink: Sink) {
        this.sink = sink
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(dm)
        srcW = dm.widthPixels; srcH = dm.heightPixels; densityDpi = dm.densityDpi
        computeOut()

        // Reader callbacks and the projection stop callback all run on this single thread, so
        // images are handled one at a time.
        val t = HandlerThread("ltr-capture").apply { start() }
        thread = t; handler = Handler(t.looper)
        projection.registerCallback(projectionCallback, handler)

        // acquireLatestImage() requires maxImages of at least two, because it acquires the newest
        // image before closing older ones.
        reader = ImageReader.newInstance(outW, outH, PixelFormat.RGBA_8888, 2).apply {
            setOnImageAvailableListener({ r -> onImage(r) }, handler)
        }
        // AUTO_MIRROR makes the virtual display copy the default display's content, scaled into
        // the outW x outH surface.
        virtualDisplay = projection.createVirtualDisplay(
            "ltr-host", outW, outH, densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader!!.surface, null, handler,
        )
        Log.i(TAG, "capture started src=${srcW}x$srcH out=${outW}x$outH")
    }

    /** Actual output frame size after downscaling. */
    fun frameGeometry(): Pair<Int, Int> = outW to outH

    /** Apply new quality knobs; a resolution change resizes the virtual display + output surface. */
    @Synchronized fun applySettings(maxEdge: Int?, quality: Int?, fps: Int?) {
        if (maxEdge != null) this.maxEdge = maxEdge
        if (quality != null) jpegQuality = quality.coerceIn(20, 90)
        // For example, fps 15 gives 1000 / 15 = 66 ms. Because fps is clamped to 1..30 first, the
        // interval always stays between 33 and 1000 ms.
        if (fps != null) frameIntervalMs = (1000L / fps.coerceIn(1, 30))
        val (nw, nh) = outputFor(maxEdge ?: this.maxEdge)
        if (nw != outW || nh != outH) {
            outW = nw; outH = nh
            // The reader is replaced instead of resized because an ImageReader's size is fixed
            // when it is created. The new reader uses the same handler, so frames stay on the
            // capture thread.
            virtualDisplay?.resize(outW, outH, densityDpi)
            reader?.close()
            reader = ImageReader.newInstance(outW, outH, PixelFormat.RGBA_8888, 2).apply {
                setOnImageAvailableListener({ r -> onImage(r) }, handler)
            }
            virtualDisplay?.setSurface(reader!!.surface)
            // Makes the first frame at the new size reach the sink even if the screen content has
            // not changed.
            forceNext = true
        }
    }

    /**
     * Makes the next image skip the frame interval as well as the duplicate check.
     */
    fun requestKeyframe() { forceNext = true }

    private fun computeOut() {
        val (w, h) = outputFor(maxEdge); outW = w; outH = h
    }

    private fun outputFor(edge: Int): Pair<Int, Int> {
        // Before start() has read the display metrics, this returns a fixed portrait size.
        if (srcW <= 0 || srcH <= 0) return 720 to 1280
        val longEdge = max(srcW, srcH)
        if (longEdge <= edge) return srcW to srcH
        // For example, a 1440x3200 screen with edge 1280 gives scale 0.4 and output 576x1280. A
        // screen that already fits within the edge keeps its own size, even if that size is odd.
        val scale = edge.toFloat() / longEdge
        // Round down to even dimensions, never below 2 px.
        val w = (srcW * scale).toInt().let { it - it % 2 }.coerceAtLeast(2)
        val h = (srcH * scale).toInt().let { it - it % 2 }.coerceAtLeast(2)
        return w to h
    }

    @Synchronized private fun onImage(r: ImageReader) {
        // acquireLatestImage() drops older queued images. A null or failed acquire simply ends
        // this callback.
        val image = try { r.acquireLatestImage() } catch (_: Exception) { null } ?: return
        try {
            val now = System.currentTimeMillis()
            // Encode budget: skip if called again too soon (unless a keyframe was requested).
            if (!forceNext && now - lastEmitAt < frameIntervalMs) return

            // The whole frame has to be encoded before it can be hashed, so the interval check
            // above is what limits encoding cost.
            val jpeg = encode(image) ?: return
            val sig = md5(jpeg)
            if (!forceNext && sig == lastHash) return // unchanged frame — skip
            // lastEmitAt moves forward only on frames that are actually sent, so skipped
            // duplicates do not delay the next changed frame.
            lastHash = sig; forceNext = false; lastEmitAt = now
            sink?.onFrame(outW, outH, jpeg)
        } finally {
            image.close()
        }
    }

    private fun encode(image: Image): ByteArray? {
        val plane = image.planes.firstOrNull() ?: return null
        val buf = plane.buffer
        val pixelStride = plane.pixelStride
        val rowStride = plane.rowStride
        // Buffer rows can be wider than outW pixels. For example, outW 576 with pixelStride 4 and
        // rowStride 2368 leaves 64 padding bytes, so the bitmap is built 592 px wide to match the
        // buffer layout.
        val rowPadding = rowStride - pixelStride * outW
        val bmpW = outW + if (pixelStride > 0) rowPadding / pixelStride else 0
        val bitmap = Bitmap.createBitmap(bmpW, outH, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(buf)
        // Crop the row padding off so output matches outW exactly.
        val cropped = if (bmpW != outW) Bitmap.createBitmap(bitmap, 0, 0, outW, outH) else bitmap
        val out = ByteArrayOutputStream(64 * 1024)
        cropped.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)
        if (cropped !== bitmap) cropped.recycle()
        bitmap.recycle()
        return out.toByteArray()
    }

    /**
     * Gives the hex string of the 16-byte digest, which is used only to compare consecutive
     * frames.
     */
    private fun md5(b: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

    @Synchronized fun stop() {
        // Each release is wrapped separately so that one failure does not stop the rest. Nulling
        // the fields means a repeated call, such as the one from projectionCallback, releases
        // nothing again.
        try { projection.unregisterCallback(projectionCallback) } catch (_: Exception) {}
        try { virtualDisplay?.release() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        try { thread?.quitSafely() } catch (_: Exception) {}
        virtualDisplay = null; reader = null; thread = null; handler = null; sink = null
    }

    companion object { private const val TAG = "ScreenCapturer" }
}
