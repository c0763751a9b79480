/*
 * Robolectric tests cover the QR payment setup screen and the barcode scanning screens. Helpers
 * reach a screen's BarcodeDetector by reflection and hand its processor Barcode detections as a
 * camera frame would, optionally on a worker thread. An instrumented cart list and indicator
 * drawable record the thread that touches them, so tests can require that cart lines and indicator
 * colours change on the main thread. The tests cover the Lugent Pay/PromptPay switch, PromptPay ID
 * entry, template scanning, adding products from the camera and hardware scanner screens, the
 * older camera screen's hold, and the QR scan screen's result.
 */
package com.dradalio.mojoposlite

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.SparseArray
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.dradalio.libs.promptpay.PromptPayCodeGenerator
import com.dradalio.mojoposlite.components.Cart
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.ui.paymentconfig.GeneralQrCodeScanActivity
import com.dradalio.mojoposlite.ui.paymentconfig.LugentPaySettingFragment
import com.dradalio.mojoposlite.ui.paymentconfig.PromptPaySettingFragment
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.textfield.TextInputEditText
import kotlinx.android.synthetic.main.activity_cashier.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PaymentSetupAndScanTest {

    @Before
    fun setUp() = freshDatabase()

    /** The processor the screen set on its BarcodeDetector; none once the detector is released. */
    private fun processorOf(activity: Activity): Detector.Processor<Barcode>? {
        // The field may be declared on a superclass, so the search climbs from the runtime class;
        // a screen with no such field runs past Object and fails with a NullPointerException.
        var screen: Class<*> = activity.javaClass
        while (screen.declaredFields.none { it.name == "mBarcodeDetector" }) screen = screen.superclass
        val detector = screen.getDeclaredField("mBarcodeDetector").apply { isAccessible = true }.get(activity)
        // The processor field is found by its type rather than its name and read from the
        // detector; null means no processor is set, which the QR test takes as the detector having
        // been released.
        return Detector::class.java.declaredFields.first { it.type == Detector.Processor::class.java }
                .apply { isAccessible = true }.get(detector) as Detector.Processor<Barcode>?
    }

    /** Hands one barcode (none: an empty frame) to the processor the screen set on its BarcodeDetector, as a camera frame would. */
    private fun detect(activity: Activity, value: String?, format: Int = 0) {
        // A null value leaves the SparseArray empty, which is a frame with nothing in view;
        // otherwise the single barcode sits at key 0 with display and raw value both set.
        val barcode = Barcode().apply { displayValue = value; rawValue = value; this.format = format }
        processorOf(activity)!!.receiveDetections(Detector.Detections(SparseArray<Barcode>().apply { if (value != null) put(0, barcode) }, Frame.Metadata(), true))
    }

    /** Runs a detection on its own thread, as the camera's detector does, and fails the test with what it threw. */
    private fun onDetectorThread(run: () -> Unit) {
        var failure: Throwable? = null
        // join() makes the call synchronous, and rethrowing on the test thread makes a crash
        // inside the detection fail the test instead of ending silently with the worker.
        Thread { try { run() } catch (e: Throwable) { failure = e } }.apply { start(); join() }
        failure?.let { throw it }
    }

    /** Has the cart note the thread of each line it adds. */
    private fun threadsAddingTo(cart: Cart) = ArrayList<Thread>().also { threads ->
        cart.cartItems = object : ArrayList<CartItem>() { override fun add(element: CartItem) = super.add(element).also { threads += Thread.currentThread() } }
    }

    /** Has the view note the thread of each change of its background colour. */
    private fun threadsColouring(view: View) = ArrayList<Thread>().also { threads ->
        view.background = object : ColorDrawable() { override fun setColor(color: Int) = super.setColor(color).also { threads += Thread.currentThread() } }
    }

    @Test
    fun theSwitchShowsLugentPayOrPromptPaySettingsAndSavesTheChoice() {
        val activity = Robolectric.buildActivity(QrcodePaymentConfigActivity::class.java).setup().get()
        settle()
        val option = activity.findViewById<Switch>(R.id.v_lugent_option)
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)
        // PromptPay is the default; each click swaps the fragment and saves useLugentPay as true,
        // then back to false.
        assertTrue(shown() is PromptPaySettingFragment)
        option.performClick()
        settle()
        assertTrue(shown() is LugentPaySettingFragment)
        assertTrue(AppSetting(activity).useLugentPay)
        option.performClick()
        settle()
        assertTrue(shown() is PromptPaySettingFragment)
        assertFalse(AppSetting(activity).useLugentPay)
    }

    @Test
    fun aPromptPayIdOfTheRightLengthIsSavedAndShownAWrongOneRefused() {
        val activity = Robolectric.buildActivity(QrcodePaymentConfigActivity::class.java).setup().get()
        settle()
        val setting = AppSetting(activity)
        activity.findViewById<Button>(R.id.btn_fill_id).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = dialog.findViewById<TextInputEditText>(R.id.v_prompt_pay_id)
        // Nine digits are refused: the dialog stays open with the error and nothing is stored.
        input.setText("081234567")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.settings_prompt_pay_id_invalid), input.error.toString())
        assertEquals("", setting.promptPayWalletId)

        // Ten digits are accepted and stored without the leading zero behind 0066, so 0812345678
        // becomes 0066812345678 with wallet type 01.
        input.setText("0812345678")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("0066812345678", setting.promptPayWalletId)
        assertEquals("01", setting.promptPayWalletTypeCode)
        assertTrue(activity.findViewById<TextView>(R.id.v_wallet_id).text.contains("0066812345678"))
        val image = activity.findViewById<ImageView>(R.id.v_qr_code_image)
        // The shown image must decode to exactly the payload the generator makes from the stored
        // id with empty company data.
        assertEquals(PromptPayCodeGenerator("0066812345678", "", "01").code, decodeQrCode((image.drawable as BitmapDrawable).bitmap))
    }

    @Test
    fun aScannedShopQrBecomesTheTemplateAndResetClearsIt() {
        val activity = Robolectric.buildActivity(QrcodePaymentConfigActivity::class.java).setup().get()
        settle()
        val setting = AppSetting(activity)
        fun scan(code: String) {
            activity.findViewById<ImageView>(R.id.v_qr_code_image).performClick()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(GeneralQrCodeScanActivity::class.java.name, started.intent.component!!.className)
            // Masking keeps the low 16 bits, so 21 matches whether the activity or one of its
            // fragments started the scan, since a fragment's request code carries its index in the
            // upper bits.
            assertEquals(21, started.requestCode and 0xffff)
            // The scan screen's answer is fed back as a result carrying the code extra, the same
            // shape GeneralQrCodeScanActivity returns.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("code", code))
            settle()
        }
        // The wallet id, company data and wallet type code of a scanned payload are all stored as
        // the template.
        scan(PromptPayCodeGenerator("004000000000001", "0012345", "03").code)
        assertEquals("004000000000001", setting.promptPayWalletId)
        assertEquals("0012345", setting.promptPayCompanyData)
        assertEquals("03", setting.promptPayWalletTypeCode)
        assertTrue(activity.findViewById<TextView>(R.id.v_wallet_id).text.contains("004000000000001"))

        // A string that is not a PromptPay payload leaves the stored template unchanged.
        scan("not a PromptPay code")
        assertEquals("004000000000001", setting.promptPayWalletId)

        // Reset clears the id and company data and puts the not-set text back on the label.
        activity.findViewById<Button>(R.id.btn_reset).performClick()
        assertEquals("", setting.promptPayWalletId)
        assertEquals("", setting.promptPayCompanyData)
        assertEquals(activity.getString(R.string.prompt_pay_id_not_set), activity.findViewById<TextView>(R.id.v_wallet_id).text)
    }

    @Test
    fun aScannedOrTypedBarcodeAddsTheProductToTheCashiersBill() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val cashier = Robolectric.buildActivity(CashierActivity::class.java).setup().get()
        settle()
        // The two products differ only in name, price and barcode, so each scan can be tied to the
        // line it adds.
        ProductService(cashier).save(Product(0, "Cola", "", 20.0, 12.0, "", 10, "8850999320021", null, 0, null, 1))
        ProductService(cashier).save(Product(0, "Water", "", 10.0, 4.0, "", 10, "8851952350017", null, 0, null, 1))
        val scanButton = cashier.findViewById<ImageView>(R.id.btn_scan_barcode)
        val items = cashier.v_item_count
        // The cart of the application's current bill is the one both scan screens add to; it is
        // instrumented before either screen opens.
        val cart = (cashier.application as MainApplication).getFrontShopVariable(cashier).currentBill!!.cart
        val addedOn = threadsAddingTo(cart)

        // camera screen: a barcode detected on the detector's thread
        scanButton.performClick()
        val camera = shadowOf(cashier).nextStartedActivityForResult
        assertEquals(CashierScanBarcodeActivity::class.java.name, camera.intent.component!!.className)
        assertEquals(20, camera.requestCode)
        val cameraScreen = Robolectric.buildActivity(CashierScanBarcodeActivity::class.java, camera.intent).setup().get()
        // a device with no back camera: the preview surface comes up and nothing is opened
        shadowOf(cashier.application).grantPermissions(Manifest.permission.CAMERA)
        val preview = cameraScreen.findViewById<SurfaceView>(R.id.v_camera_preview)
        // Calling surfaceCreated on the fake holder's callbacks runs the screen's camera start,
        // which with no back camera opens nothing, as the test comment says.
        shadowOf(preview).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(preview.holder) }
        val colouredOn = threadsColouring(cameraScreen.findViewById(R.id.v_scan_indicator))
        // The detection runs off the main thread; idleUntil then lets queued main-thread work run
        // until the cart holds one line.
        onDetectorThread { detect(cameraScreen, "8850999320021", Barcode.EAN_13) }
        idleUntil(5000) { cart.cartItems.size == 1 }
        assertEquals(listOf(Looper.getMainLooper().thread), colouredOn) // the indicator turns off on the main thread
        cameraScreen.onBackPressed()
        // The camera screen's result code is passed to the cashier, which must then show one item
        // in its count label.
        shadowOf(cashier).receiveResult(camera.intent, shadowOf(cameraScreen).resultCode, null)
        assertEquals(String.format(cashier.getString(R.string.product_d_items), 1), items.text.toString())

        // hardware scanner screen (long tap): the typed code ends with Enter
        scanButton.performLongClick()
        val typed = shadowOf(cashier).nextStartedActivityForResult
        assertEquals(CashierHwScanBarcodeActivity::class.java.name, typed.intent.component!!.className)
        val hwScreen = Robolectric.buildActivity(CashierHwScanBarcodeActivity::class.java, typed.intent).setup().get()
        val input = hwScreen.findViewById<EditText>(R.id.v_barcode_input)
        input.setText("8851952350017")
        // Enter is sent as a down and an up event; the code is expected to be added and the field
        // emptied for the next scan.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        idleUntil(5000) { cart.cartItems.size == 2 }
        assertEquals("Water", cart.cartItems[1].name)
        assertEquals("", input.text.toString())
        hwScreen.onBackPressed()
        shadowOf(cashier).receiveResult(typed.intent, shadowOf(hwScreen).resultCode, null)
        assertEquals(String.format(cashier.getString(R.string.product_d_items), 2), items.text.toString())
        // the lines are added on the main thread, which draws the list
        assertEquals(listOf(Looper.getMainLooper().thread, Looper.getMainLooper().thread), addedOn)
    }

    @Test
    fun theOlderCameraScreenAddsACodeHeldInViewOnce() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // The older screen is built without an intent and adds to its own frontShop bill's cart.
        val screen = Robolectric.buildActivity(CashierScanBarcodeActivityBK::class.java).setup().get()
        ProductService(screen).save(Product(0, "Cola", "", 20.0, 12.0, "", 10, "8850999320021", null, 0, null, 1))
        val cart = screen.frontShop.currentBill!!.cart
        val addedOn = threadsAddingTo(cart)
        val indicator = screen.findViewById<View>(R.id.v_scan_indicator)
        val colouredOn = threadsColouring(indicator)
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA) // no back camera
        val preview = screen.findViewById<SurfaceView>(R.id.v_camera_preview)
        shadowOf(preview).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(preview.holder) }
        // After a thousand empty frames, the cart must still gain exactly one line from the later
        // code.
        repeat(1000) { detect(screen, null) } // frames with nothing in view before the scan
        onDetectorThread { detect(screen, "8850999320021", Barcode.EAN_13) }
        idleUntil(5000) { cart.cartItems.size == 1 }
        assertEquals(listOf(Looper.getMainLooper().thread), addedOn)
        assertEquals(listOf(Looper.getMainLooper().thread), colouredOn)
        // the code drops out of one frame: the hold stays, the indicator stays off
        detect(screen, null)
        assertTrue(screen.holdScan)
        assertEquals(screen.getColor(R.color.scan_indicator_off), (indicator.background as ColorDrawable).color)
    }

    @Test
    fun theQrScanScreenReturnsTheFirstQrCodeUnderTheCallersTitle() {
        val intent = Intent().putExtra("activity_title", "Scan template")
        val controller = Robolectric.buildActivity(GeneralQrCodeScanActivity::class.java, intent).setup()
        val activity = controller.get()
        assertEquals("Scan template", activity.title.toString())
        // An EAN-13 code does not finish the screen; only a QR code is returned.
        detect(activity, "8850999320021", Barcode.EAN_13)
        assertFalse(activity.isFinishing)
        detect(activity, "00020101021129370016A000000677010111", Barcode.QR_CODE)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("00020101021129370016A000000677010111", shadowOf(activity).resultIntent.getStringExtra("code"))
        // Destroying the screen must clear the detector's processor, so processorOf returns null.
        controller.pause().stop().destroy()
        assertNull(processorOf(activity)) // the detector is released with the screen
    }
}
