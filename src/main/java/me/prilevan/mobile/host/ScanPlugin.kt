/*
 * Scans a pairing link from a QR code that the back camera sees. scanStart, with camera permission
 * granted, holds its invoke and shows the camera's preview over the webview at the page's rect
 * (InvokeTask 5, on the main thread). Frames are analysed on one executor thread (SupplierDispatch
 * 4) through ScanListener; the first code whose text LinkRules accepts ends the scan on the main
 * thread (InvokeTask 6) and answers the start with the link. scanStop (InvokeTask 4) ends a running
 * scan and answers its start as cancelled; setTorch switches the torch while a scan runs.
 */
package me.prilevan.mobile.host

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Reader
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

@TauriPlugin
class ScanPlugin(private val activity: AppCompatActivity) : Plugin(activity) {
  // Guarded by `this`: the running scan's start, the torch the page asked for, and the bound camera.
  private var pending: Invoke? = null
  private var torch = false
  private var camera: Camera? = null
  // Main thread only.
  private var preview: PreviewView? = null
  private var provider: ProcessCameraProvider? = null

  @Command
  fun scanStart(invoke: Invoke) {
    if (Permissions.state(activity, "camera") != "granted") return invoke.reject("denied", "denied")
    val rect = invoke.parseArgs(ScanRect::class.java)
    if (rect.width <= 0 || rect.height <= 0) return invoke.reject("invalid", "invalid")
    synchronized(this) {
      if (pending != null) return invoke.reject("busy", "busy")
      pending = invoke
      torch = false
    }
    activity.runOnUiThread(InvokeTask(5, this, rect))
  }

  @Command
  fun scanStop(invoke: Invoke) = activity.runOnUiThread(InvokeTask(4, this, invoke))

  @Command
  fun setTorch(invoke: Invoke) {
    val on = invoke.parseArgs(TorchArgs::class.java).on
    synchronized(this) {
      if (pending == null) return invoke.reject("notScanning", "notScanning")
      torch = on
      camera?.cameraControl?.enableTorch(on)
    }
    invoke.resolve()
  }

  /** Binds the camera once its provider is ready, unless the scan ended before. */
  private fun bind(future: ListenableFuture<ProcessCameraProvider>, view: PreviewView) {
    if (preview !== view) return
    val shown = Preview.Builder().build()
    shown.setSurfaceProvider(view.surfaceProvider)
    val analysis = ImageAnalysis.Builder().build()
    analysis.setAnalyzer(analysisExecutor, ScanListener(this, QRCodeReader()))
    try {
      val provider = future.get()
      this.provider = provider
      val bound = provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, shown, analysis)
      synchronized(this) {
        camera = bound
        if (torch) bound.cameraControl.enableTorch(true)
      }
    } catch (e: Exception) {
      end()?.reject("failed", "failed")
    }
  }

  /** Removes the preview and releases the camera; returns the start of the scan that ran. */
  private fun end(): Invoke? {
    preview?.let { (it.parent as? ViewGroup)?.removeView(it) }
    preview = null
    provider?.unbindAll()
    return synchronized(this) {
      camera = null
      pending.also { pending = null }
    }
  }

  companion object {
    private val analysisExecutor: ExecutorService by lazy(SupplierDispatch(4) as () -> ExecutorService)

    /** The analysis thread, made once through SupplierDispatch 4. */
    @JvmStatic
    fun createAnalysisExecutor(): ExecutorService =
      Executors.newSingleThreadExecutor { Thread(it, "scan-analysis").apply { isDaemon = true } }

    /** Shows the preview at [rect] and asks for the camera (InvokeTask 5). */
    @JvmStatic
    fun startPreviewFor(plugin: ScanPlugin, rect: ScanRect) {
      val activity = plugin.activity
      val density = activity.resources.displayMetrics.density
      val view = PreviewView(activity)
      val params = FrameLayout.LayoutParams((rect.width * density).roundToInt(), (rect.height * density).roundToInt())
      params.leftMargin = (rect.x * density).roundToInt()
      params.topMargin = (rect.y * density).roundToInt()
      activity.addContentView(view, params)
      plugin.preview = view
      val future = ProcessCameraProvider.getInstance(activity)
      future.addListener({ plugin.bind(future, view) }, ContextCompat.getMainExecutor(activity))
    }

    /** Ends a running scan, answering its start as cancelled, then answers the stop (InvokeTask 4). */
    @JvmStatic
    fun runScanStop(plugin: ScanPlugin, invoke: Invoke) {
      plugin.end()?.reject("cancelled", "cancelled")
      invoke.resolve()
    }

    /**
     * Ends the scan with [link] (InvokeTask 6). A link from a frame that was analysed after its
     * scan ended, before the next one shows its preview, is dropped.
     */
    @JvmStatic
    fun finishWithLink(plugin: ScanPlugin, link: String) {
      if (plugin.preview == null) return
      plugin.end()?.resolve(JSObject().put("link", link))
    }

    /** Decodes a QR code from the frame's luminance plane; every frame is closed. */
    @JvmStatic
    fun analyzeFrame(plugin: ScanPlugin, reader: Reader, frame: ImageProxy) {
      try {
        val plane = frame.planes[0]
        val bytes = ByteArray(plane.buffer.remaining())
        plane.buffer.get(bytes)
        val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false)
        val text = try {
          reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
          null
        } finally {
          reader.reset()
        }
        if (LinkRules.accepts(text)) plugin.activity.runOnUiThread(InvokeTask(6, plugin, text))
      } finally {
        frame.close()
      }
    }
  }
}
