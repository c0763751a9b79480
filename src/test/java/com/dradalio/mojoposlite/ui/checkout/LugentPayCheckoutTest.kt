/*
 * Drives LugentPay QR checkout under Robolectric against a LugentPayServerProcess, through
 * CheckoutActivity or a DialogCheckoutLugentPay built directly. Results are read from three
 * places: the server's log lines, the dialog's log tag, and the toasts and saved bills. A server
 * log line containing " transaction " is split on spaces, giving the transaction id at index 2,
 * the amount at 4 and ref1 at 6. Each wait goes through idleUntil bounded by
 * ANSWER_TIMEOUT_MILLIS. Inside that wait, the main looper is advanced a second at a time so the
 * dialog's payment checks come due.
 */
package com.dradalio.mojoposlite.ui.checkout

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import com.dradalio.libs.lugentpay.LugentPayServerProcess
import com.dradalio.libs.lugentpay.LugentPayServerProcess.Companion.ANSWER_TIMEOUT_MILLIS
import com.dradalio.mojoposlite.AppSetting
import com.dradalio.mojoposlite.CheckoutActivity
import com.dradalio.mojoposlite.MainApplication
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.decodeQrCode
import com.dradalio.mojoposlite.freshDatabase
import com.dradalio.mojoposlite.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LugentPayCheckoutTest {

    @Before
    fun before() = freshDatabase()

    @Test
    fun checkoutShowsTheQrPollsWhileUnpaidAndSavesTheBillOnceThePayerPays() {
        // use closes the server process when the test ends, even if an assertion fails.
        LugentPayServerProcess().use { server ->
            val app = ApplicationProvider.getApplicationContext<MainApplication>()
            val activity = openCheckout(app)
            val mainLooper = shadowOf(Looper.getMainLooper())
            // the dialog logs each QR answer it gets and each QR it draws
            fun dialogLog(prefix: String) = ShadowLog.getLogsForTag("DialogCheckoutLugentPay")
                .map { it.msg }.filter { it.startsWith(prefix) }.map { it.substringAfter(" : ") }

            // Pressing pay opens the LugentPay dialog, which the test then takes as the latest
            // AlertDialog.
            activity.findViewById<Button>(R.id.btn_pay).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            val image = dialog.findViewById<ImageView>(R.id.v_qr_code_image)
            var shown = ""
            // every QR the server issued has reached the dialog, and the image shows the last one drawn
            idleUntil(ANSWER_TIMEOUT_MILLIS) {
                shown = decode(image)
                val answered = dialogLog("remote qrcode").size
                answered > 0 && answered == server.log.count { " transaction " in it } && shown == dialogLog("renderQrCode").last()
            }
            // single fails unless exactly one issued transaction id appears in the QR text shown.
            val issued = server.log.single { " transaction " in it && it.split(" ")[2] in shown }.split(" ")
            val transactionId = issued[2]
            val ref1 = issued[6]
            // The amount is the 20.00 bill set up in openCheckout.
            assertEquals("20.00", issued[4])
            // The QR text must carry the fixed text 540520.00 and the ref1 the server issued,
            // which starts with INV.
            assertTrue(shown.contains("540520.00") && shown.contains(ref1) && ref1.startsWith("INV"))

            // At least two inquiries answered unpaid show the dialog keeps checking rather than
            // stopping after one.
            idleUntil(ANSWER_TIMEOUT_MILLIS) {
                mainLooper.idleFor(Duration.ofSeconds(1))
                server.log.count { it == "inquiry $transactionId unpaid" } >= 2
            }
            // While unpaid, no bill is saved and the dialog stays open.
            assertTrue(BillService(app).findAll().isEmpty())
            assertTrue(dialog.isShowing)

            // pay answers with status 200 once the server marks the transaction paid.
            assertEquals(200, server.pay(transactionId))
            idleUntil(ANSWER_TIMEOUT_MILLIS) {
                mainLooper.idleFor(Duration.ofSeconds(1))
                BillService(app).findAll().isNotEmpty()
            }
            val bill = BillService(app).findAll().single()
            assertEquals("lugent_pay", bill.payment_method)
            // The payment reference joins ref1 and the transaction id in this exact form.
            assertEquals("ref1 : $ref1| transactionId : $transactionId", bill.payment_ref)
            assertEquals(20.0, bill.money_income, 0.0)
            // After a paid bill, the activity finishes with RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        }
    }

    @Test
    fun whenTheServerStopsAnsweringTheDialogGetsEachFailureAsNotPaidAndKeepsChecking() {
        LugentPayServerProcess().use { server ->
            val app = ApplicationProvider.getApplicationContext<MainApplication>()
            val activity = openCheckout(app)
            val mainLooper = shadowOf(Looper.getMainLooper())
            // the dialog logs each QR answer ("remote qrcode") and each payment check that finds no payment
            fun logged(prefix: String) = ShadowLog.getLogsForTag("DialogCheckoutLugentPay").count { it.msg.startsWith(prefix) }

            activity.findViewById<Button>(R.id.btn_pay).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // The first QR must be answered before the server closes, so later requests fail
            // instead of never starting.
            idleUntil(ANSWER_TIMEOUT_MILLIS) { logged("remote qrcode") > 0 }
            server.close()

            // The count before the wait, so only failures after the close are counted.
            val unpaid = logged("ยังไม่ได้ชำระเงิน")
            idleUntil(ANSWER_TIMEOUT_MILLIS) {
                mainLooper.idleFor(Duration.ofSeconds(1))
                logged("ยังไม่ได้ชำระเงิน") >= unpaid + 2
            }
            // A failed QR request is still logged as a remote qrcode answer, which is what the
            // next wait counts.
            val answered = logged("remote qrcode")
            // A new discount makes the dialog ask the closed server for a new QR.
            dialog.findViewById<EditText>(R.id.v_discount_money).setText("1")
            idleUntil(ANSWER_TIMEOUT_MILLIS) { logged("remote qrcode") > answered }
            // the failed QR request ends the loading and says why
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.v_loading).visibility)
            assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
            // Failures never save a bill or close the dialog.
            assertTrue(dialog.isShowing && BillService(app).findAll().isEmpty())
        }
    }

    /** LugentPay set up and valid, tea for 20.00 in the bill, and the checkout screen open. */
    private fun openCheckout(app: MainApplication): CheckoutActivity {
        // The payment method preference and the three AppSetting fields must all be set before the
        // activity is built, since setup runs its creation at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("payment_method", "qr_code").apply()
        AppSetting(app).apply {
            useLugentPay = true
            validLugentPay = true
            // The five fields joined by || are merchant name, biller id, biller code, store id and
            // terminal id, the order LugentPaySettingTest types them in.
            lugentPay = "Mojo Shop||010555000000001||001||S01||T01"
        }
        // The item makes the current bill total 20.00, which the server log is checked against.
        app.getFrontShopVariable(app).currentBill!!.addByValue("Tea", 6.0, 10.0, 2.0)
        return Robolectric.buildActivity(CheckoutActivity::class.java).setup().get()
    }

    @Test
    fun aTypedDiscountKeepsOnlyItsOwnQrTheCardWaitsForItAndAForcedSubmitComesOnce() {
        LugentPayServerProcess().use { server ->
            val app = ApplicationProvider.getApplicationContext<MainApplication>()
            AppSetting(app).apply { lugentPay = "Mojo Shop||010555000000001||001||S01||T01" }
            val activity = Robolectric.buildActivity(CheckoutActivity::class.java).setup().get()
            val submits = mutableListOf<Pair<Double, String>>()
            // The OnAction records only the income and payment reference of each submit.
            val lugentPay = DialogCheckoutLugentPay(activity, AppSetting(activity), object : DialogCheckoutLugentPay.OnAction {
                override fun actionSubmit(submitResult: Boolean, moneyReceive: Double, moneyDiscount: Double, moneyChange: Double,
                    moneyIncome: Double, moneyProfit: Double, paymentRef: String) { submits.add(moneyIncome to paymentRef) }
                override fun actionPrint(moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double, moneyProfit: Double) {}
                override fun actionPrintQrCode(strBottom: String, qrCode: String) {}
                override fun actionCopyText() {}
                override fun actionDismiss() {}
            })
            // With forceSubmit, the test expects exactly one submit after a single unpaid inquiry.
            lugentPay.forceSubmit = true
            lugentPay.show(20.0)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val card = dialog.findViewById<View>(R.id.btn_credit_card)
            // a finger's tap, which (unlike performClick) a button that is not clickable ignores
            fun tap(v: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }
            fun issued() = server.log.filter { " transaction " in it }.map { it.split(" ") }
            // Waits until at least atLeast answers are logged, every issued QR is answered, and
            // the dialog is no longer loading.
            fun answeredAll(atLeast: Int) = idleUntil(ANSWER_TIMEOUT_MILLIS) {
                val answered = ShadowLog.getLogsForTag("DialogCheckoutLugentPay").count { it.msg.startsWith("remote qrcode") }
                answered >= atLeast && answered == issued().size && !lugentPay.inLoading
            }
            // Maps each kept channel to the amount of the issued transaction with its id. single
            // fails if that id was not issued exactly once.
            fun cached() = lugentPay.paymentChannelStock.map { (channel, qr) -> channel to issued().single { it[2] == qr.transactionId }[4] }

            // the cashier types the discount 10 (".", "1", "10") while the first QR is loading, and taps the card
            listOf(".", "1", "10").forEach { dialog.findViewById<EditText>(R.id.v_discount_money).setText(it) }
            tap(card)
            answeredAll(4)
            // 20 − 1 = 19.00 and 20 − 10 = 10.00 come from the typed discounts, and both 20.00
            // entries are for no discount.
            assertEquals(listOf("10.00", "19.00", "20.00", "20.00"), issued().map { it[4] }.sorted())
            // Only the QR for the final discount is kept, and the card tap during loading added no
            // card QR.
            assertEquals(listOf("thai_qr_payment" to "10.00"), cached())

            // Once loading is over, the tap goes through and issues the card's own QR.
            tap(card)
            answeredAll(5)
            assertEquals(listOf("thai_qr_payment" to "10.00", "credit_card" to "10.00"), cached())
            val cardPay = issued().last()

            // A real-time loop: the server answers from outside the main looper, so the sleep
            // gives it time while each pass also advances the looper a second.
            val end = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                Thread.sleep(100)
            }
            // One forced submit, carrying the card's ref1 and transaction id, and no second one.
            assertEquals(listOf(10.0 to "ref1 : ${cardPay[6]}| transactionId : ${cardPay[2]}"), submits)
            // Only the card's transaction was checked, once.
            assertEquals(listOf("inquiry ${cardPay[2]} unpaid"), server.log.filter { it.startsWith("inquiry") })
        }
    }

    private fun decode(image: ImageView): String {
        // An empty string while no bitmap is drawn or zxing cannot read it, so a waiting condition
        // fails that pass instead of throwing.
        val bitmap = (image.drawable as? BitmapDrawable)?.bitmap ?: return ""
        return try {
            decodeQrCode(bitmap)
        } catch (e: com.google.zxing.ReaderException) {
            ""
        }
    }
}
