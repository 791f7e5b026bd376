/*
 * Stand-in for MediaPipe's Face Landmarker (its model can't run here). The face it finds is what the
 * frame's annotation says: "mesh" (the normalised [x, y] landmarks, 478 on a real mesh) and
 * "blendshapes" (name to score).
 */
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import androidx.camera.core.VirtualCamera
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.io.Closeable
import java.util.Optional

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) : Closeable {
    @Volatile private var closed = false

    @Suppress("UNUSED_PARAMETER")
    fun detect(image: MPImage): FaceLandmarkerResult {
        check(!closed) { "FaceLandmarker is closed." }
        // The pixels are ignored: the face comes from the annotation of the frame handed to this
        // thread's analyzer, so a call off that thread finds nothing.
        val scene = VirtualCamera.frameInView()?.annotation
        val mesh = scene?.optJSONArray("mesh")
        // At most one face comes back, however high numFaces is set.
        val faces = if (mesh == null || mesh.length() == 0 || options.numFaces < 1) emptyList() else listOf(
            (0 until mesh.length()).map { mesh.getJSONArray(it).let { p -> NormalizedLandmark(p.getDouble(0).toFloat(), p.getDouble(1).toFloat()) } }
        )
        val shapes = scene?.optJSONObject("blendshapes")
        val blendshapes = if (!options.outputFaceBlendshapes || faces.isEmpty()) Optional.empty() else Optional.of(listOf(
            shapes?.keys()?.asSequence()?.map { Category(it, shapes.getDouble(it).toFloat()) }?.toList().orEmpty()
        ))
        return FaceLandmarkerResult(faces, blendshapes)
    }

    override fun close() { closed = true }

    class FaceLandmarkerOptions private constructor(
        internal val numFaces: Int,
        internal val outputFaceBlendshapes: Boolean,
    ) {
        @Suppress("UNUSED_PARAMETER")
        class Builder internal constructor() {
            private var numFaces = 1
            private var blendshapes = false
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setNumFaces(n: Int) = apply { numFaces = n }
            fun setOutputFaceBlendshapes(on: Boolean) = apply { blendshapes = on }
            /**
             * Confidence thresholds are ignored, unlike MediaPipe.
             */
            fun setMinFaceDetectionConfidence(c: Float) = this
            fun setMinFacePresenceConfidence(c: Float) = this
            fun setMinTrackingConfidence(c: Float) = this
            fun build() = FaceLandmarkerOptions(numFaces, blendshapes)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
    }
}

class FaceLandmarkerResult internal constructor(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val blendshapes: Optional<List<List<Category>>>,
) {
    fun faceLandmarks() = landmarks
    fun faceBlendshapes() = blendshapes
}
