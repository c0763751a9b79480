/*
 * Holds top-level helpers shared by the test classes: seeding bills, resetting the database
 * helper, driving the main looper, and reading rows and texts. It also holds the report tests
 * themselves. saveSale builds a one-line Cart and stores it as a Bill through BillService. Report
 * activities then read those bills back for a picked day or month. Rows are read with shownRows,
 * and CSV exports are completed with answerDocument, which delivers a file Uri to the pending
 * document request.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.libs.DateTimeUtils
import com.dradalio.mojoposlite.components.Cart
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.services.BillDetailService
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.DatabaseOpenHelper
import com.dradalio.mojoposlite.database.services.ProductService
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.whiteelephant.monthpicker.MonthPickerDialog
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar
import java.util.Date

/** Saves a bill as CheckoutActivity.savePay does: profit is the cart's profit less the discount. */
fun saveSale(at: Date, price: Double, cost: Double, qty: Double, method: String = "cash", ref: String = "",
         desc: String = "", discount: Double = 0.0, product: Product? = null): Bill {
    // With no product, the line is named "Tea".
    val name = product?.name ?: "Tea"
    // The line's amounts are cost×qty, price×qty and (price−cost)×qty. For example, price 10, cost
    // 6 and qty 2 give 12, 20 and 8.
    val cart = Cart(arrayListOf(CartItem(name, cost, price, qty, cost * qty, price * qty, (price - cost) * qty, "", product)))
    // The amount after discount and the profit both subtract the discount. A 20 sale with profit 8
    // and discount 5 is stored as 15 and 3, the figures the bill detail test expects.
    val bill = Bill(0, at, cart.total, cart.total, discount, 0.0, cart.total - discount, cart.profitTotal - discount,
            method, ref, desc, null, cart, "", "")
    // Copies the generated id onto the returned bill, so tests can match rows, intents and detail
    // lookups against it.
    bill.id = BillService(ApplicationProvider.getApplicationContext()).save(bill)!!
    return bill
}

/** The app keeps one DatabaseOpenHelper for the process; a new test's app must not get the last test's. */
fun freshDatabase() =
    DatabaseOpenHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

/**
 * Runs every task already due on the main looper without moving its clock.
 */
fun settle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper's due tasks until the condition holds, while other threads do their work. */
fun idleUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
    // The deadline is real wall-clock time, not the looper's clock.
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        settle()
        if (condition()) return
        // check throws IllegalStateException with "timed out" once the deadline has passed and the
        // condition is still false.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

fun decodeQrCode(bitmap: Bitmap): String {
    val pixels = IntArray(bitmap.width * bitmap.height)
    // Copies the pixels row by row, with a stride equal to the width, as RGBLuminanceSource
    // expects.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // QRCodeReader throws if no QR code is found, so the caller gets an exception rather than an
    // empty string.
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
}

fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.shownRows(): List<View> {
    settle()
    val list = findViewById<RecyclerView>(R.id.recycler_view)
    // Measures with zero specs, then lays out a 1000×5000 box, so the RecyclerView creates child
    // views. Only rows that fit in that box are returned, not every adapter item.
    list.measure(0, 0)
    list.layout(0, 0, 1000, 5000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun View.textOf(id: Int) = findViewById<TextView>(id).text.toString()

/** Answers the activity's document request (SAF) with a file, and returns that file. */
fun Activity.answerDocument(requestCode: Int, name: String): File {
    val request = shadowOf(this).nextStartedActivityForResult
    assertEquals(requestCode, request.requestCode)
    val file = File(cacheDir, name)
    // a file to read is handed as it is; a new document gets a provider's Uri that writes to the file
    val uri = if (file.exists()) Uri.fromFile(file) else Uri.parse("content://documents/document/$name")
            .also { shadowOf(contentResolver).registerOutputStream(it, file.outputStream()) }
    // The result is matched by the request's own intent, as receiveResult requires.
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    // Lets the activity finish writing or reading on the main thread before the caller opens the
    // file.
    settle()
    return file
}

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() = freshDatabase()

    /**
     * Goes back the given number of days from the base date DateTimeUtils.getAbsoluteToDayDate
     * returns, then adds the hours. daysAgo(1, 10) is ten hours after that base, one day earlier.
     */
    private fun daysAgo(days: Int, hour: Int): Date = Calendar.getInstance().apply {
        time = DateTimeUtils.getAbsoluteToDayDate()
        add(Calendar.DAY_OF_MONTH, -days)
        add(Calendar.HOUR_OF_DAY, hour)
    }.time

    @Test
    fun dailyReportShowsThePickedDayWithTotalsAndOpensABill() {
        saveSale(Date(), 10.0, 6.0, 2.0)
        // 3 × (15 − 20) gives a profit of −15, shown below as a 15.00 loss. The bill also carries
        // prompt_pay, a reference and a description.
        val old = saveSale(daysAgo(1, 10), 15.0, 20.0, 3.0, "prompt_pay", "PP-1", "Table 3")
        saveSale(daysAgo(1, 11), 5.0, 1.0, 1.0)
        // Two days back, so it appears in neither the today nor the yesterday view.
        saveSale(daysAgo(2, 10), 99.0, 1.0, 1.0)
        val activity = Robolectric.buildActivity(BillReportActivity::class.java).setup().get()
        // Only today's 10 × 2 sale is listed, for an income of 20.00.
        assertEquals(1, activity.shownRows().size)
        assertTrue(activity.textOf(R.id.v_income_currency).startsWith("20.00"))

        activity.findViewById<Button>(R.id.btn_date_picker).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val day = Calendar.getInstance().apply { time = old.created_at }
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        // The picked date is applied only when the positive button is pressed.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        // Yesterday's bills give income 45 + 5 = 50, and profit −15 + 4 = −11.
        assertTrue(activity.textOf(R.id.v_income_currency).startsWith("50.00"))
        assertTrue(activity.textOf(R.id.v_profit).startsWith("-11.00"))
        val rows = activity.shownRows()
        assertEquals(2, rows.size)
        // The 10:00 bill is expected in the second row, after the 11:00 one.
        val row = rows[1]
        assertEquals(app.getString(R.string.prompt_pay), row.textOf(R.id.v_payment_method))
        assertEquals("PP-1", row.textOf(R.id.v_payment_ref))
        assertEquals("Table 3", row.textOf(R.id.v_desc))
        assertTrue(row.textOf(R.id.v_money_income).startsWith("45.00"))
        assertTrue(row.textOf(R.id.v_item_profit).startsWith(app.getString(R.string.loss) + " : 15.00"))

        // Tapping a row opens the bill detail with request code 23 and the bill passed as a
        // parcelable.
        row.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(23, started.requestCode)
        assertEquals(BillDetailReportActivity::class.java.name, started.intent.component!!.className)
        assertEquals(old.id, started.intent.getParcelableExtra<Bill>("bill")!!.id)
    }

    @Test
    fun dailyCsvHoldsTheShownDayOnlyAndAMissingFileShowsAnError() {
        val tea = Product(0, "Tea, \"iced\"", "", 10.0, 6.0, "", -1, "", null, 0, null, 1)
        tea.id = ProductService(app).save(tea)!!
        saveSale(Date(), 10.0, 6.0, 2.0, product = tea)
        saveSale(daysAgo(1, 10), 15.0, 5.0, 3.0)
        val activity = Robolectric.buildActivity(BillReportActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btn_csv).performClick()
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        // The suggested file name carries today's date string.
        assertEquals("day-${DateTimeUtils.getAbsoluteTodayDateString()}.csv", request.getStringExtra(Intent.EXTRA_TITLE))

        val lines = activity.answerDocument(203, "day.csv").readLines()
        assertEquals("ส่งออกข้อมูลเสร็จสิ้น", ShadowToast.getTextOfLatestToast())
        // Only today's bill is written. The expected six lines include the item line at index 3
        // and the totals line last.
        assertEquals(6, lines.size)
        // The bill line ends with method, total, discount, amount after discount and profit: 20.0,
        // 0.0, 20.0 and 8.0.
        assertTrue(lines[1].endsWith(",cash,20.0,0.0,20.0,8.0"))
        assertEquals(",,\"Tea, \"\"iced\"\"\",2,10.0,20.0", lines[3])
        assertEquals(",,,รวม,20.0,8.0", lines[5])

        // A result whose intent has no data Uri must show the error toast instead of writing.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
        assertEquals("เกิดข้อผิดพลาด", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteAllBillsRunsOnlyOnConfirm() {
        saveSale(Date(), 10.0, 6.0, 2.0)
        saveSale(daysAgo(1, 10), 15.0, 5.0, 3.0)
        val activity = Robolectric.buildActivity(BillReportActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_delete_sweep)
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(0).performClick()
        assertEquals(2, BillService(app).findAll().size)

        shadowOf(activity).clickMenuItem(R.id.action_delete_sweep)
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        // Confirming removes every bill and every detail line, and the list empties.
        assertEquals(0, BillService(app).findAll().size)
        assertEquals(0, BillDetailService(app).findAll().size)
        assertEquals(0, activity.shownRows().size)
    }

    @Test
    fun billDetailShowsTheLinesAndDeletesTheBillOnConfirm() {
        // 10 × 2 less a discount of 5 gives income 15 and profit 8 − 5 = 3. The detail text is
        // expected to show both 20.00 and 5.00.
        val sold = saveSale(Date(), 10.0, 6.0, 2.0, discount = 5.0)
        val kept = saveSale(Date(), 3.0, 1.0, 1.0, method = "lugent_pay")
        // Reloads the bill through BillService, so the activity gets the stored bill rather than
        // the one saveSale built.
        val bill = BillService(app).findAll().first { it.id == sold.id }
        val activity = Robolectric.buildActivity(BillDetailReportActivity::class.java,
                Intent(app, BillDetailReportActivity::class.java).putExtra("bill", bill)).setup().get()
        assertTrue(activity.textOf(R.id.v_income_currency).startsWith("15.00"))
        assertTrue(activity.textOf(R.id.v_profit).startsWith(app.getString(R.string.profit) + " : 3.00"))
        assertTrue(activity.textOf(R.id.v_details).matches(Regex(".*20\\.00.*5\\.00.*")))
        assertEquals(app.getString(R.string.cash), activity.textOf(R.id.v_payment_method))
        // A second detail screen, opened for the lugent_pay bill, checks that the method label
        // follows the bill.
        assertEquals(app.getString(R.string.lugent_pay), Robolectric.buildActivity(BillDetailReportActivity::class.java,
                Intent(app, BillDetailReportActivity::class.java).putExtra("bill", BillService(app).findAll().first { it.id == kept.id }))
                .setup().get().textOf(R.id.v_payment_method))
        val line = activity.shownRows().single()
        assertTrue(line.textOf(R.id.v_text_price_qty).matches(Regex("10\\.00.* x2")))
        assertTrue(line.textOf(R.id.v_text_amount).startsWith("20.00"))
        // The line's profit is before the bill discount: (10 − 6) × 2 = 8.
        assertTrue(line.textOf(R.id.v_item_profit).startsWith(app.getString(R.string.profit) + " : 8.00"))

        // no printer chosen: the reprint job waits for a connection; nothing is shown and the screen stays
        shadowOf(activity).clickMenuItem(R.id.action_print_bill)
        // A real sleep gives the print job's thread time to run before the looper is drained.
        Thread.sleep(500)
        settle()
        assertNull(ShadowToast.getLatestToast())

        shadowOf(activity).clickMenuItem(R.id.action_delete_sweep)
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        // Only the shown bill and its detail lines are removed; the other bill stays.
        assertEquals(listOf(kept.id), BillService(app).findAll().map { it.id })
        assertEquals(0, BillDetailService(app).findByBillAll(sold.id).size)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun monthReportListsThePickedMonthAndExportsIt() {
        saveSale(Date(), 10.0, 6.0, 2.0, method = "lugent_pay")
        // The last evening of March and the first half hour of April bracket a month boundary.
        // Only the first must count in March.
        val march = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 31, 23, 0, 0) }.time
        saveSale(march, 15.0, 5.0, 3.0)
        saveSale(Calendar.getInstance().apply { set(2024, Calendar.APRIL, 1, 0, 30, 0) }.time, 7.0, 5.0, 1.0)
        val activity = Robolectric.buildActivity(MonthReportActivity::class.java).setup().get()
        // The current month shows only today's lugent_pay sale.
        assertEquals(app.getString(R.string.lugent_pay), activity.shownRows().single().textOf(R.id.v_payment_method))
        assertTrue(activity.textOf(R.id.v_income_currency).startsWith("20.00"))

        pickMonth(activity, 2024, Calendar.MARCH)
        // After picking, the button shows the chosen month as DateTimeUtils.toYearMonth formats
        // it.
        assertEquals(DateTimeUtils.toYearMonth(march), activity.textOf(R.id.btn_date_picker))
        assertEquals(1, activity.shownRows().size)
        assertTrue(activity.textOf(R.id.v_income_currency).startsWith("45.00"))
        // The March sale gives income 3 × 15 = 45 and profit 3 × (15 − 5) = 30.
        assertTrue(activity.textOf(R.id.v_profit).startsWith("30.00"))

        activity.findViewById<Button>(R.id.btn_csv).performClick()
        // The month file's suggested name uses the month's first day.
        assertEquals("month-2024-03-01.csv",
                shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        val lines = activity.answerDocument(203, "month.csv").readLines()
        assertTrue(lines[1].endsWith(",cash,45.0,0.0,45.0,30.0"))
        assertEquals(",,,รวม,45.0,30.0", lines.last())
    }

    @Test
    fun monthReportRowOfABillWithoutDiscountShowsNoDiscountLineOnARecycledRow() {
        saveSale(Date(), 10.0, 6.0, 2.0, discount = 5.0)
        saveSale(Calendar.getInstance().apply { set(2024, Calendar.MARCH, 15, 12, 0, 0) }.time, 15.0, 5.0, 3.0)
        val activity = Robolectric.buildActivity(MonthReportActivity::class.java).setup().get()
        // The first list shows a bill with a discount, so its row fills the discount details.
        assertTrue(activity.shownRows().single().textOf(R.id.v_details).matches(Regex(".*20\\.00.*5\\.00.*")))
        pickMonth(activity, 2024, Calendar.MARCH)
        // After switching months, the same row view is rebound for a bill without a discount. Its
        // details must be cleared to "", not left from before.
        assertEquals("", activity.shownRows().single().textOf(R.id.v_details))
    }

    private fun pickMonth(activity: Activity, year: Int, month: Int) {
        activity.findViewById<Button>(R.id.btn_date_picker).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MonthPickerDialog
        // The dialog's custom view holds a group of pickers; the test reads child 1 as the year
        // and child 0 as the month.
        val pickers = dialog.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup
        // The year is set before the month.
        pick(pickers.getChildAt(1) as NumberPicker, year)
        pick(pickers.getChildAt(0) as NumberPicker, month)
    }

    /** Turns a picker as the user's swipe does: the value changes and the picker's listener hears it. */
    private fun pick(picker: NumberPicker, value: Int) {
        // setValueInternal is private to NumberPicker, so it is made accessible before the call.
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
                .apply { isAccessible = true }.invoke(picker, value, true)
        // Runs the looper so the listener's update reaches the screen before the caller reads it.
        settle()
    }
}
