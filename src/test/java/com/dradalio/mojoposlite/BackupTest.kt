/*
 * Drives the data screens end to end under Robolectric, on a fresh database for each test. It
 * covers CSV import and export in DataManageActivity, the reset behind its confirm dialog, and zip
 * backup and restore in BackupActivity. Products come from one helper with fixed cost, price and
 * stock. Images are small text files under filesDir, so their presence and content show what reset
 * and restore did. Tests that override the AsyncTask executor run background work inline. The last
 * test follows the whole path from the cashier's drawer back to the bill report.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.widget.Button
import androidx.core.view.GravityCompat
import androidx.test.core.app.ApplicationProvider
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.libs.DateTimeUtils
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.utils.ZipManager
import kotlinx.android.synthetic.main.activity_cashier.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * The services use the application context, so they read and write the same database the
     * activities use.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val categories = CategoryService(app)
    private val products = ProductService(app)

    /**
     * Runs before every test, so counts and category order start from an empty database.
     */
    @Before
    fun setUp() = freshDatabase()

    /**
     * Every product costs 6.0, sells at 10.0 and has a stock of 4. The id returned by save is
     * copied back, so callers can delete the product or link sales to it.
     */
    private fun product(name: String, barcode: String, categoryId: Long, image: String = ""): Product {
        val product = Product(0, name, "desc $name", 10.0, 6.0, image, 4, barcode, categoryId, 0, null, 1)
        product.id = products.save(product)!!
        return product
    }

    /**
     * Writes "jpeg <path>" so a restored file's text shows which entry it came from; the parent
     * folders are made first.
     */
    private fun image(path: String) = File(app.filesDir, path).apply { parentFile!!.mkdirs(); writeText("jpeg $path") }

    /**
     * Opens DataManageActivity and clicks one of its rows; the tests use row 0 to import, row 1 to
     * export and row 2 to reset.
     */
    private fun dataManage(row: Int): DataManageActivity {
        val activity = Robolectric.buildActivity(DataManageActivity::class.java).setup().get()
        activity.shownRows()[row].performClick()
        return activity
    }

    @Test
    fun importCreatesMissingCategoriesSkipsExistingProductsAndRevivesDeletedOnes() {
        categories.save(Category(0, "General", "", "", 0))
        val drinks = categories.save(Category(0, "Drinks", "", "", 0))!!
        // Cake gets a sale and is then deleted, so the import meets a deleted product whose
        // barcode, 222, is in the file.
        product("Tea", "111", drinks)
        val cake = product("Cake", "222", drinks)
        saveSale(Date(), 10.0, 6.0, 1.0, product = cake)
        products.delete(cake.id)

        val activity = dataManage(0)
        // The import row asks for a document with ACTION_OPEN_DOCUMENT before reading anything.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        File(activity.cacheDir, "in.csv").writeText("""
            name,barcode,description,cost,price,stock_count,category
            Tea,999,again,1.0,2.0,3,Drinks
            Cake,222,back,4.0,8.0,5,Snacks
            Coffee,,hot,10.0,25.0,7,Drinks
            Bun,,soft,3.0,6.0,9,Snacks
            Milk,333,cold,2.0,5.0,1,Snacks
            """.trimIndent())
        activity.answerDocument(205, "in.csv")

        assertEquals("นำเข้าเสร็จสิ้น", ShadowToast.getTextOfLatestToast())
        // Snacks is made once for three rows and is added after the existing categories.
        assertEquals(listOf("General", "Drinks", "Snacks"), categories.findAll().map { it.name })
        val snacks = categories.findByName("Snacks")!!.id
        val all = products.findAll().associateBy { it.name }
        assertEquals(setOf("Tea", "Cake", "Coffee", "Bun", "Milk"), all.keys)
        // The existing Tea keeps its price of 10.0, not the file's 2.0. The deleted Cake comes
        // back with the file's price of 8.0 but stays in Drinks, not Snacks.
        assertEquals(10.0, all.getValue("Tea").price, 0.0)
        assertEquals(8.0, all.getValue("Cake").price, 0.0)
        assertEquals(drinks, all.getValue("Cake").category_id)
        // Rows with an empty barcode, Coffee and Bun, are still imported.
        assertEquals(drinks, all.getValue("Coffee").category_id)
        assertEquals(snacks, all.getValue("Bun").category_id)
        assertEquals(snacks, all.getValue("Milk").category_id)

        // This file has no header and a cost of "x". The toast differs from the one for a good
        // import, and nothing with barcode 444 is saved.
        File(activity.cacheDir, "bad.csv").writeText("Jam,444,sweet,x,2.0,1,Drinks")
        activity.shownRows()[0].performClick()
        activity.answerDocument(205, "bad.csv")
        assertEquals("เกิดข้อผิดพลาดบางประการ", ShadowToast.getTextOfLatestToast())
        assertNull(products.findByBarcode("444"))
    }

    @Test
    fun exportWritesEveryProductWithItsCategoryNameAndImportReadsItBack() {
        val drinks = categories.save(Category(0, "Drinks", "", "", 0))!!
        product("Tea", "111", drinks)
        // Category id 99 does not exist, so this product's category column is exported empty.
        product("Bun", "", 99)
        product("Tea, \"big\"", "112", drinks)
        val activity = dataManage(1)
        // The suggested file name carries today's date.
        assertEquals("export-${DateTimeUtils.getAbsoluteTodayDateString()}.csv",
                shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        // A field holding a comma or a quote is wrapped in quotes and its inner quotes are
        // doubled, as CSV in RFC 4180 does; this applies to both the name and the description.
        assertEquals(listOf("name,barcode,description,cost,price,stock_count,category",
                "Tea,111,desc Tea,6.0,10.0,4,Drinks", "Bun,,desc Bun,6.0,10.0,4,",
                "\"Tea, \"\"big\"\"\",112,\"desc Tea, \"\"big\"\"\",6.0,10.0,4,Drinks"),
                activity.answerDocument(203, "out.csv").readLines())

        // the exported file brings the products back as they were
        products.deleteAll()
        activity.shownRows()[0].performClick()
        activity.answerDocument(205, "out.csv")
        assertEquals("นำเข้าเสร็จสิ้น", ShadowToast.getTextOfLatestToast())
        val big = products.findByBarcode("112")!!
        assertEquals(listOf("Tea, \"big\"", "desc Tea, \"big\"", 10.0, drinks), listOf(big.name, big.description, big.price, big.category_id))
        // Exactly the three exported products come back, with the quoted name and description
        // intact and the same category id.
        assertEquals(3, products.findAll().size)
    }

    @Test
    fun resetDeletesAllDataAndImagesOnlyOnConfirm() {
        val drinks = categories.save(Category(0, "Drinks", "", "c-1.jpg", 0))!!
        product("Tea", "111", drinks, "p-1.jpg")
        saveSale(Date(), 10.0, 6.0, 1.0)
        val images = listOf(image("category/c-1.jpg"), image("product/p-1.jpg"))
        // A click on button 0 of the dialog does not reset, so the product is still there.
        dataManage(2)
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(0).performClick()
        assertEquals(1, products.findAll().size)

        dataManage(2)
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        // Confirming empties bills, products and categories together, so the sum of the three
        // counts is 0.
        assertEquals(0, BillService(app).findAll().size + products.findAll().size + categories.findAll().size)
        // Reset also deletes the image files of categories and products.
        assertTrue(images.none { it.exists() })
    }

    @Test
    fun restoreMakesTheArchivesFoldersAndShowsAnErrorWhenItRestoresNothing() {
        // AsyncTask work runs at once on the calling thread, so the toast is already set when the
        // helper reads it.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        categories.save(Category(0, "Drinks", "", "c-1.jpg", 0))
        // A copy of the database taken while it held only Drinks; Junk is added afterwards, so a
        // restore that works shows up as Junk gone.
        val db = app.getDatabasePath("AppDatabase.db").readBytes()
        categories.save(Category(0, "Junk", "", "", 0))
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        // Zips the given entries and cuts the last bytes off when asked. It writes the result to
        // the backup file path, clicks unzip and returns the latest toast.
        fun restore(vararg entries: Pair<String, ByteArray>, cut: Int = 0): String? {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it.first)); zip.write(it.second) } }
            File(Environment.getExternalStorageDirectory(), "MojoPosLite/backup/backup_file.zip")
                    .apply { parentFile!!.mkdirs() }.writeBytes(out.toByteArray().let { it.copyOf(it.size - cut) })
            backup.findViewById<Button>(R.id.btn_unzip).performClick()
            settle()
            return ShadowToast.getTextOfLatestToast()
        }

        // an archive without the database, and one cut short after it, restore nothing
        assertEquals("เกิดข้อผิดพลาด", restore("category/c-1.jpg" to "jpeg".toByteArray()))
        // The 4000 random bytes make the archive long enough that cutting 1000 bytes breaks it
        // after the database entry.
        assertEquals("เกิดข้อผิดพลาด", restore("AppDatabase.db" to db, "product/p-1.jpg" to Random(1).nextBytes(4000), cut = 1000))
        // Neither failed restore touched the database: Junk is still there.
        assertEquals(listOf("Drinks", "Junk"), categories.findAll().map { it.name })

        // folders stored as their own entries, as other zip tools write them
        assertEquals("Restore Complete ", restore("category/" to ByteArray(0), "category/c-1.jpg" to "jpeg 2".toByteArray(), "AppDatabase.db" to db))
        assertEquals("jpeg 2", File(app.filesDir, "category/c-1.jpg").readText())
        assertEquals(listOf("Drinks"), categories.findAll().map { it.name })
    }

    @Test
    fun backupWithoutImageFoldersHoldsTheDatabaseAndAFailedZipIsNotReportedDone() {
        // Runs the zip work inline, so the toast and the archive exist right after the click.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        categories.save(Category(0, "Drinks", "", "", 0))
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        backup.findViewById<Button>(R.id.btn_zip).performClick()
        settle()
        assertEquals("Backup Complete", ShadowToast.getTextOfLatestToast())
        val zip = File(Environment.getExternalStorageDirectory(), "MojoPosLite/backup/backup_file.zip")
        // With no image folders the archive holds only the database, stored under a name starting
        // with a slash.
        assertEquals(listOf("/AppDatabase.db"), ZipFile(zip).use { z -> z.entries().toList().map { it.name } })

        var done = false
        val zipper = ZipManager(app)
        // The file given here was never written. The test then checks that onComplete is not
        // called when the zip fails.
        zipper.addFilesToZip(File(app.filesDir, "product/p-1.jpg").path, "product")
        zipper.doZip("MojoPosLite/backup/other.zip", object : ZipManager.OnProgress {
            override fun onComplete() { done = true }
            override fun onProgress(progressData: String) {}
        })
        settle()
        assertFalse(done)
    }

    @Test
    fun backupFromTheDrawerThenRestoreAfterAResetBringsTheShopBack() {
        val drinks = categories.save(Category(0, "Drinks", "", "c-1.jpg", 0))!!
        val tea = product("Tea", "111", drinks, "p-1.jpg")
        // The income of this sale is what the bill report later shows as 20.00.
        saveSale(Date(), 10.0, 6.0, 2.0, product = tea)
        image("category/c-1.jpg")
        image("product/p-1.jpg")

        // Grants every permission AppSetting asks for and gives media a duration of 300, so the
        // cashier screen can be set up in the test.
        shadowOf(app).grantPermissions(*AppSetting(app).permissionsWantedMap.keys.toTypedArray())
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val cashier = Robolectric.buildActivity(CashierActivity::class.java).setup().get()
        cashier.drawer_layout.openDrawer(GravityCompat.START, false)
        cashier.nav_view.menu.performIdentifierAction(R.id.nav_backup, 0)
        cashier.drawer_layout.closeDrawer(GravityCompat.START, false)
        settle()
        // BackupActivity is built from the intent the drawer item started, as the app itself would
        // open it.
        val opened = shadowOf(cashier).nextStartedActivityForResult.intent
        val backup = Robolectric.buildActivity(BackupActivity::class.java, opened).setup().get()

        backup.findViewById<Button>(R.id.btn_zip).performClick()
        // Waits until progress reads "100 %", then checks that the last backup time starts with
        // today's date.
        idleUntil { backup.textOf(R.id.v_progress) == "100 %" }
        assertTrue(backup.textOf(R.id.v_last_backup_at).startsWith(DateTimeUtils.getAbsoluteTodayDateString()))
        val zip = File(Environment.getExternalStorageDirectory(), "MojoPosLite/backup/backup_file.zip")
        // Images are stored under their folder names and the database under /AppDatabase.db.
        assertEquals(setOf("/AppDatabase.db", "category/c-1.jpg", "product/p-1.jpg"),
                ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })
        // The export from this screen has Tea's line with a stock of 2, where the helper saved 4.
        assertTrue(backup.answerDocument(203, "backup.csv").readLines().contains("Tea,111,desc Tea,6.0,10.0,2,Drinks"))

        dataManage(2)
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        // Junk is added after the reset; the restore below must drop it.
        categories.save(Category(0, "Junk", "", "", 0))

        // Restoring over the reset database brings back Drinks and Tea and rewrites both images
        // with their backed-up text.
        backup.findViewById<Button>(R.id.btn_unzip).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Restore Complete " }
        assertEquals(listOf("Drinks"), categories.findAll().map { it.name })
        assertEquals(listOf("Tea"), products.findAll().map { it.name })
        assertEquals("jpeg product/p-1.jpg", File(app.filesDir, "product/p-1.jpg").readText())
        assertEquals("jpeg category/c-1.jpg", File(app.filesDir, "category/c-1.jpg").readText())
        val report = Robolectric.buildActivity(BillReportActivity::class.java).setup().get()
        // The bill report has exactly one row, and its income starts with 20.00.
        assertTrue(report.shownRows().single().textOf(R.id.v_money_income).startsWith("20.00"))
    }
}
