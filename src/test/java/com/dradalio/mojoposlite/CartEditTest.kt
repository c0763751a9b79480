/*
 * Drives the cart and checkout screens under Robolectric against the shared current bill. Lines
 * are edited through the dialog that opens when a row is tapped, and each test then checks the
 * bill and the sum shown on screen. Each test fills the bill directly before it builds the
 * activity, so the list is drawn from lines that already exist. The second test runs in a Thai
 * locale. It checks which payment the pay button opens on a click and on a long click, and how the
 * long-press counter and the hint change.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.libs.NumberFormatter
import com.dradalio.mojoposlite.database.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowDialog.getLatestDialog

@RunWith(RobolectricTestRunner::class)
class CartEditTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    /**
     * A getter rather than a stored value, so each read fetches the bill that is current at that
     * moment; the !! throws if the shop has none.
     */
    private val bill get() = app.getFrontShopVariable(app).currentBill!!

    @Before
    fun setUp() = freshDatabase()

    /**
     * Builds the activity with an explicit intent and drives it through setup before returning it,
     * so its views are ready to be found.
     */
    private fun <T : Activity> open(c: Class<T>) = Robolectric.buildActivity(c, Intent(app, c)).setup().get()
    /**
     * Formats an amount through the app's currency model, so sums are compared as the text shown
     * on screen, not as numbers.
     */
    private fun money(v: Double) = NumberFormatter.doFormatByCurrencyModel(v, AppSetting(app).currencyModel)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Taps the row of the list [id] at [at] and returns the edit dialog it opens. */
    private fun edit(a: Activity, id: Int, at: Int): AlertDialog {
        val list = a.findViewById<RecyclerView>(id)
        // A RecyclerView makes no child rows until it is measured and laid out; without this,
        // getChildAt returns null. The fixed 1000 by 5000 area is large enough for the few rows
        // these tests add.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        // The index counts laid-out children, which here matches the adapter position because
        // every row fits.
        list.getChildAt(at).performClick()
        return getLatestAlertDialog()
    }
    private fun AlertDialog.set(id: Int, v: String) = findViewById<TextView>(id).setText(v)

    @Test
    fun aBillLineIsEditedOrDeletedFromTheCartAndFromCheckout() {
        // Judging from the Cake assertions below, this adds cost 6, price 10 and quantity 1; with
        // Tea at price 25 and quantity 2, the cart sums to 10 + 50 = 60 before editing.
        bill.addByValue("General", 6.0, 10.0, 1.0)
        bill.addByProduct(Product(0, "Tea", "", 25.0, 10.0, "", 5, "", null, 0, null, 1), 2.0, "")
        val cart = open(CartActivity::class.java)
        var dialog = edit(cart, R.id.v_recycler_view_main, 0)
        // Row 0 is the free-typed line, so its name can be edited; row 1 comes from a product, and
        // its name field is disabled.
        assertTrue(dialog.findViewById<View>(R.id.v_product_name).isEnabled)
        dialog.set(R.id.v_product_name, "Cake"); dialog.set(R.id.v_qty, "3"); dialog.set(R.id.v_name, "big")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val cake = bill.cart.cartItems[0]
        // Quantity 3 at price 10 gives amount 30, and at cost 6 a profit of 3 × (10 − 6) = 12; the
        // sum becomes 30 + 2 × 25 = 80.
        assertEquals(listOf("Cake", 3.0, "big", 30.0, 12.0), with(cake) { listOf(name, qty, description, amount, profit) })
        assertEquals(money(80.0), text(cart, R.id.v_text_sum))

        dialog = edit(cart, R.id.v_recycler_view_main, 1)
        assertFalse(dialog.findViewById<View>(R.id.v_product_name).isEnabled)
        // Deleting the product line leaves only the edited Cake, so the sum drops to 30.
        dialog.findViewById<View>(R.id.btn_delete).performClick()
        assertEquals(listOf(cake), bill.cart.cartItems)
        assertEquals(money(30.0), text(cart, R.id.v_text_sum))

        // checkout takes the same dialog; a quantity of 0, or a cleared one, removes the line
        bill.addByValue("Juice", 6.0, 10.0, 1.0)
        val checkout = open(CheckoutActivity::class.java)
        // Juice is added after Cake, so row 1 is Juice; an empty quantity removes the line instead
        // of being rejected.
        edit(checkout, R.id.recycler_view, 1).apply { set(R.id.v_qty, "") }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(cake), bill.cart.cartItems)
        edit(checkout, R.id.recycler_view, 0).apply { set(R.id.v_qty, "0") }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(bill.cart.cartItems.isEmpty())
        assertEquals(money(0.0), text(checkout, R.id.v_text_sum))
    }

    @Test
    @Config(qualifiers = "th-rTH") // the QR method and the long press are offered in Thailand
    fun payOpensTheDefaultMethodAndALongPressTheOtherWithAHintForTheFirstTenTimes() {
        // Nine earlier long presses; the long press below raises the count to ten, which the
        // assertion after it checks.
        val setting = AppSetting(app).apply { longClickPayCount = 9 }
        bill.addByValue("Tea", 6.0, 10.0, 1.0)
        var checkout = open(CheckoutActivity::class.java)
        val pay = { checkout.findViewById<View>(R.id.btn_pay) }
        fun offered() = (getLatestDialog() as SweetAlertDialog).findViewById<TextView>(R.id.content_text).text
        // With cash as the method, a note explaining the long-press payment is shown.
        assertEquals(View.VISIBLE, checkout.findViewById<View>(R.id.v_desc).visibility)
        assertEquals(checkout.getString(R.string.note_how_to_pay_prompt_pay), text(checkout, R.id.v_desc))
        pay().performClick()
        assertNotNull(getLatestAlertDialog().findViewById(R.id.v_receive_money))
        getLatestAlertDialog().dismiss()
        pay().performLongClick()
        // No PromptPay wallet is set, so the long-pressed QR method asks for setup instead of
        // showing a code.
        assertEquals(checkout.getString(R.string.prompt_pay_setting_question_content), offered())
        assertEquals(10, setting.longClickPayCount)

        // With QR stored as the method, the roles swap: the button carries the QR label, the note
        // is hidden, a click asks about LugentPay setup, and a long press opens the cash dialog.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("payment_method", "qr_code").commit()
        setting.useLugentPay = true
        // A new activity is built so that the changed settings are read when it is created.
        checkout = open(CheckoutActivity::class.java)
        assertEquals(View.GONE, checkout.findViewById<View>(R.id.v_desc).visibility)
        assertEquals(checkout.getString(R.string.qr_code), text(checkout, R.id.btn_pay))
        pay().performClick()
        assertEquals(checkout.getString(R.string.lugent_pay_setting_question_content), offered())
        getLatestDialog().dismiss()
        pay().performLongClick()
        assertNotNull(getLatestAlertDialog().findViewById(R.id.v_receive_money))
    }
}
