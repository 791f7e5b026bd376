/*
 * Stand-in for the camera device behind CameraX (no camera HAL runs here). Its frames are the PNG
 * files in the folder that the system property camera.frames names, taken in name order and over
 * again, as a live camera keeps seeing its scene; with no folder set there are no frames. Beside each
 * PNG, a file of the same name ending in .json says what the ML models (the ML Kit and MediaPipe
 * stand-ins) see in it, and the frame's sensor rotation ("rotation").
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import android.os.SystemClock
import android.util.Size
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

object VirtualCamera {
    private const val FRAME_MS = 33L

    class Frame(val width: Int, val height: Int, val argb: IntArray, val annotation: JSONObject) {
        val rotation: Int get() = annotation.optInt("rotation", 0)
    }

    /** The torch, as the bound camera last set it; off once the camera closes. */
    @Volatile var torchOn = false
        private set

    private val inView = ThreadLocal<Frame>()
    private val decoded = HashMap<String, Frame>()
    private val sessions = ArrayList<Session>()

    /** The frame that the analyzer running on this thread was handed: what a model called from it sees. */
    fun frameInView(): Frame? = inView.get()

    @Synchronized
    private fun frames(): List<Frame> {
        val dir = System.getProperty("camera.frames").orEmpty()
        if (dir.isEmpty()) return emptyList()
        val files = File(dir).listFiles { f -> f.name.endsWith(".png", ignoreCase = true) } ?: return emptyList()
        return files.sortedBy { it.name }.mapNotNull { f ->
            val key = "${f.path}@${f.lastModified()}"
            decoded[key] ?: load(f)?.also { decoded[key] = it }
        }
    }

    /** A picture that can't be read (yet) is skipped, as a camera drops a broken frame. */
    private fun load(file: File): Frame? {
        val img = try { ImageIO.read(file) } catch (_: Exception) { null } ?: return null
        val argb = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        val note = File(file.parentFile, file.nameWithoutExtension + ".json")
        return Frame(img.width, img.height, argb, if (note.isFile) JSONObject(note.readText()) else JSONObject())
    }

    internal fun open(owner: LifecycleOwner, useCases: List<UseCase>): Camera =
        Session(owner, useCases).also { synchronized(sessions) { sessions.add(it) }; it.start() }

    internal fun closeAll() {
        val open = synchronized(sessions) { sessions.toList().also { sessions.clear() } }
        open.forEach { it.close() }
    }

    private class Session(val owner: LifecycleOwner, useCases: List<UseCase>) : Camera, CameraControl {
        private val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        private val previews = useCases.filterIsInstance<Preview>()
        private val requests = ArrayList<SurfaceRequest>()
        @Volatile private var closed = false

        override val cameraControl: CameraControl get() = this

        override fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
            if (closed) return Futures.immediateFailedFuture(IllegalStateException("Camera is not active."))
            torchOn = torch
            return Futures.immediateFuture(null)
        }

        fun start() {
            val first = frames().firstOrNull()
            for (preview in previews) {
                val (executor, provider) = preview.surfaceProvider ?: continue
                val request = SurfaceRequest(first?.let { Size(it.width, it.height) } ?: Size(640, 480), first?.rotation ?: 0)
                requests.add(request)
                executor.execute { provider.onSurfaceRequested(request) }
            }
            if (analysis != null) thread(isDaemon = true, name = "VirtualCamera") { deliver(analysis) }
        }

        fun close() {
            closed = true
            torchOn = false
            requests.forEach { it.finish() }
        }

        /** Frames go to the analyzer one at a time while the owner is started, each after the last is closed. */
        private fun deliver(analysis: ImageAnalysis) {
            var next = 0
            while (!closed) {
                val state = owner.lifecycle.currentState
                if (state == Lifecycle.State.DESTROYED) { close(); return }
                val frames = frames()
                val target = analysis.analyzer
                if (frames.isEmpty() || target == null || !state.isAtLeast(Lifecycle.State.STARTED)) {
                    Thread.sleep(FRAME_MS); continue
                }
                val frame = frames[next++ % frames.size]
                val done = CountDownLatch(1)
                val proxy = FrameProxy(frame, SystemClock.elapsedRealtimeNanos(), done)
                try {
                    target.first.execute {
                        inView.set(frame)
                        try { target.second.analyze(proxy) } finally { inView.remove() }
                    }
                } catch (_: RejectedExecutionException) {
                    return
                }
                while (!closed && !done.await(FRAME_MS, TimeUnit.MILLISECONDS)) { /* the analyzer still holds it */ }
                Thread.sleep(FRAME_MS)
            }
        }
    }

    private class FrameProxy(val frame: Frame, ts: Long, private val done: CountDownLatch) : ImageProxy, ImageInfo {
        override val image: Image = FrameImage(frame, ts)
        override val imageInfo: ImageInfo get() = this
        override val rotationDegrees: Int get() = frame.rotation
        override val timestamp = ts
        override fun toBitmap(): Bitmap = Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888)
        override fun close() = done.countDown()
    }

    /** The frame's pixels as one RGBA_8888 plane. */
    private class FrameImage(private val frame: Frame, private val ts: Long) : Image() {
        private val plane = object : Plane() {
            private val bytes = ByteBuffer.allocate(frame.argb.size * 4).apply {
                for (p in frame.argb) { put((p shr 16).toByte()); put((p shr 8).toByte()); put(p.toByte()); put((p ushr 24).toByte()) }
                flip()
            }
            override fun getRowStride() = frame.width * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = bytes.duplicate()
        }
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = frame.width
        override fun getHeight() = frame.height
        override fun getTimestamp() = ts
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane)
        override fun close() {}
    }
}
