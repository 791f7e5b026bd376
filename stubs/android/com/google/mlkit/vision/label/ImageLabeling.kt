/*
 * Stand-in for ML Kit's image labeling: the labels are what the frame's annotation says
 * ("labels": [{"text", "confidence"}]), those under the confidence threshold left out.
 */
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.detect
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.Closeable

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions) = ImageLabeler(options.confidenceThreshold)
}

class ImageLabeler internal constructor(private val threshold: Float) : Closeable {
    @Volatile private var closed = false

    fun process(image: InputImage): Task<List<ImageLabel>> = detect(closed) {
        val seen = image.scene.optJSONArray("labels")
        (0 until (seen?.length() ?: 0))
            .map { seen!!.getJSONObject(it) }
            .map { ImageLabel(it.getString("text"), it.getDouble("confidence").toFloat()) }
            .filter { it.confidence >= threshold }
            .sortedByDescending { it.confidence }
    }

    override fun close() { closed = true }
}

class ImageLabel internal constructor(val text: String, val confidence: Float)
