/*
 * Runs a cashier barcode scan screen: a back-camera preview feeds a barcode detector, and each
 * newly seen code is looked up as a product and added to the current bill's cart. Detection
 * callbacks use the holdScan flag and the bufferHoldScan counter so that one code held in front of
 * the camera adds only one item. Hold is released only after enough frames with no barcode. A
 * colored indicator view is on while scanning is ready and off during a hold. Lookups run in the
 * background, and cart and list changes are posted back to the UI thread. The cart is the
 * FrontShop object obtained from MainApplication, so changes made here are held in that object.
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
import android.view.MotionEvent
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

import kotlinx.android.synthetic.main.activity_scan_barcode.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Listens for touches on the scan button.
 */
class CashierScanBarcodeActivityBK : AppCompatActivity(), View.OnTouchListener {


    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        // Only the scan button's own down and up events change the indicator and the
        // isBarcodeDetected flag; other views and a null event pass through untouched.
        if (v?.id == R.id.btn_scan && event != null) {

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<View>(R.id.v_scan_indicator).setBackgroundColor(getSupportColor(this@CashierScanBarcodeActivityBK,
                            R.color.scan_indicator_on))
                    isBarcodeDetected = false
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<View>(R.id.v_scan_indicator).setBackgroundColor(getSupportColor(this@CashierScanBarcodeActivityBK,
                            R.color.scan_indicator_off))

                    isBarcodeDetected = true
                }
            }
        }

        // Returning false leaves the event unconsumed, so the button's normal click and press
        // handling still runs.
        return false
    }


    private lateinit var appSetting: AppSetting
    private var mCameraSource: CameraSource? = null
    private var mBarcodeDetector:BarcodeDetector? = null

    var isSurfaceCreated = false
    var isBarcodeDetected = true
    private var mRecyclerViewAdapter: RecyclerViewAdapter? = null
    /**
     * Requested preview size; its ratio also sets the preview container's height in initApp.
     */
    private var cameraSize = CameraSize(1280, 720)
    private lateinit var mImageManager: ImageManager
    lateinit var mProductService: ProductService

    /**
     * True from the moment a barcode is accepted until enough empty frames have been counted;
     * while true, further detections add nothing.
     */
    var holdScan = false
    var qrcodeNew = ""
    var bufferHoldScan = 0
    /**
     * Number of empty frames that must be exceeded before holdScan is released; onCreate replaces
     * this default with the value from AppSetting.
     */
    var bufferHoldScanLimit: Long = 1000

    var beepOk : MediaPlayer? = null
    var beepMiss : MediaPlayer? = null

    var stateLockScan = false
    private lateinit var handleLockScan: Handler

    lateinit var frontShop: FrontShop

    private val linearLayoutManager by lazy { LinearLayoutManager(this) }

    /**
     * Posted with runOnUiThread because the detector calls this from its own thread.
     */
    fun lightOn() = runOnUiThread {
        findViewById<View>(R.id.v_scan_indicator).setBackgroundColor(getSupportColor(this@CashierScanBarcodeActivityBK,
                R.color.scan_indicator_on))
    }

    fun lightOff() = runOnUiThread {
        findViewById<View>(R.id.v_scan_indicator).setBackgroundColor(getSupportColor(this@CashierScanBarcodeActivityBK,
                R.color.scan_indicator_off))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scan_barcode, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_light -> {

                // mCameraSource is built in initApp from onCreate, so it is non-null by the time a
                // menu item can be chosen; the item toggles the torch based on the current flash
                // mode.
                if (mCameraSource!!.flashMode != Camera.Parameters.FLASH_MODE_TORCH) {
                    turnOnFlash()
                } else {
                    turnOffFlash()
                }
                true
            }
            else ->

                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
        }
    }

    /**
     * Both players must exist before beep or beepMiss is called, because those calls dereference
     * them with !!.
     */
    fun initBeepSound() {
        beepOk = MediaPlayer.create(this, R.raw.beep_ok)
        beepMiss = MediaPlayer.create(this, R.raw.beep_miss)
    }

    fun beep() {
        beepOk!!.start()
    }

    fun beepMiss() {
        beepMiss!!.start()
    }


    /**
     * The layout must be set before initApp, because initApp reads v_parent_camera,
     * v_camera_preview and recycler_view from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_barcode)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        title = getString(R.string.scan_barcode)

        appSetting = AppSetting(this)
        // Must be assigned before initApp, whose createRecycleView reads frontShop.currentBill.
        frontShop = (application as MainApplication).getFrontShopVariable(this)

        initApp()
        // Keeps the display awake while the scanner is open.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bufferHoldScanLimit = appSetting.bufferHoldScanLimit
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true;
    }

    /**
     * Stops the camera when the screen is hidden; it is started again from surfaceCreated when the
     * preview surface returns.
     */
    override fun onStop() {
        if (mCameraSource != null) {
            mCameraSource?.stop()
        }
        super.onStop()
    }

    /**
     * Frees the detector and both sound players; after this beep and beepMiss must not be called.
     */
    override fun onDestroy() {
        mBarcodeDetector?.release()
        beepOk?.release()
        beepMiss?.release()
        super.onDestroy()
    }

    fun turnOnFlash() {
        mCameraSource!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
    }

    fun turnOffFlash() {
        mCameraSource!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
    }

    /**
     * Creates a fresh Handler and clears stateLockScan after bufferHoldScan milliseconds, using
     * the counter's current value as the delay.
     */
    fun unlockScan() {
        handleLockScan = Handler()
        handleLockScan.postDelayed({
            stateLockScan = false
        }, bufferHoldScan.toLong())
    }

    /**
     * handleLockScan is lateinit and is assigned only in unlockScan, so unlockScan must have run
     * once before this is called, or access throws.
     */
    fun lockScan() {
        stateLockScan = true
        handleLockScan.removeCallbacksAndMessages(null)
    }

    /**
     * Sets up sounds, the preview size, the detector, the camera and the cart list. The detector
     * is built before the camera source, because the camera's builder takes it.
     */
    private fun initApp() {
        /**
         * Light ON
         */
        lightOn()

        /**
         * Init Beep Sound
         */
        initBeepSound()

        mImageManager = ImageManager(applicationContext)

        val display = windowManager.defaultDisplay
        val sizeWidth = Point()
        display.getSize(sizeWidth)

        val params: ViewGroup.LayoutParams = v_parent_camera.layoutParams
        Log.d("mojodebug", "params.width : " + params.width.toString())

        // The container's height is the screen width times cameraSize.ratio, so the preview keeps
        // the requested preview size's proportions across the full width.
        params.height = (sizeWidth.x * cameraSize.ratio).toInt()
        v_parent_camera.layoutParams = params


        mBarcodeDetector = BarcodeDetector.Builder(this)
                .setBarcodeFormats(0)
                .build()

        mCameraSource = CameraSource.Builder(this, mBarcodeDetector!!)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(cameraSize.width, cameraSize.height)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build()

        // Receives results for each analysed frame on the detector's thread; only the first
        // barcode in a frame is used.
        mBarcodeDetector?.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {

            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>?) {

                // A null detections object is turned into an exception instead of being treated as
                // an empty frame.
                val barcodes = detections?.detectedItems ?: throw kotlin.TypeCastException("null cannot be cast to non-null type android.util.SparseArray<com.google.android.gms.vision.barcode.Barcode>")

                // Frames with no barcode are counted. Once the count passes bufferHoldScanLimit,
                // the hold is released and the indicator turns back on. With a limit of 1000, the
                // 1001st counted empty frame releases the hold. The counter resets here and when a
                // hold starts, so it counts every empty frame since the scan, and they need not be
                // consecutive.
                if (barcodes.size() == 0) {
                    bufferHoldScan += 1
                    if (bufferHoldScan > bufferHoldScanLimit) {
                        if (holdScan) {
                            lightOn()
                        }
                        holdScan = false
                        bufferHoldScan = 0
                    }
                } else {

                    // Records the latest value even during a hold, so qrcodeNew always holds the
                    // code seen most recently.
                    qrcodeNew = barcodes.valueAt(0).displayValue

                    // Only the first detection after a release adds a product; it then starts the
                    // hold and resets the empty-frame count to zero.
                    if (!holdScan) {
                        addProduct(barcodes.valueAt(0).displayValue)
                        if (!holdScan) {
                            lightOff()
                        }
                        holdScan = true
                        bufferHoldScan = 0
                    }
                }
            }
        })


        v_camera_preview.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                isSurfaceCreated = false

            }

            // If camera permission is missing, the preview stays blank; this method returns
            // without requesting the permission.
            override fun surfaceCreated(holder: SurfaceHolder) {
                isSurfaceCreated = true

                if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return
                }


                mCameraSource?.start(v_camera_preview.holder)

                // Supported sizes and frame rates are only logged; the requested size is fixed in
                // the builder above.
                for (cameraSize in mCameraSource!!.supportedPreviewSizes.orEmpty()) {
                    Log.d("mojodebug", "Show Camera : ${cameraSize.width} x ${cameraSize.height}")
                }

                for (previewFrameRate in mCameraSource!!.supportedPreviewFrameRates.orEmpty()) {
                    Log.d("mojodebug", "FrameRates  : ${previewFrameRate}")
                }

            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }
        })

        //โหลด service
        mProductService = ProductService(this)

        createRecycleView()
        bindingViewClick()
    }

    /**
     * A null code is ignored. beep and beepMiss are started from the background thread.
     */
    private fun addProduct(code: String?) {
        // The barcode lookup runs off the main thread. The cart, adapter and title are only
        // touched inside uiThread.
        doAsync {
            if (code != null) {
                isBarcodeDetected = true

                val product = mProductService.findByBarcode(code)
                if (product != null) {
                    beep()
                    // frontShop.currentBill must be non-null here, or the background task throws
                    // before anything is added.
                    val cart = frontShop.currentBill!!
                    //ต้องรีเฟส UI
                    uiThread {
                        // Adds one unit. The seventh argument is price minus cost; for example,
                        // cost 30 and price 50 give 20.
                        cart.cart.addItem(CartItem(
                                product.name,
                                product.cost,
                                product.price,
                                1.0,
                                product.cost,
                                product.price,
                                product.price - product.cost,
                                "",
                                product
                        ))
                        updateUi()
                    }
                } else {
                    //แจ้งไม่มีข้อมูลสินค้า

                    beepMiss()
                    uiThread {
                        Toast.makeText(applicationContext, "ไม่มีข้อมูลสินค้าตัวนี้", Toast.LENGTH_SHORT).show()

                    }
                }
            }
        }
    }

    /**
     * Rebinds the list to the current cart and shows the cart total, formatted with the configured
     * currency model, in the title.
     */
    fun updateUi() {

        mRecyclerViewAdapter!!.changeData(frontShop.currentBill!!.cart.cartItems)

        setTitle(String.format(
                getString(R.string.scan_purchases_s),
                NumberFormatter.doFormatByCurrencyModel(frontShop.currentBill!!.cart.total, appSetting.currencyModel))
        )
    }


    /**
     * Always finishes with RESULT_OK and an empty Intent. The scanned items are not sent back in
     * the result; they stay in the shared FrontShop bill.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private fun createRecycleView() {
        var currentBill = frontShop.currentBill!!

        mRecyclerViewAdapter = RecyclerViewAdapter(currentBill.cart.cartItems)

        // Position 0 is drawn at the bottom and later positions stack above it.
        linearLayoutManager.reverseLayout = true

        recycler_view.apply {
            // set a LinearLayoutManager to handle Android
            // RecyclerView behavior
            setHasFixedSize(true)
            isNestedScrollingEnabled = false

            // set the custom adapter to the RecyclerView
            layoutManager = linearLayoutManager
            adapter = mRecyclerViewAdapter

        }

    }

    /**
     * An index at or past the end is ignored. Every row is then rebound, so each delete button
     * sees its new position; for example, after deleting index 1 of three, the old index 2 becomes
     * 1.
     */
    fun deleteCartItem(position: Int) {
        val cart = frontShop.currentBill!!
        if (position < cart.cart.cartItems.size) {
            cart.cart.cartItems.removeAt(position)
            mRecyclerViewAdapter!!.changeData(cart.cart.cartItems)
        }
    }

    private fun bindingViewClick() {

    }

    /**
     * Displays the cart lines; dataSet is the cart's own list, not a copy, so adapter and cart see
     * the same changes.
     */
    inner class RecyclerViewAdapter(
            var dataSet: ArrayList<CartItem>
    ) :
            RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {


        /**
         * notifyDataSetChanged redraws every row, which also refreshes the positions captured by
         * the delete listeners.
         */
        fun changeData(cartItems: ArrayList<CartItem>) {
            dataSet = cartItems
            notifyDataSetChanged()
        }

        // This class is to initialize the Views present
        // in the RecyclerView
        inner class ListViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {

            private val productName = rowView.findViewById<TextView>(R.id.v_product_name)
            private val productImage = rowView.findViewById<ImageView>(R.id.v_product_image)
            private val priceQty = rowView.findViewById<TextView>(R.id.v_text_price_qty)
            private val amount = rowView.findViewById<TextView>(R.id.v_text_amount)

            fun bindView(position: Int) {

                val item = dataSet[position]

                // The image path is built from the product's image_filename and falls back to the
                // ic_cube icon if loading fails. Any exception, including a null product from !!,
                // is swallowed, so the text fields are still filled.
                try {
                    Glide.with(applicationContext)
                            .load(mImageManager.getImageFilePath("product/" + item.product!!.image_filename))
                            .error(Glide.with(applicationContext).load(R.mipmap.ic_cube))
                            .into(productImage)
                } catch (e: Exception) {
                }

                productName.text = item.name

                priceQty.text = String.format("%s x %s",
                        NumberFormatter.doFormatByCurrencyModel(item.price, appSetting.currencyModel),
                        item.qty)

                // The line amount is unit price times quantity; for example, a price of 25 with
                // quantity 2.0 shows 50.
                amount.text = NumberFormatter.doFormatByCurrencyModel(item.price * item.qty, appSetting.currencyModel)

                // The listener captures the position at bind time, so it stays correct only
                // because each change rebinds every row.
                rowView.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
                    deleteCartItem(position)
                }

            }
        }

        // This method creates a new view holder object
        // which initializes to the layout of RecyclerView
        // i.e. the item_scan_barcode_linear.xml layout file
        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): ListViewHolder {

            val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_scan_barcode_linear, parent, false)
            return ListViewHolder(view)
        }

        // This method assigns values to the views just
        // like cursor in the listView once they are scrolled
        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        // This method returns the size of our data i.e.
        // number of rows in the RecyclerView.
        override fun getItemCount(): Int {
            return dataSet.size
        }
    }


    /**
     * Returns true only for EAN-13 and QR code formats, and false for every other format value.
     */
    fun isAcceptBarcode(barcodeFormat: Int): Boolean {
        return barcodeFormat == Barcode.EAN_13 || barcodeFormat == Barcode.QR_CODE
    }

}
