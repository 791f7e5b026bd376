/*
 * Stand-in for ML Kit's face detection: the faces are what the frame's annotation says ("faces": box
 * [l, t, r, b] in the upright picture's pixels, yaw/pitch/roll, leftEyeOpen/rightEyeOpen/smiling,
 * "contours" and "landmarks" by name), as far as the options ask for them.
 */
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.detect
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetectorOptions private constructor(
    val classificationMode: Int,
    val landmarkMode: Int,
    val contourMode: Int,
    val minFaceSize: Float,
) {
    class Builder {
        private var classification = CLASSIFICATION_MODE_NONE
        private var landmark = LANDMARK_MODE_NONE
        private var contour = CONTOUR_MODE_NONE
        private var minSize = 0.1f
        /** Speed only: what is found stays the same. */
        @Suppress("UNUSED_PARAMETER")
        fun setPerformanceMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = apply { classification = mode }
        fun setLandmarkMode(mode: Int) = apply { landmark = mode }
        fun setContourMode(mode: Int) = apply { contour = mode }
        fun setMinFaceSize(size: Float) = apply { minSize = size }
        fun build() = FaceDetectorOptions(classification, landmark, contour, minSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_NONE = 1
        const val CONTOUR_MODE_ALL = 2
    }
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    @Volatile private var closed = false

    fun process(image: InputImage): Task<List<Face>> = detect(closed) {
        // Faces are read from the frame's annotation, not found in the pixels as ML Kit would find
        // them.
        val seen = image.scene.optJSONArray("faces") ?: JSONArray()
        (0 until seen.length()).map { face(seen.getJSONObject(it)) }
            // Faces narrower than minFaceSize of the upright picture are not found.
            .filter { it.boundingBox.width() >= options.minFaceSize * image.uprightWidth }
    }

    private fun face(o: JSONObject): Face {
        val b = o.getJSONArray("box")
        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        fun probability(key: String) = if (classify && o.has(key)) o.getDouble(key).toFloat() else null
        fun point(p: JSONArray) = PointF(p.getDouble(0).toFloat(), p.getDouble(1).toFloat())
        val contours = HashMap<Int, FaceContour>()
        val contourNames = o.optJSONObject("contours")
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL && contourNames != null) {
            for ((name, type) in FaceContour.TYPES) {
                val pts = contourNames.optJSONArray(name) ?: continue
                contours[type] = FaceContour((0 until pts.length()).map { point(pts.getJSONArray(it)) })
            }
        }
        val landmarks = HashMap<Int, FaceLandmark>()
        val landmarkNames = o.optJSONObject("landmarks")
        if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL && landmarkNames != null) {
            for ((name, type) in FaceLandmark.TYPES) {
                val p = landmarkNames.optJSONArray(name) ?: continue
                landmarks[type] = FaceLandmark(point(p))
            }
        }
        return Face(
            Rect(b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3)),
            o.optDouble("pitch", 0.0).toFloat(), o.optDouble("yaw", 0.0).toFloat(), o.optDouble("roll", 0.0).toFloat(),
            probability("leftEyeOpen"), probability("rightEyeOpen"), probability("smiling"),
            contours, landmarks,
        )
    }

    override fun close() { closed = true }
}

class Face internal constructor(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val smilingProbability: Float?,
    private val contours: Map<Int, FaceContour>,
    private val landmarks: Map<Int, FaceLandmark>,
) {
    fun getContour(contourType: Int): FaceContour? = contours[contourType]
    fun getLandmark(landmarkType: Int): FaceLandmark? = landmarks[landmarkType]
}

class FaceContour internal constructor(val points: List<PointF>) {
    companion object {
        const val UPPER_LIP_BOTTOM = 1
        const val LOWER_LIP_TOP = 2
        internal val TYPES = mapOf("UPPER_LIP_BOTTOM" to UPPER_LIP_BOTTOM, "LOWER_LIP_TOP" to LOWER_LIP_TOP)
    }
}

class FaceLandmark internal constructor(val position: PointF) {
    companion object {
        const val MOUTH_BOTTOM = 1
        const val MOUTH_LEFT = 2
        const val MOUTH_RIGHT = 3
        const val NOSE_BASE = 4
        internal val TYPES = mapOf(
            "MOUTH_BOTTOM" to MOUTH_BOTTOM, "MOUTH_LEFT" to MOUTH_LEFT,
            "MOUTH_RIGHT" to MOUTH_RIGHT, "NOSE_BASE" to NOSE_BASE,
        )
    }
}
