/* Stand-in for CameraX's ProcessCameraProvider: binds use cases to the VirtualCamera for a lifecycle owner. */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.VirtualCamera
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    /**
     * cameraSelector is ignored here: every binding opens the same virtual camera, where CameraX
     * binds the selected one.
     */
    @Suppress("UNUSED_PARAMETER")
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera =
        VirtualCamera.open(lifecycleOwner, useCases.toList())

    fun unbindAll() = VirtualCamera.closeAll()

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
