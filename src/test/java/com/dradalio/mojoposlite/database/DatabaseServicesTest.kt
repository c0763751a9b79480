/*
 * Checks the database services under Robolectric against a real SQLite file. It covers saving a
 * bill with its detail lines and the stock it takes, which rows the finders leave out, how columns
 * the services never wrote read back, and a database upgraded from version 1. freshDatabase runs
 * before each test, products come from the product helper and bills from sell. Reads go back
 * through ProductService, BillService, BillDetailService and CategoryService, while raw SQL
 * through app.database writes rows the services would not.
 */
package com.dradalio.mojoposlite.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.dradalio.mojoposlite.components.Cart
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.database.services.BillDetailService
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.database.services.database
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.dradalio.mojoposlite.freshDatabase
import org.junit.Test
import org.jetbrains.anko.db.createTable
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DatabaseServicesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own services built on the
     * Robolectric application context.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val products = ProductService(app)
    private val bills = BillService(app)

    @Before
    fun setUp() = freshDatabase()

    /**
     * Saves a product, then reads it back by the id save returns, so tests hold the stored row
     * with its real id. The barcode is set to the name, which is what findByNameBarcodeWithNull is
     * queried with below. The 20.0 and 12.5 are what the line amounts and profits are built from.
     */
    private fun product(name: String, stock: Long, isShow: Long = 1) = products.find(products.save(
            Product(0, name, "", 20.0, 12.5, "", stock, name, null, 0, null, isShow))!!)

    /**
     * Saves one bill with fixed totals and one cart line per pair. A null product becomes a line
     * named keyed with no product, and the !! fails the test if save gives no id.
     */
    private fun sell(vararg lines: Pair<Product?, Double>) = bills.save(Bill(0, Date(1_700_000_000_000), 80.0, 100.0, 0.0,
            20.0, 80.0, 30.0, "cash", "", "note", null, Cart(ArrayList(lines.map { (p, qty) ->
        CartItem(p?.name ?: "keyed", 12.5, 20.0, qty, 0.0, 0.0, 0.0, "", p) })), "B-1", "shop"))!!

    @Test
    fun aBillIsSavedWithItsLinesAndCutsTheStockItSold() {
        val cola = product("Cola", stock = 2)
        val water = product("Water", stock = -1)
        // Cola has 2 in stock but sells 3, water has the untracked stock -1, and the third line
        // has no product.
        val billId = sell(cola to 3.0, water to 1.0, null to 1.0)

        val bill = bills.findAll().single()
        // The bill reads back what it was saved with: money_profit stays the given 30.0, not the
        // 37.5 its lines add up to.
        assertEquals(listOf(billId, Date(1_700_000_000_000), "cash", "note", "B-1", "shop", 30.0),
                listOf(bill.id, bill.created_at, bill.payment_method, bill.desc, bill.bill_no, bill.location, bill.money_profit))
        val lines = BillDetailService(app).findByBillAll(billId)
        assertEquals(listOf(cola.id, water.id, null), lines.map { it.product_id })
        // Each amount is 20.0 times the quantity: 20.0 × 3 = 60.0 for cola and 20.0 × 1 for the
        // other two.
        assertEquals(listOf(60.0, 20.0, 20.0), lines.map { it.amount })
        // Each profit is (20.0 − 12.5) times the quantity: 7.5 × 3 = 22.5 for cola, then 7.5
        // twice.
        assertEquals(listOf(22.5, 7.5, 7.5), lines.map { it.profit })
        // stock never drops below 0; an untracked stock (-1) stays as it is
        assertEquals(listOf(0L, -1L), listOf(products.find(cola.id).stock_count, products.find(water.id).stock_count))
    }

    @Test
    fun hiddenAndDeletedRowsAreLeftOutAndNullColumnsReadAsDefaults() {
        val sold = product("Sold", 5)
        val hidden = product("Hidden", 5, isShow = 0)
        val unsold = product("Unsold", 5)
        // The product saved with isShow 0 is dropped, and the other two come back in the order
        // they were saved.
        assertEquals(listOf(sold.id, unsold.id), products.findAllForShow().map { it.id })

        // a product on a bill is only marked deleted, one on no bill is removed
        val billId = sell(sold to 1.0)
        products.delete(sold.id)
        products.delete(unsold.id)
        // findAll drops both deleted products but still lists the hidden one, so it filters
        // deleted rows and not is_show.
        assertEquals(listOf(hidden.id), products.findAll().map { it.id })
        assertTrue(products.findByNameBarcodeWithNull("Sold", "Sold")!!.deleted_at != null)
        assertNull(products.findByNameBarcodeWithNull("Unsold", "Unsold"))
        // the name matches the deleted product and the barcode the live one: the live one counts
        assertEquals(hidden.id, products.findByNameBarcodeWithNull("Sold", "Hidden")!!.id)

        // Counts the bill once in findAll and once in the 2023 to 2024 range, which the fixed
        // timestamp of sell falls in. A soft-deleted bill must leave both.
        fun shown() = bills.findAll().size + bills.findAllWithDateRang("2023", "2024").size
        assertEquals(2, shown())
        bills.softDelete(billId)
        assertEquals(0, shown())

        // Each insert names only a few columns and leaves the rest to the schema, so the reads
        // below check what those columns come back as.
        app.database.use {
            execSQL("INSERT INTO categories (name, description, image_filename) VALUES ('Old', '', '')")
            execSQL("INSERT INTO products (name, description, price, image_filename, barcode) VALUES ('Old', '', 5.0, '', '')")
            execSQL("INSERT INTO bills (created_at) VALUES ('2024-01-02T03:04:05.000+0000')")
        }
        assertEquals(0L, CategoryService(app).findByName("Old")!!.weight)
        // The raw product was inserted last, so it is the last row findAll returns.
        val old = products.findAll().last()
        assertEquals(listOf(0.0, 0L, 0L, null), listOf(old.cost, old.stock_count, old.is_show, old.deleted_at))
        // single holds only because the bill from sell was soft-deleted above, which leaves just
        // the raw one.
        val bill = bills.findAll().single()
        assertEquals(listOf("", "", "", null), listOf(bill.payment_method, bill.bill_no, bill.location, bill.cancel_at))
    }

    @Test
    fun aVersionOneDatabaseIsUpgradedThroughEveryStep() {
        // version 1: no deleted_at or is_show, bills without bill_no and location, an older bill_details
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("AppDatabase.db").apply { parentFile!!.mkdirs() }, null).use {
            // Each table is built from its current field list minus its last fields.
            it.createTable("categories", true, *Table.TABLE_FIELDS_CATEGORY.dropLast(1).toTypedArray())
            it.createTable("products", true, *Table.TABLE_FIELDS_PRODUCT.dropLast(2).toTypedArray())
            it.createTable("bills", true, *Table.TABLE_FIELDS_BILL.dropLast(2).toTypedArray())
            it.createTable("bill_details", true, *Table.TABLE_FIELDS_BILL_DETAIL.dropLast(1).toTypedArray())
            it.version = 1
        }
        // Saving a bill after the upgrade needs every added column. The reads then check that
        // bill_no, location and the detail line's name came through.
        val billId = sell(product("Cola", stock = 5) to 2.0)
        assertEquals(listOf("B-1", "shop"), bills.findAll().map { it.bill_no } + bills.findAll().map { it.location })
        assertEquals(listOf("Cola"), BillDetailService(app).findByBillAll(billId).map { it.name })
    }
}
