/*
 * Stand-in for CameraX's core (androidx.camera.core), which no registry here serves: the members
 * that ScanPlugin calls. The camera is a device: BackCamera stands for the back camera, which hands
 * each frame it sees (`see`) to the analyzers of its bound use cases on their executors, and keeps
 * its torch state. It draws no preview.
 */
package androidx.camera.core

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

abstract class UseCase

class Preview private constructor() : UseCase() {
    /** Where the camera draws its preview. */
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile internal var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }

    override fun close()
}

interface CameraControl {
    fun enableTorch(torch: Boolean): ListenableFuture<Void?>
}

interface Camera {
    val cameraControl: CameraControl
}

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** The device's back camera. */
object BackCamera : Camera, CameraControl {
    override val cameraControl: CameraControl get() = this

    /** The use cases bound to it now. */
    val bound = CopyOnWriteArrayList<UseCase>()

    @Volatile var torch = false
        private set

    /** Frames handed to an analyzer and not closed yet. */
    val openFrames = AtomicInteger()

    override fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
        this.torch = torch
        return Futures.immediateFuture(null)
    }

    /** Unbinding everything closes the camera, and its torch goes off. */
    fun release() {
        bound.clear()
        torch = false
    }

    /** The camera sees a frame: [luminance] holds one byte a pixel, row by row. */
    fun see(width: Int, height: Int, luminance: ByteArray) {
        for (useCase in bound) {
            val (executor, analyzer) = (useCase as? ImageAnalysis)?.analyzer ?: continue
            openFrames.incrementAndGet()
            executor.execute { analyzer.analyze(Frame(width, height, luminance)) }
        }
    }

    private class Frame(override val width: Int, override val height: Int, luminance: ByteArray) : ImageProxy {
        private var closed = false

        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.wrap(luminance).asReadOnlyBuffer()
            override val rowStride = width
        })

        override fun close() {
            if (!closed) openFrames.decrementAndGet()
            closed = true
        }
    }
}
