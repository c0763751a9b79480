/*
 * Runs a back-camera barcode scanner that adds each recognised product to the current bill's cart
 * and lists that cart under the preview. Frames go from CameraSource into the BarcodeDetector. Its
 * processor takes the first barcode, starts a product lookup off the UI thread, then locks
 * scanning until a main-thread Handler reopens it after bufferHoldScanLimit milliseconds. A found
 * product beeps and is appended as a one-unit CartItem, which refreshes the list and the title
 * total; a miss beeps differently and shows a toast. The cart lives in the FrontShop taken from
 * the application, so the list, its delete buttons and the title all read and change that shared
 * bill.
 */
package com.dradalio.mojoposlite

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.dradalio.libs.CameraSize
import com.dradalio.libs.CameraSource
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.ext.getSupportColor
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.utils.ImageManager

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_scan_barcode.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CashierScanBarcodeActivity : AppCompatActivity() {

    /**
     * Shared shop state from MainApplication; its currentBill must be non-null, since the lookup,
     * the list, the title and deletion all dereference it with !!.
     */
    internal lateinit var frontShop: FrontShop
    private var mBarcodeDetector: BarcodeDetector? = null
    private var mCameraSource: CameraSource? = null
    private var beepOk: MediaPlayer? = null
    private var beepMiss: MediaPlayer? = null
    internal lateinit var mProductService: ProductService
    private var mRecyclerViewAdapter: RecyclerViewAdapter? = null

    internal var isBarcodeDetected = true

    private lateinit var mImageManager: ImageManager
    /**
     * Requested preview size; its ratio also fixes the height of the camera container in initApp.
     */
    private val cameraSize = CameraSize(1280, 720)
    private lateinit var appSetting: AppSetting

    /**
     * Holds the text of the most recently accepted barcode, written on the detector's thread.
     */
    var qrCodeNew: String = ""

    private fun initBeepSound() {
        // Both players must be created before any detection, since beep and beepMiss dereference
        // them with !!.
        beepOk = MediaPlayer.create(this, R.raw.beep_ok)
        beepMiss = MediaPlayer.create(this, R.raw.beep_miss)
    }

    internal fun beep() {
        beepOk!!.start()
    }

    internal fun beepMiss() {
        beepMiss!!.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_barcode)

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        title = getString(R.string.scan_barcode)
        appSetting = AppSetting(this)
        frontShop = (application as MainApplication).getFrontShopVariable(this)

        // initApp runs before initHandleLockScan, but the camera only starts from surfaceCreated,
        // which is called after onCreate returns, so the handler exists before lockScan can run.
        initApp()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Replaces the 1000 ms default with the configured hold time before any scan can lock.
        bufferHoldScanLimit = appSetting.bufferHoldScanLimit
        initHandleLockScan()
    }

    /**
     * lightOn/lightOff drive both the scan gate and the indicator colour. lightOff runs on the
     * detector's thread, so it sets the gate at once and posts the colour to the UI thread.
     */
    private fun lightOn() {
        lockScanState = false
        v_scan_indicator.setBackgroundColor(getSupportColor(this, R.color.scan_indicator_on))
    }

    private fun lightOff() {
        lockScanState = true
        runOnUiThread { v_scan_indicator.setBackgroundColor(getSupportColor(this, R.color.scan_indicator_off)) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scan_barcode, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId


        return if (id == R.id.menu_light) {
            // Any flash mode other than torch counts as off, so the menu item always switches
            // between torch and off.
            if (mCameraSource!!.flashMode != Camera.Parameters.FLASH_MODE_TORCH) {
                turnOnFlash()
            } else {
                turnOffFlash()

            }
            true
        } else super.onOptionsItemSelected(item)

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onStop() {
        // Stops the preview when the activity is no longer visible; it is started again only from
        // surfaceCreated.
        if (mCameraSource != null) {
            mCameraSource!!.stop()
        }

        super.onStop()
    }

    override fun onDestroy() {
        mBarcodeDetector?.release()
        beepOk?.release()
        beepMiss?.release()
        super.onDestroy()
    }

    private fun turnOnFlash() {
        mCameraSource!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
    }

    private fun turnOffFlash() {
        mCameraSource!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
    }

    /**
     * Milliseconds that scanning stays locked after a barcode is accepted.
     */
    private var bufferHoldScanLimit: Long = 1000

    // Scanner Lock
    private lateinit var handleLockScan: Handler
    var isSurfaceCreated = false
    /**
     * Scan gate: true while a hold is running. It is read and set on the detector's thread and
     * cleared on the main thread by lightOn.
     */
    var lockScanState = false

    fun initHandleLockScan() {
        // Created on the main thread, so the delayed lightOn it posts also runs there and may
        // touch views.
        handleLockScan = Handler()
    }

    private fun delayUnlockScan() {
        handleLockScan.postDelayed({ lightOn() }, bufferHoldScanLimit)
    }

    fun lockScan() {
        lightOff()
        // Clears any pending unlock, so only one is queued and the gate reopens
        // bufferHoldScanLimit ms after the latest lock; with 1000 ms, a scan at t=0 reopens at
        // about t=1000.
        handleLockScan.removeCallbacksAndMessages(null)
        delayUnlockScan()
    }

    // End Scan Lock

    private fun initApp() {

        lightOn()
        initBeepSound()
        mImageManager = ImageManager(applicationContext)

        // Lock Ratio in Layout
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        var params = v_parent_camera.layoutParams
        Log.d("mojodebug", "params.width : " + params.width)
        // Height is screen width times cameraSize.ratio, truncated by toInt; for example, a ratio
        // of 0.5 on a 1080-pixel-wide screen gives 540 pixels, whatever height the layout
        // declares.
        params.height = (size.x.toDouble() * cameraSize.ratio).toInt()
        v_parent_camera.layoutParams = params
        // End Lock Ratio in Layout

        mBarcodeDetector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.ALL_FORMATS)
            .build()

        mCameraSource = CameraSource.Builder(this, mBarcodeDetector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(cameraSize.width, cameraSize.height)
            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            .build()

        mBarcodeDetector?.setProcessor(object : Detector.Processor<Barcode> {
            override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
                // A null detections object or item array raises an exception instead of being
                // skipped.
                val barcodes = detections?.detectedItems
                    ?: throw kotlin.TypeCastException("null cannot be cast to non-null type android.util.SparseArray<com.google.android.gms.vision.barcode.Barcode>")
                // Only the first barcode in the frame is used, and nothing is read while a hold is
                // running.
                if (barcodes.size() > 0 && !lockScanState) {
                    qrCodeNew = barcodes.valueAt(0).displayValue
                    addProduct(barcodes.valueAt(0).displayValue)
                    // The lock is set right after the lookup is queued and does not wait for it,
                    // so later frames are ignored even while the lookup is still running.
                    lockScan()

                }

            }

            override fun release() {

            }
        })

        v_camera_preview.holder.addCallback(object : SurfaceHolder.Callback {

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                isSurfaceCreated = false
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                isSurfaceCreated = true

                // Without camera permission the preview never starts; this screen does not ask for
                // the permission itself.
                if (ActivityCompat.checkSelfPermission(this@CashierScanBarcodeActivity.applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    return
                }
                if (mCameraSource != null) {
                    mCameraSource!!.start(v_camera_preview.holder)
                }

                // Preview sizes and frame rates are only logged. They do not affect the camera
                // setup, and there are none when no back camera was opened.
                for (size in mCameraSource!!.supportedPreviewSizes.orEmpty()) {
                    Log.d("mojodebug", "Show Camera : " + size.width + " x " + size.height)
                }


                for (frameRate in mCameraSource!!.supportedPreviewFrameRates.orEmpty()) {
                    Log.d("mojodebug", "FrameRates  : " + frameRate.toInt())
                }
            }

        })

        mProductService = ProductService(this)

        createRecycleView()
    }

    private val linearLayoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(this)
    }

    private fun addProduct(code: String?) {
        // The lookup runs off the UI thread. Views and the cart are touched only inside uiThread.
        doAsync {
            if (code != null) {
                isBarcodeDetected = true

                // The database lookup runs on the doAsync background thread.
                val product = mProductService.findByBarcode(code)
                if (product != null) {
                    beep()

                    // The bill is read on the background thread, but it is only changed inside
                    // uiThread.
                    var bill = frontShop.currentBill!!
                    uiThread {
                        // Each hit adds one unit at the product's own price. The cost and price
                        // are passed twice, and the profit is price minus cost, so cost 30 and
                        // price 45 give 15.
                        bill.cart.addItem(CartItem(product.name, product.cost, product.price, 1.0, product.cost, product.price, product.price - product.cost, "", product))
                        updateUi()
                    }

                } else {
                    beepMiss()
                    uiThread {
                        // Shows a short fixed message saying the barcode matched no product.
                        Toast.makeText(applicationContext, "ไม่มีข้อมูลสินค้าตัวนี้", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    fun updateUi() {
        // Passes the cart's own list to the adapter, then shows the cart total in the title using
        // the configured currency format.
        mRecyclerViewAdapter!!.changeData(frontShop.currentBill!!.cart.cartItems)

        title = String.format(
            getString(R.string.scan_purchases_s),
            NumberFormatter.doFormatByCurrencyModel(frontShop.currentBill!!.cart.total, appSetting.currencyModel)
        )
    }

    override fun onBackPressed() {
        // The result carries no data; cart changes are already held in the shared FrontShop bill.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private fun createRecycleView() {
        // The adapter keeps a reference to the cart's list, not a copy, so later changes to the
        // cart appear on the next notify.
        val cartItems = frontShop.currentBill!!.cart.cartItems
        mRecyclerViewAdapter = RecyclerViewAdapter(cartItems)
        // Position 0 is drawn at the bottom and later positions above it.
        linearLayoutManager.reverseLayout = true

        recycler_view.setHasFixedSize(true)
        recycler_view.isNestedScrollingEnabled = false
        recycler_view.layoutManager = linearLayoutManager
        recycler_view.adapter = mRecyclerViewAdapter


    }

    inner class RecyclerViewAdapter(var dataSet: ArrayList<CartItem>) : RecyclerView.Adapter<CashierScanBarcodeActivity.RecyclerViewAdapter.ListViewHolder>() {

        fun changeData(cartItems: ArrayList<CartItem>) {
            // Swaps the list reference and redraws every row; there are no per-item change
            // animations.
            dataSet = cartItems
            notifyDataSetChanged()
        }

        override fun getItemCount() = dataSet.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_scan_barcode_linear, parent, false)
            return ListViewHolder(view)
        }

        override fun onBindViewHolder(holder: CashierScanBarcodeActivity.RecyclerViewAdapter.ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {

            private val productName: TextView = rowView.findViewById(R.id.v_product_name)
            private val productImage: ImageView = rowView.findViewById(R.id.v_product_image)
            private val priceQty: TextView = rowView.findViewById(R.id.v_text_price_qty)
            private val amount: TextView = rowView.findViewById(R.id.v_text_amount)

            fun bindView(position: Int) {

                // Rows are bound straight from the live cart list, so the position must still be
                // in range when it is drawn.
                val item = dataSet[position]

                // Any failure here, including a null product from the !!, is swallowed, and the
                // row is shown without an image; a failed load falls back to the ic_cube icon.
                try {
                    Glide.with(this@CashierScanBarcodeActivity.applicationContext)
                        .load(mImageManager.getImageFilePath("product/" + item.product!!.image_filename))
                        .error(Glide.with(this@CashierScanBarcodeActivity.applicationContext).load(R.mipmap.ic_cube))
                        .into(productImage)
                } catch (e: Exception) {

                }

                productName.text = item.name
                priceQty.text = String.format("%s x %s",
                    NumberFormatter.doFormatByCurrencyModel(item.price, appSetting.currencyModel),
                    item.qty
                )

                // Line total is unit price times quantity, so 45 with quantity 2.0 shows 90 in the
                // currency format.
                amount.text = NumberFormatter.doFormatByCurrencyModel(item.price * item.qty, appSetting.currencyModel)

                rowView.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {

                    // The listener captures the position from the last bind; the redraw after a
                    // deletion rebinds the rows, so their positions are refreshed.
                    deleteCartItem(
                        position
                    )
                }

            }
        }
    }

    fun deleteCartItem(position: Int) {

        val currentBill = frontShop.currentBill!!

        // A stale or out-of-range position is ignored rather than throwing.
        if (position < currentBill.cart.cartItems.size) {
            currentBill.cart.cartItems.removeAt(position)
            // Only the list is refreshed here; the title total is changed only by updateUi.
            mRecyclerViewAdapter!!.changeData(currentBill.cart.cartItems)
        }
    }

}
