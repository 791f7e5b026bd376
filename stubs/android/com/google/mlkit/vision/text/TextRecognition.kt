/* Stand-in for ML Kit's text recognition: the text is what the frame's annotation says ("text"). */
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.detect
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable

object TextRecognition {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
    @Volatile private var closed = false

    fun process(image: InputImage): Task<Text> = detect(closed) { Text(image.scene.optString("text")) }

    override fun close() { closed = true }
}

class Text internal constructor(val text: String)
