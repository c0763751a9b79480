/*
 * Checks checkout under Robolectric. Paying in cash or by PromptPay QR saves a bill with its money
 * figures, cuts stock and empties the cart. A missing QR setup or a back press leaves the bill
 * unpaid. Each test seeds the shared current bill, opens CheckoutActivity through openCheckout
 * (from an intent the cashier recorded, or a plain one) and pays through the dialog that pay
 * returns. Saved results are read back through the bill, bill-detail and product services, and the
 * result intent is checked for result_pay and result_message. One test merges cart lines without
 * touching the bill. The last follows the receipt from clipboard text to a shared PNG file.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.libs.promptpay.PromptPayCodeGenerator
import com.dradalio.mojoposlite.components.Cart
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.components.ShopBill
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.services.BillDetailService
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.ProductService
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.ServerSocket
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    /**
     * A getter, so each read gets the bill that is current at that moment.
     */
    private val bill get() = app.getFrontShopVariable(app).currentBill!!

    @Before
    fun setUp() = freshDatabase()

    private fun openCheckout(intent: Intent = Intent(app, CheckoutActivity::class.java)) =
        Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup().get()

    /**
     * Clicks pay and returns the latest alert dialog, which is the payment dialog when the method
     * is cash or QR is set up.
     */
    private fun pay(checkout: CheckoutActivity): AlertDialog {
        checkout.findViewById<View>(R.id.btn_pay).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun cashCheckoutFromTheCashierSavesTheBillCutsStockAndTheCashierShowsSuccess() {
        // The same preparation the cashier needs to start: media information for its sounds and
        // every permission granted.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        shadowOf(app).grantPermissions(*AppSetting(app).permissionsWantedMap.keys.toTypedArray())
        val cashier = Robolectric.buildActivity(CashierActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().dismiss() // the offer to seed demo data
        val tea = Product(0, "Tea", "", 25.0, 10.0, "", 5, "", null, 0, null, 1)
        // The saved id is put back on the product so its stock, starting at 5, can be read after
        // payment.
        tea.id = ProductService(app).save(tea)!!
        bill.addByProduct(tea, 2.0, "")
        // Totals trace: Tea 2 × 25 = 50 plus Cake 1 × 10 gives 60; profit is 2 × (25 − 10) + (10 −
        // 5) = 35 before discount.
        bill.addByValue("Cake", 5.0, 10.0, 1.0)
        // LugentPay is not in use: opening checkout must not call its server (here a local socket)
        val lugentPay = ServerSocket(0).apply { soTimeout = 1000 }
        // setProperty returns the previous value, which the finally block puts back.
        val url = System.setProperty("lugentpay.url", "https://127.0.0.1:${lugentPay.localPort}/")

        cashier.findViewById<View>(R.id.btn_pay).performClick()
        val started = shadowOf(cashier).nextStartedActivityForResult
        // Request code 11 is how the cashier starts checkout.
        assertEquals(11, started.requestCode)
        val checkout = openCheckout(started.intent)
        val dialog = pay(checkout)
        val receive = dialog.findViewById<EditText>(R.id.v_receive_money)
        dialog.findViewById<EditText>(R.id.v_discount_money).setText("5")
        receive.setText("50")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A discount of 5 leaves 55 due, so receiving 50 is refused with an error on the field and
        // no bill is saved.
        assertEquals(checkout.getString(R.string.too_little_payment), receive.error)
        assertTrue(dialog.isShowing && BillService(app).findAll().isEmpty())
        dialog.findViewById<View>(R.id.btn_auto_pay).performClick()
        // Auto pay fills in exactly the amount due, 60 − 5 = 55.
        assertEquals("55.00", receive.text.toString())
        receive.setText("100")
        // Change updates as the amount is typed: 100 − 55 = 45.
        assertEquals("45.00", dialog.findViewById<TextView>(R.id.v_change).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val saved = BillService(app).findAll().single()
        assertEquals("cash", saved.payment_method)
        assertEquals(listOf(60.0, 5.0, 55.0, 100.0, 45.0, 30.0), with(saved) {
            // Income is the total minus the discount, 55, and profit is 35 less the discount 5,
            // giving 30.
            listOf(money_total, money_discount, money_income, money_receive, money_change, money_profit) })
        assertEquals(listOf("Tea", "Cake"), BillDetailService(app).findByBillAll(saved.id).map { it.name })
        // Two Tea sold from a stock of 5 leave 3.
        assertEquals(3L, ProductService(app).find(tea.id).stock_count)
        assertTrue(bill.cart.cartItems.isEmpty() && checkout.isFinishing)
        val result = shadowOf(checkout).resultIntent
        assertTrue(result.getBooleanExtra("result_pay", false))
        // accept must time out; if a connection arrives within the second, checkout reached the
        // LugentPay address, and error fails the test.
        try { lugentPay.accept(); error("checkout called LugentPay") } catch (e: SocketTimeoutException) {
        } finally { lugentPay.close(); System.setProperty("lugentpay.url", url) }

        // Passing the checkout result back makes the cashier show the completed-payment dialog.
        shadowOf(cashier).receiveResult(started.intent, Activity.RESULT_OK, result)
        val success = ShadowDialog.getLatestDialog() as SweetAlertDialog
        assertEquals(checkout.getString(R.string.complete_payment), success.findViewById<TextView>(R.id.content_text).text)
    }

    @Test
    fun promptPayCheckoutShowsTheQrOfTheDiscountedAmountAndSavesAsPromptPay() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("payment_method", "qr_code").apply()
        // QR is the method and a wallet id and type are set, so pay shows a code rather than
        // asking for setup.
        AppSetting(app).apply { promptPayWalletId = "0066812345678"; promptPayWalletTypeCode = "01" }
        bill.addByValue("Tea", 6.0, 10.0, 6.0)
        val checkout = openCheckout()
        val dialog = pay(checkout)
        // A lone point, as when typing .5 begins, must be accepted before the real value is typed.
        dialog.findViewById<EditText>(R.id.v_discount_money).setText(".") // typing ".5" starts so
        dialog.findViewById<EditText>(R.id.v_discount_money).setText("10")

        // The QR image is read back: its pixels go through the ZXing luminance source, binarizer
        // and reader to recover the encoded text.
        val qr = (dialog.findViewById<ImageView>(R.id.v_qr_code_image).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        // The code must encode 6 × 10 − 10 = 50, the amount after discount, generated with the
        // same wallet and type.
        assertEquals(PromptPayCodeGenerator("0066812345678", "", "01", 50.0).code, text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val saved = BillService(app).findAll().single()
        assertEquals("prompt_pay", saved.payment_method)
        assertEquals(50.0, saved.money_income, 0.0)
        assertTrue(shadowOf(checkout).resultIntent.getBooleanExtra("result_pay", false))
    }

    @Test
    fun cashTakesAPartlyTypedAmountAndEnterPaysOnceAndCloses() {
        bill.addByValue("Tea", 6.0, 10.0, 2.0)
        val dialog = pay(openCheckout())
        val receive = dialog.findViewById<EditText>(R.id.v_receive_money)
        dialog.findViewById<EditText>(R.id.v_discount_money).setText(".")
        receive.setText(".")
        receive.setText("50")
        // Down and up of one Enter make one payment; single() below fails if more than one bill
        // was saved.
        receive.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        receive.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertFalse(dialog.isShowing)
        // Due is 2 × 10 = 20, so receiving 50 gives change 30, and the discount field left at a
        // lone point counts as 0.
        assertEquals(listOf(0.0, 30.0), BillService(app).findAll().single().let { listOf(it.money_discount, it.money_change) })
    }

    @Test
    fun linesOfOneProductMergeIntoACopyWithAmountsFollowingQty() {
        val tea = Product(7, "Tea", "", 25.0, 10.0, "", 5, "", null, 0, null, 1)
        // Each line is one Tea: cost 10, price 25, quantity 1, amounts 10 and 25, profit 15, tied
        // to the same product.
        fun line() = CartItem("Tea", 10.0, 25.0, 1.0, 10.0, 25.0, 15.0, "", tea)
        val shopBill = ShopBill("T", 0, Cart(arrayListOf(line(), line())))
        // Lines of the same product merge into one line of quantity 2 with every amount doubled,
        // to 50, 20 and 30, while the bill's own cart keeps its two lines of 1.
        val merged = shopBill.getCartForCheckOut().cartItems.single()
        assertEquals(listOf(2.0, 50.0, 20.0, 30.0), with(merged) { listOf(qty, amount, amountCost, profit) })
        assertEquals(listOf(1.0, 1.0), shopBill.cart.cartItems.map { it.qty })
    }

    @Test
    fun qrCheckoutWithoutPromptPayOffersTheSetupAndBackLeavesTheBillUnpaid() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("payment_method", "qr_code").apply()
        bill.addByValue("Tea", 6.0, 10.0, 1.0)
        val checkout = openCheckout()
        // With QR as the method but no PromptPay wallet, pay asks to set one up.
        checkout.findViewById<View>(R.id.btn_pay).performClick()
        val ask = ShadowDialog.getLatestDialog() as SweetAlertDialog
        assertEquals(checkout.getString(R.string.prompt_pay_setting_question_content), ask.findViewById<TextView>(R.id.content_text).text)
        ask.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        val setup = shadowOf(checkout).nextStartedActivityForResult
        assertEquals(QrcodePaymentConfigActivity::class.java.name, setup.intent.component!!.className)
        // Confirming opens the QR payment settings for a result with request code 24.
        assertEquals(24, setup.requestCode)

        // Backing out returns result_pay false with the not-paid message; no bill is saved and the
        // line stays in the cart.
        checkout.onBackPressed()
        val result = shadowOf(checkout).resultIntent
        assertFalse(result.getBooleanExtra("result_pay", true))
        assertEquals(checkout.getString(R.string.not_paid), result.getStringExtra("result_message"))
        assertTrue(BillService(app).findAll().isEmpty() && bill.cart.cartItems.size == 1)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun receiptTextIsCopiedAndTheReceiptImageIsSharedAsAPng() {
        // Robolectric keeps external storage and its public Pictures apart, as no device does;
        // FileProvider keeps statically the folders it found for the first test's app that shared
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Making the parent of Pictures the external storage root puts the public Pictures folder
        // inside it, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(pictures.parentFile!!.toPath())
        // FileProvider's private static cache of folder strategies is cleared through reflection,
        // before and after, so this test's folders are looked up again.
        val fileProviderFolders = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
        fileProviderFolders.clear()
        bill.addByValue("Tea", 6.0, 10.0, 2.0)
        val checkout = openCheckout()
        val dialog = pay(checkout)
        dialog.findViewById<View>(R.id.btn_copy).performClick()
        // The last three clipboard lines are the Tea line, a rule and the total line.
        val copied = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.lines()
        assertEquals(listOf("Tea 10.00 ฿ x 2 = 20.00 ฿", "---------------------------------------", "รวมเงินทั้งสิ้น 20.00 ฿"),
            copied.takeLast(3))

        dialog.findViewById<EditText>(R.id.v_receive_money).setText("50")
        dialog.findViewById<View>(R.id.btn_print).performClick()
        // Print opens the receipt preview with the change, 50 − 20 = 30.
        val preview = shadowOf(checkout).nextStartedActivity
        assertEquals(30.0, preview.getDoubleExtra("money_change", 0.0), 0.0)
        val receipt = Robolectric.buildActivity(ReceiptBitmapActivity::class.java, preview).setup().get()
        val image = receipt.findViewById<ImageView>(R.id.v_image)
        // Waits, with a limit of 5000, until the receipt image has a drawable before printing.
        idleUntil(5000) { image.drawable != null }
        receipt.findViewById<View>(R.id.btn_print).performClick()
        // Print starts a chooser whose wrapped EXTRA_INTENT carries the PNG as EXTRA_STREAM.
        val share = shadowOf(receipt).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dradalio.mojoposlite.provider", uri.authority)
        // Exactly one file is written under Pictures/MojoPosLite, and the content URI names it.
        val file = File(pictures, "MojoPosLite").listFiles()!!.single()
        assertEquals(file.name, uri.lastPathSegment)
        // The saved receipt image is 528 pixels wide.
        assertEquals(528, BitmapFactory.decodeFile(file.path).width)
        fileProviderFolders.clear()
    }
}
