/* Stand-in for MediaPipe's task options. No model file is loaded here (see README). */
package com.google.mediapipe.tasks.core

enum class Delegate { CPU }

class BaseOptions private constructor() {
    @Suppress("UNUSED_PARAMETER")
    class Builder internal constructor() {
        fun setModelAssetPath(path: String) = this
        fun setDelegate(delegate: Delegate) = this
        fun build() = BaseOptions()
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
