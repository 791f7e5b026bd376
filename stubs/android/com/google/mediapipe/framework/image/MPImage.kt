/* Stand-in for MediaPipe's image container. The Face Landmarker stand-in reads the VirtualCamera's annotation, not pixels. */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor()

@Suppress("UNUSED_PARAMETER")
class BitmapImageBuilder(bitmap: Bitmap) {
    fun build() = MPImage()
}
