/* Stand-in for CameraX's resolution selection. The virtual camera's frames keep their own size. */
package androidx.camera.core.resolutionselector

import android.util.Size

@Suppress("UNUSED_PARAMETER")
class ResolutionStrategy(boundSize: Size, fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor() {
    @Suppress("UNUSED_PARAMETER")
    class Builder {
        fun setResolutionStrategy(strategy: ResolutionStrategy) = this
        fun build() = ResolutionSelector()
    }
}
