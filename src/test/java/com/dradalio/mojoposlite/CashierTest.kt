/*
 * Exercises the cashier launcher screen under Robolectric. The tests cover the number keypad, the
 * product tiles with search and category filter, and the bar buttons that undo, clear and open
 * checkout, cart and queue. They also cover the bill queue, the exit prompt and the first-run
 * permission and sample-data flow. Every test begins with start, which grants permissions unless
 * told not to and builds the activity. It then acts through tap, rows, tiles and ok, calling
 * settle after each action and before anything is read. Screens started for a result are checked
 * through the shadow's recorded intent and request code, and their results are handed back with
 * receiveResult.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.view.View.MeasureSpec
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.libs.NumberFormatter
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.widget.DialogWaiting
import kotlinx.android.synthetic.main.activity_cashier.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CashierTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    /**
     * Getters, so after the queue switches bills, bill already points at the new current one.
     */
    private val shop get() = app.getFrontShopVariable(app)
    private val bill get() = shop.currentBill!!

    /** Robolectric keeps the DB helper singleton from test to test; a new process would not. */
    @Before @After
    fun setUp() = freshDatabase()

    /** Starts the launcher as Android does, by default with the permissions it asks for already granted. */
    private fun start(grant: Boolean = true): CashierActivity {
        // Describes any media source as lasting 300 ms with no preparation delay, so the shadow
        // media player has information for whatever sound the activity sets.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // Granting every key of permissionsWantedMap skips the permission request;
        // firstRunAsksPermissionsThenSeedsCategoriesAndProducts passes false to see that flow.
        if (grant) shadowOf(app).grantPermissions(*AppSetting(app).permissionsWantedMap.keys.toTypedArray())
        return Robolectric.buildActivity(CashierActivity::class.java).setup().get().also { settle() }
    }

    /**
     * Clicks the views one after another and settles after each, so a keypad sequence arrives as
     * separate presses.
     */
    private fun tap(a: Activity, vararg ids: Int) = ids.forEach { a.findViewById<View>(it).performClick(); settle() }
    private fun money(v: Double) = NumberFormatter.doFormatByCurrencyModel(v, AppSetting(app).currencyModel)
    /**
     * Trimmed, so an empty entry compares equal to the empty string whatever padding the view
     * adds.
     */
    private fun keyed(a: Activity) = a.findViewById<TextView>(R.id.v_keypad_summary).text.toString().trim()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Clicks the positive button; the dialog may stay open if the app refuses the input, which
     * callers check with isShowing.
     */
    private fun ok(d: AlertDialog) = d.getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { settle() }

    private fun rows(a: Activity, id: Int): List<View> {
        val list = a.findViewById<RecyclerView>(id)
        // Measuring and laying out at a fixed 1000 by 5000 makes the RecyclerView create its rows;
        // only rows that fit in that area are returned.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Tiles are keyed by the text in v_created_at, which holds the product name in the assertions
     * below; if two tiles showed the same text, only the last would be kept.
     */
    private fun tiles(a: Activity) = rows(a, R.id.recycler_view).associateBy { text(it, R.id.v_created_at) }

    @Test
    fun keypadSumIsAddedToTheSharedBillAsOneGeneralProduct() {
        // With percent_cost at 40, a general line costs 40% of its price: 15.5 × 0.4 = 6.2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("percent_cost", "40").commit()
        val a = start()
        // refused: "+" first, "++", a second point in one number
        tap(a, R.id.v_numpad_add, R.id.v_numpad_1, R.id.v_numpad_2, R.id.v_numpad_add, R.id.v_numpad_add, R.id.v_numpad_3,
            R.id.v_numpad_point, R.id.v_numpad_5, R.id.v_numpad_point, R.id.v_numpad_7, R.id.v_numpad_del)
        // Trace of the presses: the leading + is dropped; then 1, 2 and + are taken; the second +
        // is dropped; then 3, the point and 5 are taken; the second point is dropped; 7 is taken,
        // and del removes it, leaving 12+3.5.
        assertEquals("12+3.5", keyed(a))
        tap(a, R.id.v_numpad_add_cart)
        val item = bill.cart.cartItems.single()
        // The keyed expression is summed, 12 + 3.5 = 15.5, and added as one general-product line,
        // not one line per term.
        assertEquals(app.getString(R.string.general_product) to 15.5, item.name to item.price)
        assertEquals(6.2, item.cost, 1e-9)
        // After adding, the entry is cleared, and the item count and sum follow the bill.
        assertEquals("", keyed(a))
        assertEquals(String.format(app.getString(R.string.product_d_items), 1), a.v_item_count.text)
        assertEquals(money(15.5), a.v_text_sum.text)

        // reset empties the entry; add-cart with nothing keyed adds nothing
        tap(a, R.id.v_numpad_9, R.id.v_reset_number)
        // Reset after 9 clears the entry, so the add below finds nothing to add and the cart keeps
        // its one line.
        assertEquals("", keyed(a))
        tap(a, R.id.v_numpad_add_cart)
        assertEquals(1, bill.cart.cartItems.size)
    }

    @Test
    fun longPressAddCartOpensDialogForNamePriceAndQty() {
        val a = start()
        // With nothing keyed, the long press opens no dialog.
        a.findViewById<View>(R.id.v_numpad_add_cart).performLongClick()
        assertNull(getLatestAlertDialog())

        tap(a, R.id.v_numpad_2, R.id.v_numpad_5)
        a.findViewById<View>(R.id.v_numpad_add_cart).performLongClick()
        val dialog = getLatestAlertDialog()
        // The keyed 25 is carried into the dialog as a decimal price.
        assertEquals("25.0", dialog.findViewById<TextView>(R.id.v_price).text.toString())
        dialog.findViewById<TextView>(R.id.v_product_name).text = "Noodle"
        dialog.findViewById<TextView>(R.id.v_qty).text = "0"
        ok(dialog)
        // A quantity of 0 is refused: the dialog stays open and nothing is added.
        assertTrue(dialog.isShowing && bill.cart.cartItems.isEmpty())
        dialog.findViewById<TextView>(R.id.v_qty).text = "2"
        ok(dialog)
        assertFalse(dialog.isShowing)
        // The name comes from the dialog, and quantity 2 at 25 gives the sum of 50 checked next.
        assertEquals("Noodle" to 2.0, bill.cart.cartItems.single().let { it.name to it.qty })
        assertEquals(money(50.0), a.v_text_sum.text)
    }

    @Test
    fun productPadAddsTappedProductsFiltersAndEditsLines() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("percent_cost", "40").commit()
        val categories = CategoryService(app)
        // Both categories are saved first, so their ids can be looked up by name and given to the
        // products.
        categories.save(arrayListOf(Category(0L, "Drinks", "", "", 0L), Category(0L, "Food", "", "", 0L)))
        val (drinks, food) = listOf("Drinks", "Food").map { categories.findByName(it)!!.id }
        listOf(Triple("Tea", 10.0, drinks), Triple("Coffee", 20.0, drinks), Triple("Rice", 30.0, food)).forEach {
            // The product cost is 0 here, so a line's cost comes from percent_cost.
            ProductService(app).save(Product(0L, it.first, "", it.second, 0.0, "", -1L, it.first, it.third, 0L, null, 1L))
        }
        val a = start()
        assertEquals(setOf("Tea", "Coffee", "Rice"), tiles(a).keys)

        tiles(a)["Tea"]!!.performClick(); settle()
        tiles(a)["Tea"]!!.performClick(); settle()
        // Two taps on one tile give one line of quantity 2, not two lines; its cost of 4.0 is 40%
        // of the unit price 10.
        assertEquals(2.0 to 4.0, bill.cart.cartItems.single().let { it.qty to it.cost })
        assertEquals("x 2", text(tiles(a)["Tea"]!!, R.id.v_qty))
        // The last-added product's name and unit price are read from views found through the
        // window's decor view.
        assertEquals("Tea" to money(10.0), text(a.window.decorView, R.id.v_last_product_name) to text(a.window.decorView, R.id.v_last_product_price))
        assertEquals(money(20.0), a.v_text_sum.text)

        val search = a.findViewById<SearchView>(R.id.search_box)
        // Setting the query without submitting it already filters the tiles by name.
        search.setQuery("Cof", false); settle()
        assertEquals(setOf("Coffee"), tiles(a).keys)
        search.setQuery("", false)
        val spinner = a.findViewById<Spinner>(R.id.spinner_category)
        // Category positions 1 and 3 each narrow the tiles to a single product; position 0, set
        // after the loop, shows all again.
        for ((position, shown) in listOf(1 to "Tea", 3 to "Rice")) {
            spinner.setSelection(position); settle()
            assertEquals(setOf(shown), tiles(a).keys)
        }
        spinner.setSelection(0); settle()

        // long press: set qty and note; qty 0 removes the line
        tiles(a)["Rice"]!!.performLongClick()
        var dialog = getLatestAlertDialog()
        // Rice is not yet in the cart, and one press of the add button brings its quantity to 2.
        dialog.findViewById<View>(R.id.btn_add_qty).performClick()
        dialog.findViewById<TextView>(R.id.v_desc).text = "no chili"
        ok(dialog)
        assertEquals(Triple("Rice", 2.0, "no chili"), bill.cart.cartItems.last().let { Triple(it.name, it.qty, it.description) })
        tiles(a)["Rice"]!!.performLongClick()
        dialog = getLatestAlertDialog()
        dialog.findViewById<TextView>(R.id.v_qty).text = "" // a cleared quantity steps from 0
        dialog.findViewById<View>(R.id.btn_add_qty).performClick()
        // Clearing the field and stepping up gives 1.0, so an empty quantity counts as 0.
        assertEquals("1.0", dialog.findViewById<TextView>(R.id.v_qty).text.toString())
        dialog.findViewById<TextView>(R.id.v_qty).text = "0"
        ok(dialog)
        // Confirming quantity 0 removes Rice, leaving only Tea.
        assertEquals(listOf("Tea"), bill.cart.cartItems.map { it.name })

        // the delete button is still offered after the product list reloads (back from the cart)
        a.v_item_count.performClick()
        // Handing RESULT_OK back from the cart screen makes the cashier reload its product list;
        // the long press after it must still find the delete button visible.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        settle()
        tiles(a)["Tea"]!!.performLongClick()
        val delete = getLatestAlertDialog().findViewById<View>(R.id.btn_delete)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick(); settle()
        assertTrue(bill.cart.cartItems.isEmpty())
    }

    @Test
    fun cashierBarUndoesClearsAndOpensPayCartAndQueue() {
        val a = start()
        // With an empty cart, pay shows a SweetAlertDialog and starts no checkout.
        a.btn_pay.performClick(); settle()
        assertTrue(getLatestDialog() is SweetAlertDialog && getLatestDialog().isShowing)
        assertNull(shadowOf(a).nextStartedActivity)

        tap(a, R.id.v_numpad_5, R.id.v_numpad_add_cart, R.id.v_numpad_7, R.id.v_numpad_add_cart)
        // Undo removes only the last added line, the 7.
        a.btn_undo_add.performClick(); settle()
        assertEquals(listOf(5.0), bill.cart.cartItems.map { it.price })
        assertEquals(money(5.0), a.v_text_sum.text)

        a.btn_pay.performClick()
        val pay = shadowOf(a).nextStartedActivityForResult
        // Checkout is started for a result with request code 11; the cart screen uses 14 and the
        // queue 15 below.
        assertEquals(CheckoutActivity::class.java.name to 11, pay.intent.component!!.className to pay.requestCode)
        // The returned result_message is the text the cashier then shows in its dialog.
        shadowOf(a).receiveResult(pay.intent, Activity.RESULT_OK, Intent().putExtra("result_pay", true).putExtra("result_message", "paid"))
        assertEquals("paid", text(getLatestDialog().window!!.decorView, R.id.content_text))

        a.v_item_count.performClick()
        val cartStart = shadowOf(a).nextStartedActivityForResult
        assertEquals(14, cartStart.requestCode)
        // The cart screen is built from the recorded intent and shows the shared bill with its one
        // general line.
        val cart = Robolectric.buildActivity(CartActivity::class.java, cartStart.intent).setup().get()
        assertEquals(listOf(app.getString(R.string.general_product)), rows(cart, R.id.v_recycler_view_main).map { text(it, R.id.v_product_name) })
        assertEquals(money(5.0), text(cart.window.decorView, R.id.v_text_sum))

        a.toolbar.performClick()
        assertEquals(15, shadowOf(a).nextStartedActivityForResult.requestCode)

        // A long press on undo clears every line, where a click removes only one.
        a.btn_undo_add.performLongClick(); settle()
        assertTrue(bill.cart.cartItems.isEmpty())
        tap(a, R.id.v_numpad_5, R.id.v_numpad_add_cart)
        shadowOf(a).clickMenuItem(R.id.menu_delete_sweep); settle()
        // The sweep menu item empties the bill, and the sum shows zero in the app's currency
        // format.
        assertEquals(0 to "0.00 ฿", bill.cart.cartItems.size to a.v_text_sum.text)
    }

    @Test
    fun queueAddsSwitchesAndDeletesBillsThatTheCashierKeepsAcrossStarts() {
        val cashier = start()
        // first is the name of the bill the cashier starts with, before any queue bill is added.
        val first = bill.name
        // opens the queue from the toolbar, acts on it, hands its result back
        fun inQueue(use: (QueueActivity, List<View>) -> Unit) {
            // Opens the queue from the toolbar and builds it from the recorded intent. The caller
            // then acts on its rows, the queue is finished if the action did not finish it, and
            // its result code and intent are handed back to the cashier.
            cashier.toolbar.performClick()
            val started = shadowOf(cashier).nextStartedActivityForResult
            val queue = Robolectric.buildActivity(QueueActivity::class.java, started.intent).setup().get()
            use(queue, rows(queue, R.id.recycler_view))
            if (!queue.isFinishing) queue.finish()
            shadowOf(cashier).receiveResult(started.intent, shadowOf(queue).resultCode, shadowOf(queue).resultIntent)
            settle()
        }
        fun addBill(queue: QueueActivity, name: String?) {
            queue.findViewById<View>(R.id.btn_add).performClick()
            name?.let { getLatestAlertDialog().findViewById<TextView>(R.id.v_name).text = it }
            ok(getLatestAlertDialog())
            // Confirming a new bill closes the queue, and the cashier title then follows the new
            // bill.
            assertTrue(queue.isFinishing)
        }

        inQueue { queue, _ -> addBill(queue, "Table 5") }
        assertEquals("Table 5", cashier.title)
        // The queue is also stored in queueRecord, where the name is followed by a |.
        assertTrue(AppSetting(app).queueRecord.contains("Table 5|"))
        tap(cashier, R.id.v_numpad_8, R.id.v_numpad_add_cart)

        // The current bill is listed with a suffix. Tapping the first row makes that bill current,
        // and its cart is empty because the 8 went to Table 5.
        inQueue { _, rows ->
            assertEquals(listOf(first, "Table 5 (" + app.getString(R.string.current_customer) + ")"), rows.map { text(it, R.id.v_name) })
            rows[0].performClick()
        }
        assertEquals(first, cashier.title)
        assertEquals(String.format(app.getString(R.string.product_d_items), 0), cashier.v_item_count.text)

        // A bill added with no typed name, so it is named by the app.
        inQueue { queue, _ -> addBill(queue, null) }
        // Row 1 is Table 5: it is renamed Bar and then deleted, leaving 2 of 3 rows; reset then
        // leaves one.
        inQueue { queue, rows ->
            rows[1].performLongClick()
            val edit = getLatestAlertDialog()
            edit.findViewById<View>(R.id.btn_color).performClick(); settle()
            // The colour button adds a fragment tagged ColorPicker.
            assertTrue(queue.fragmentManager.findFragmentByTag("ColorPicker").isAdded)
            edit.findViewById<TextView>(R.id.v_name).text = "Bar"
            ok(edit)
            assertEquals("Bar", text(rows(queue, R.id.recycler_view)[1], R.id.v_name))
            rows[1].findViewById<View>(R.id.btn_delete).performClick()
            assertEquals(2, rows(queue, R.id.recycler_view).size)
            shadowOf(queue).clickMenuItem(R.id.menu_reset)
            assertEquals(1, rows(queue, R.id.recycler_view).size)
        }
        // kept is the name of the single bill left after reset.
        val kept = bill.name
        assertEquals(listOf(kept), shop.shopBills.map { it.name })

        // names and colours are saved on finish and restored, with empty carts, on the next start
        bill.addByValue("Tea", 6.0, 10.0, 1.0)
        // Tea is added to kept, then Table 9 is added; saved records names and colours before the
        // cashier finishes.
        inQueue { queue, _ -> addBill(queue, "Table 9") }
        val saved = shop.shopBills.map { it.name to it.color }
        cashier.finish()
        // A second start restores the same names and colours, makes the first bill current and
        // leaves its cart empty even though Tea had been added.
        val again = start()
        assertEquals(listOf(kept, "Table 9"), saved.map { it.first })
        assertEquals(saved, shop.shopBills.map { it.name to it.color })
        assertEquals(kept to 0, again.title to bill.getItemCount())
    }

    @Test
    fun backPressAsksBeforeExiting() {
        val a = start()
        // The first back press only shows a confirm dialog; the activity finishes once the confirm
        // button is clicked.
        a.onBackPressed(); settle()
        assertFalse(a.isFinishing)
        getLatestDialog().findViewById<View>(R.id.confirm_button).performClick(); settle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun firstRunAsksPermissionsThenSeedsCategoriesAndProducts() {
        // Without granted permissions, a dialog appears first, and its positive button sends the
        // request.
        val a = start(grant = false)
        (getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        val wanted = shadowOf(a).lastRequestedPermission
        // The activity asks with request code 901; the all-zero result array reports each
        // permission as granted, since PERMISSION_GRANTED is 0.
        assertEquals(901, wanted.requestCode)
        shadowOf(app).grantPermissions(*wanted.requestedPermissions)
        a.onRequestPermissionsResult(901, wanted.requestedPermissions, IntArray(wanted.requestedPermissions.size))
        settle()
        (getLatestDialog() as SweetAlertDialog).findViewById<View>(R.id.confirm_button).performClick(); settle()
        val waiting = getLatestDialog() as DialogWaiting
        assertTrue(waiting.isShowing)
        // the sample images cannot be fetched here: the rows must still land and the dialog close
        val end = System.currentTimeMillis() + 120_000
        // Polls every 100 ms for up to 120 s, settling each time, until the waiting dialog closes;
        // the next assertion fails if it never does.
        while (waiting.isShowing && System.currentTimeMillis() < end) { Thread.sleep(100); settle() }
        assertFalse(waiting.isShowing)
        // Seeding gives 6 categories and 21 products, and every product is shown as a tile.
        assertEquals(6 to 21, CategoryService(app).findAll().size to ProductService(app).findAll().size)
        assertEquals(21, tiles(a).size)
    }
}
