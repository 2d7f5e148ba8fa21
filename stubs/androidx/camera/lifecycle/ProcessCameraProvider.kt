/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), which no registry here
 * serves: it binds use cases to the device's back camera (BackCamera in the core stand-in) and
 * unbinds them.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.BackCamera
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    /** The back camera is the device's only one, so the selector picks it. */
    @Suppress("UNUSED_PARAMETER")
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        BackCamera.bound.addAll(useCases)
        return BackCamera
    }

    fun unbindAll() = BackCamera.release()

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
