/*
 * Stand-in for ML Kit's InputImage (ML Kit's models run only on a device with Play services). It keeps
 * the picture's pixels, and what the models see in it: the annotation that the VirtualCamera read
 * beside the frame.
 */
package com.google.mlkit.vision.common

import android.media.Image
import androidx.camera.core.VirtualCamera
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class InputImage private constructor(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    internal val argb: IntArray,
    internal val scene: JSONObject,
) {
    /** Width of the picture turned upright. */
    internal val uprightWidth get() = if (rotationDegrees % 180 != 0) height else width

    companion object {
        /** Reads an RGBA_8888 image (the VirtualCamera's format). */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val w = image.width
            val h = image.height
            val plane = image.planes[0]
            val buf = plane.buffer
            val argb = IntArray(w * h) { i ->
                val at = (i / w) * plane.rowStride + (i % w) * plane.pixelStride
                ((buf.get(at + 3).toInt() and 0xff) shl 24) or ((buf.get(at).toInt() and 0xff) shl 16) or
                    ((buf.get(at + 1).toInt() and 0xff) shl 8) or (buf.get(at + 2).toInt() and 0xff)
            }
            val scene = VirtualCamera.frameInView()?.takeIf { it.width == w && it.height == h }?.annotation ?: JSONObject()
            return InputImage(w, h, rotationDegrees, argb, scene)
        }
    }
}

/** A detector run as a finished Task: its result, its failure, or a failure once the detector is closed. */
internal fun <T> detect(closed: Boolean, work: () -> T): Task<T> = when {
    closed -> Tasks.forException(IllegalStateException("The detector is closed."))
    else -> try { Tasks.forResult(work()) } catch (e: Exception) { Tasks.forException(e) }
}
