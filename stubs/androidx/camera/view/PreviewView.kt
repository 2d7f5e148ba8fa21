/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view), which no registry here serves: the
 * view that the camera's preview shows in. The stand-in camera draws nothing into it.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
