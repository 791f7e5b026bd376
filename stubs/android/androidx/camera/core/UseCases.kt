/*
 * Stand-in for CameraX's use cases (Preview, ImageAnalysis) and the types they hand out. CameraX can't
 * open a camera without a camera HAL; VirtualCamera is the device behind them.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.media.Image
import android.util.Size
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.core.util.Consumer
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

abstract class UseCase

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    @Volatile internal var surfaceProvider: Pair<Executor, SurfaceProvider>? = null

    fun setSurfaceProvider(executor: Executor, provider: SurfaceProvider) {
        surfaceProvider = executor to provider
    }

    class Builder {
        fun build() = Preview()
    }
}

/** The camera asks the preview's owner for a Surface of this resolution. */
class SurfaceRequest internal constructor(val resolution: Size, private val rotationDegrees: Int) {
    /** The camera is done with the Surface. */
    class Result internal constructor()

    fun interface TransformationInfoListener {
        fun onTransformationInfoUpdate(info: TransformationInfo)
    }

    class TransformationInfo internal constructor(val rotationDegrees: Int)

    private var provided: Pair<Executor, Consumer<Result>>? = null

    /** No renderer runs here: the virtual camera draws nothing into the Surface. */
    @Suppress("UNUSED_PARAMETER")
    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Result>) {
        provided = executor to resultListener
    }

    fun setTransformationInfoListener(executor: Executor, listener: TransformationInfoListener) {
        executor.execute { listener.onTransformationInfoUpdate(TransformationInfo(rotationDegrees)) }
    }

    /** The camera is done with the Surface (unbound): its owner may release it. */
    internal fun finish() {
        val (executor, listener) = provided ?: return
        provided = null
        executor.execute { listener.accept(Result()) }
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile internal var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    /** The virtual camera hands out one frame at a time, in its own size, whatever is set here. */
    @Suppress("UNUSED_PARAMETER")
    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageInfo {
    val rotationDegrees: Int
    val timestamp: Long
}

/** A frame lent to the analyzer; the camera sends the next one once this is closed. */
interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    override fun close()
}

interface CameraControl {
    fun enableTorch(torch: Boolean): ListenableFuture<Void?>
}

interface Camera {
    val cameraControl: CameraControl
}

/** The virtual camera sees the same scene through either lens. */
class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
