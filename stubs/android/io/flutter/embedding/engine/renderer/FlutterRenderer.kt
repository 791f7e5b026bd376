/* Stand-in for Flutter's FlutterRenderer: hands out SurfaceTextures with the ids Dart's Texture widget uses. */
package io.flutter.embedding.engine.renderer

import android.graphics.SurfaceTexture
import io.flutter.view.TextureRegistry

class FlutterRenderer : TextureRegistry {
    private var nextId = 0L

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        val id = nextId++
        val texture = SurfaceTexture(id.toInt())
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun id() = id
            override fun surfaceTexture() = texture
            override fun release() = texture.release()
        }
    }
}
