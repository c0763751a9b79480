/*
 * Scans a barcode with the back camera and returns its display value to the calling activity as
 * the activity result. onCreate sets the layout and calls initApp, which sizes the preview and
 * builds a detector and a CameraSource. It also attaches a processor that filters detections by
 * format and registers a surface callback that starts the camera once the surface exists and
 * camera permission is granted. On the first allowed barcode the processor sets RESULT_OK with the
 * code extra and finishes. onStop stops the camera source and onDestroy releases the detector.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.SurfaceHolder

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.dradalio.libs.CameraSource
import com.dradalio.mojoposlite.statics.ArgumentExtra

import kotlinx.android.synthetic.main.activity_prompt_pay_setting_scan.*

open class ProductBarcodeScanActivity : AppCompatActivity() {

    // Filled by makeCameraInstance through reflection from the CameraSource's Camera field; null
    // until the surface is created with permission granted.
    private var mCamera: Camera? = null
    // Set once on the first accepted barcode; later detection callbacks see true and skip
    // setResult and finish.
    var isBarcodeDetected = false
    // Height-to-width factor for the preview; for example a 720 px wide view becomes 720 × 1.76 =
    // 1267.2, truncated to 1267 px tall.
    private val cameraRatio = 1.76
    private var mBarcodeDetector: BarcodeDetector? = null
    private var mCameraSource: CameraSource? = null
    // Only barcodes whose format is in this list are returned; the detector reads all formats, so
    // other formats reach the processor and are ignored there.
    var barcodeTypeAllow = arrayListOf(Barcode.QR_CODE, Barcode.EAN_13)
    private var appSetting: AppSetting? = null
    // Tracks whether the preview surface currently exists; only the surface callback changes it.
    var isSurfaceCreated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prompt_pay_setting_scan)

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        title = "\u0e2a\u0e41\u0e01\u0e19\u0e1a\u0e32\u0e23\u0e4c\u0e42\u0e04\u0e49\u0e14\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32"

        appSetting = AppSetting(this)
        initApp()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onStop() {
        // Stops the camera when the activity leaves the screen; the detector itself stays alive
        // until onDestroy.
        mCameraSource?.stop()
        super.onStop()
    }

    override fun onDestroy() {
        mBarcodeDetector?.release()
        super.onDestroy()
    }

    private fun initApp() {
        //scale preview height to the camera ratio
        val myVLayoutParams = v_camera_preview.layoutParams
        val cameraHeight = myVLayoutParams.width * cameraRatio
        myVLayoutParams.height = cameraHeight.toInt()

        v_camera_preview.layoutParams = myVLayoutParams


        mBarcodeDetector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.ALL_FORMATS)
            .build()

        // Feeds back-camera preview frames, requested at 1280x720, into mBarcodeDetector; the
        // camera is started only in surfaceCreated.
        mCameraSource = CameraSource.Builder(this, mBarcodeDetector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(1280, 720)
            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            .build()

        mBarcodeDetector?.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {

            }

            override fun receiveDetections(p0: Detector.Detections<Barcode>?) {
                // Detections are keyed by id in a SparseArray; only the item at index 0 is used
                // below.
                var barcodeItems = p0?.detectedItems as SparseArray<Barcode>

                // Empty frames return at once, so valueAt(0) is never called on an empty array.
                if (barcodeItems.size() == 0) {
                    return
                }

                Log.d("mojodebug", "val barcode ${barcodeItems.valueAt(0).displayValue}")

                // find returns the matching format or null; an EAN_13 code passes, while a
                // CODE_128 code yields null and is ignored.
                val allowItemFound = barcodeTypeAllow.find { it == barcodeItems.valueAt(0).format }

                // The flag makes the first accepted barcode win; repeated detections that arrive
                // while the activity is finishing are dropped.
                if (allowItemFound != null && !isBarcodeDetected) {
                    isBarcodeDetected = true

                    //return the scanned code to the caller
                    val intent = Intent().apply {
                        // The caller reads the scanned displayValue back from the
                        // ArgumentExtra.CODE extra.
                        putExtra(ArgumentExtra.CODE, barcodeItems.valueAt(0).displayValue)
                    }

                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        })


        v_camera_preview.holder.addCallback(object : android.view.SurfaceHolder.Callback {
            override fun surfaceDestroyed(p0: SurfaceHolder) {
                isSurfaceCreated = false
            }

            override fun surfaceCreated(p0: SurfaceHolder) {
                // Set before the permission check, so it is true even when the camera is not
                // started.
                isSurfaceCreated = true
                // Without CAMERA permission the callback returns and no preview starts; this
                // activity does not request the permission itself.
                if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        android.Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }

                mCameraSource?.start(v_camera_preview.holder)

                //find Camera in CameraSource
                makeCameraInstance()
            }

            override fun surfaceChanged(p0: SurfaceHolder, p1: Int, p2: Int, p3: Int) {

            }
        })

    }

    // Scans every declared field of CameraSource for one of type Camera, stores it in mCamera and
    // logs each supported preview size. It is called right after mCameraSource.start in
    // surfaceCreated.
    private fun makeCameraInstance() {
        val declaredFields = CameraSource::class.java.declaredFields

        for (field in declaredFields) {
            if (field.type == Camera::class.java) {
                try {
                    mCamera = field.get(mCameraSource) as Camera

                    val parameters = mCamera?.parameters
                    // A null parameters object or size list becomes a NullPointerException, which
                    // the RuntimeException handler catches.
                    val sizes = parameters?.supportedPreviewSizes ?: throw NullPointerException()

                    sizes.forEach {
                        Log.d("mojodebug", "Show Camera : ${it?.width} x ${it?.height}")
                    }
                } catch (e: IllegalAccessException) {
                    e.message
                } catch (e: RuntimeException) {
                    e.message
                }

            }
        }
    }
}
