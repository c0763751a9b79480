package com.dradalio.libs

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.WindowManager
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * The scan screens' camera: opens an android.hardware.Camera, shows its preview on a
 * SurfaceHolder and hands the preview frames (NV21) to the detector, whose processor gets the
 * detections. Frames arriving while the detector is still busy are skipped.
 */
class CameraSource private constructor(private val context: Context, private val detector: Detector<*>?) {
    private var facing = CAMERA_FACING_BACK
    private var requestedWidth = 1280
    private var requestedHeight = 720
    private var focusMode: String? = null

    // Public field: ProductBarcodeScanActivity reads the Camera by reflection.
    @JvmField
    var camera: Camera? = null
    private var frameExecutor: ExecutorService? = null
    private val detectorBusy = AtomicBoolean(false)

    var flashMode: String?
        get() = camera?.parameters?.flashMode
        set(value) {
            camera?.let { it.parameters = it.parameters.apply { setFlashMode(value) } }
        }

    val supportedPreviewSizes: List<Camera.Size>?
        get() = camera?.parameters?.supportedPreviewSizes

    val supportedPreviewFrameRates: List<Int>?
        get() = camera?.parameters?.supportedPreviewFrameRates

    /**
     * Opens the camera facing the chosen side (none there: nothing starts) and starts the preview.
     */
    fun start(holder: SurfaceHolder) {
        if (camera != null) return
        val info = Camera.CameraInfo()
        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == facing
        } ?: return
        val openedCamera = Camera.open(cameraId)
        val parameters = openedCamera.parameters
        val size = parameters.supportedPreviewSizes.minByOrNull { abs(it.width - requestedWidth) + abs(it.height - requestedHeight) }!!
        parameters.setPreviewSize(size.width, size.height)
        parameters.previewFormat = ImageFormat.NV21
        if (parameters.supportedFocusModes?.contains(focusMode) == true) parameters.focusMode = focusMode
        openedCamera.parameters = parameters

        // Turns the preview upright for the screen's rotation; the detector gets the same turn.
        val screenDegrees = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation * 90
        val frameDegrees = if (info.facing == CAMERA_FACING_BACK) (info.orientation - screenDegrees + 360) % 360 else (info.orientation + screenDegrees) % 360
        openedCamera.setDisplayOrientation(if (info.facing == CAMERA_FACING_BACK) frameDegrees else (360 - frameDegrees) % 360)

        val executor = Executors.newSingleThreadExecutor()
        openedCamera.setPreviewCallback { data, _ ->
            if (detector != null && detectorBusy.compareAndSet(false, true)) {
                executor.execute {
                    try {
                        detector.receiveFrame(Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                            .setRotation(frameDegrees / 90)
                            .build())
                    } finally {
                        detectorBusy.set(false)
                    }
                }
            }
        }
        openedCamera.setPreviewDisplay(holder)
        openedCamera.startPreview()
        camera = openedCamera
        frameExecutor = executor
    }

    /** Stops the preview and waits for a frame still in the detector, so the detector can be released after. */
    fun stop() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        frameExecutor?.shutdown()
        frameExecutor?.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
        frameExecutor = null
    }

    class Builder(context: Context, detector: Detector<*>?) {
        private val cameraSource = CameraSource(context, detector)

        fun setFacing(facing: Int): Builder {
            cameraSource.facing = facing
            return this
        }

        fun setRequestedPreviewSize(width: Int, height: Int): Builder {
            cameraSource.requestedWidth = width
            cameraSource.requestedHeight = height
            return this
        }

        fun setFocusMode(mode: String): Builder {
            cameraSource.focusMode = mode
            return this
        }

        fun build(): CameraSource = cameraSource
    }

    companion object {
        const val CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK
    }
}
