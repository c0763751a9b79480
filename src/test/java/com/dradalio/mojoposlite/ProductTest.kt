/*
 * Drives the product and category screens under Robolectric against the app's real database, with
 * each test seeding rows through CategoryService and ProductService before it launches an
 * activity. The helpers read rows from the RecyclerView, type into the search view, and pop each
 * activity the screen starts for result, checking its request code. That intent is then used
 * twice: it launches the form, and it is handed back through receiveResult so the list reloads.
 * Before each test, setUp clears the shared database helper. Because saves and image decoding
 * finish off the main thread, the tests poll with waitFor instead of checking once.
 */
package com.dradalio.mojoposlite

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.SparseArray
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.libs.CameraSource
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.ui.category.CategoryInputActivity
import com.dradalio.mojoposlite.ui.product.ProductInputActivity
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import kotlinx.android.synthetic.main.activity_product_input.*
import kotlinx.android.synthetic.main.activity_prompt_pay_setting_scan.*
import kotlinx.android.synthetic.main.item_product_grid_with_cost_stock.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProductTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val categories = CategoryService(app)
    private val products = ProductService(app)

    /**
     * Runs before every test, so no test sees products or categories saved by an earlier one.
     */
    @Before
    fun setUp() = freshDatabase()

    /**
     * idleFor moves the main looper's clock ahead by 50 ms and runs whatever falls due, including
     * delayed posts such as search debouncing.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    private fun waitFor(done: () -> Boolean) {
        // Makes up to 100 rounds of idling plus a real 50 ms sleep, about five seconds in all, so
        // worker threads can finish and post their results back to the looper.
        for (i in 0 until 100) { idle(); if (done()) return; Thread.sleep(50) }
        // If the condition never held, this final check fails the test with an assertion instead
        // of letting it carry on silently.
        assertTrue(done())
    }

    /**
     * Every product built here has price 20.0 and cost 12.5, as the CSV row "12.5,20.0" under
     * "cost,price" shows. A stock of -1 is the value the grid hides and the export writes as -1.
     * isShow 0 marks a hidden product.
     */
    private fun product(name: String, barcode: String, stock: Long = -1, categoryId: Long? = null, isShow: Long = 1) =
        Product(0, name, "desc $name", 20.0, 12.5, "", stock, barcode, categoryId, 0, null, isShow)

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and
     * options menu exist before the test touches them.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Idles first so pending adapter updates are bound. Then it maps every adapter position to its
     * view holder; the !! throws if any position has no bound view.
     */
    private fun tiles(list: Activity): List<View> {
        idle()
        val grid = list.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until grid.adapter!!.itemCount).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }
    }
    /**
     * The category test passes R.id.v_created_at, because that view holds the name in its rows.
     */
    private fun names(list: Activity, id: Int = R.id.v_name) = tiles(list).map { it.findViewById<TextView>(id).text.toString() }

    /**
     * Passing false sets the text without submitting, so this only filters if the screen reacts to
     * text changes.
     */
    private fun search(list: Activity, text: String) =
        (shadowOf(list).optionsMenu.findItem(R.id.action_search).actionView as SearchView).setQuery(text, false)

    private fun started(from: Activity, requestCode: Int): Intent {
        // Consumes the started intent, so each call pops the next one, and a test that expects two
        // launches must call this twice.
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        return started.intent
    }

    /**
     * Clicking the image opens a dialog of sources. Clicking one of them starts the picker
     * activity, which must carry the given request code.
     */
    private fun pickImage(form: Activity, sourceId: Int, requestCode: Int): Intent {
        form.findViewById<View>(R.id.v_image).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(sourceId).performClick()
        return started(form, requestCode)
    }

    @Test
    fun gridShowsBadgesAndFiltersBySearchAndCategory() {
        val drinks = categories.save(Category("Drinks"))!!
        products.save(product("Cola", "1", stock = 0, categoryId = drinks))
        // A stock of 1200 is expected to render with a grouping separator as "1,200". isShow 0
        // gives this tile the no-show background.
        products.save(product("Chips", "2", stock = 1200, categoryId = categories.save(Category("Snacks")), isShow = 0))
        products.save(product("Water", "3", categoryId = drinks))
        val list = start(ProductActivity::class.java)

        // Tiles come back in save order: Cola, Chips, Water.
        val (cola, chips, water) = tiles(list)
        assertEquals(listOf("Cola", "Chips", "Water"), names(list))
        assertEquals(app.getColor(R.color.product_bg_show), (cola.v_name.background as ColorDrawable).color)
        assertEquals(app.getColor(R.color.product_bg_no_show), (chips.v_name.background as ColorDrawable).color)
        // A stock of 0 is still shown as "0"; only Water's -1 hides the count (next assertion).
        assertEquals(listOf("0", "1,200"), listOf(cola.v_stock_count.text.toString(), chips.v_stock_count.text.toString()))
        assertEquals(View.GONE, water.v_stock_count.visibility)

        // Only "Cola" contains "Co", so Chips and Water drop out.
        search(list, "Co")
        assertEquals(listOf("Cola"), names(list))
        // Position 1 is expected to be Drinks, the first saved category. The result lists both
        // Drinks products even though "Co" is still typed.
        list.findViewById<Spinner>(R.id.spinner_category).setSelection(1)
        assertEquals(listOf("Cola", "Water"), names(list))
    }

    @Test
    fun fabAddsAProductWithAGalleryImageAndAScannedBarcodeItCanShare() {
        categories.save(Category("Drinks"))
        val snacks = categories.save(Category("Snacks"))!!
        val list = start(ProductActivity::class.java)
        list.findViewById<View>(R.id.btn_add).performClick()
        // The add button must start the form with request code 19, the same code the edit and
        // clone paths use later.
        val request = started(list, 19)
        val form = start(ProductInputActivity::class.java, request)

        // a camera that answers without a thumbnail leaves the image unset
        shadowOf(form).receiveResult(pickImage(form, R.id.img_camera, 202), Activity.RESULT_OK, Intent())
        // The empty result intent has no "data" bitmap, so no image is set.
        assertEquals(null, form.currentImage)
        val picked = File(app.cacheDir, "picked.png")
        // Writes a real 40×30 PNG, so the Uri handed back from the browse source decodes to an
        // actual bitmap.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(form).receiveResult(pickImage(form, R.id.img_browse, 201), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The picked image is loaded asynchronously, so the test polls until it appears.
        waitFor { form.currentImage != null }

        // scan: the camera starts on the preview surface and the detector hands what it sees to the screen's
        // processor; a code-128 is passed over, an EAN-13 is returned as "code"
        form.btn_barcode.performClick()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers a back-facing camera with the shadow, so the scan screen has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val scanRequest = started(form, 22)
        val scan = start(ProductBarcodeScanActivity::class.java, scanRequest)
        // Robolectric never creates the surface itself. Calling surfaceCreated on every registered
        // callback is what makes the screen start the camera preview.
        shadowOf(scan.v_camera_preview).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(scan.v_camera_preview.holder) }
        // Reads one of the scan screen's private fields by reflection.
        fun field(name: String) = ProductBarcodeScanActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(scan)
        assertTrue(shadowOf((field("mCameraSource") as CameraSource).camera).isPreviewing)
        // Finds the processor stored inside the barcode detector: the one declared field of
        // Detector whose type is Detector.Processor.
        @Suppress("UNCHECKED_CAST")
        val processor = Detector::class.java.declaredFields.single { it.type == Detector.Processor::class.java }
                .apply { isAccessible = true }.get(field("mBarcodeDetector")) as Detector.Processor<Barcode>
        // Builds a detection result holding a single barcode under key 0, with the given format
        // and displayValue.
        fun detect(format: Int, code: String) = processor.receiveDetections(Detector.Detections(
                SparseArray<Barcode>().apply { put(0, Barcode().apply { this.format = format; displayValue = code }) }, Frame.Metadata(), true))
        detect(Barcode.CODE_128, "ABC")
        assertFalse(scan.isFinishing)
        detect(Barcode.EAN_13, "8850999320014")
        assertTrue(scan.isFinishing)
        // Hands the scan screen's own result code and intent back to the form under the scan
        // request.
        shadowOf(form).receiveResult(scanRequest, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals("8850999320014", form.v_barcode.text.toString())

        // share: on a device the public Pictures folder lies in external storage, where the file provider shares from
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Points the shadow's external storage root at Pictures' parent, so the file written under
        // Pictures falls inside what the provider shares.
        ShadowEnvironment.setExternalStorageDirectory(pictures.parentFile!!.toPath())
        // The saved file is named from the barcode, in a MojoPosLite folder under Pictures.
        form.btn_save_barcode.performClick()
        assertTrue(File(pictures, "MojoPosLite/barcode-8850999320014.png").length() > 0)
        // The share intent reaches the test wrapped in EXTRA_INTENT of the started activity, so it
        // is unwrapped before its stream Uri is read.
        val share = shadowOf(form).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("/barcode-8850999320014.png"))

        // The spaces around the name must be trimmed on save, giving "Tea".
        form.v_product_name.setText(" Tea ")
        form.v_price.setText("15")
        // A cost of "." is expected to be stored as 0.0.
        form.v_cost.setText(".")
        // Here position 1 must give Snacks, whereas in the grid's spinner position 1 was the first
        // category.
        form.findViewById<Spinner>(R.id.spinner_category).setSelection(1)
        form.v_is_show.isChecked = false
        form.btn_save.performClick()
        waitFor { form.isFinishing }
        val tea = products.findAll().single()
        // The stock field was left blank, so the stored stock is -1. Unchecking is_show stores 0.
        assertEquals(listOf("Tea", "8850999320014", 15.0, 0.0, -1L, snacks, 0L),
                listOf(tea.name, tea.barcode, tea.price, tea.cost, tea.stock_count, tea.category_id, tea.is_show))
        // The chosen image is copied under filesDir/product with a "p-" name, and that name is
        // stored on the product.
        assertTrue(tea.image_filename.startsWith("p-") && File(app.filesDir, "product/${tea.image_filename}").length() > 0)
        // The list refreshes only once the form's result is delivered to it.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null)
        waitFor { names(list) == listOf("Tea") }
    }

    @Test
    fun tapEditsLongPressClonesMenuDeletesAndADuplicateBarcodeIsRefused() {
        val colaId = products.save(product("Cola", "111"))!!
        products.save(product("Chips", "222"))
        val list = start(ProductActivity::class.java)
        tiles(list)[0].performClick()
        var request = started(list, 19)
        val edit = start(ProductInputActivity::class.java, request)
        // A stock of -1 loads into the form as an empty field.
        assertEquals("", edit.v_stock_count.text.toString())
        edit.v_product_name.setText("Cola Zero")
        // 222 belongs to Chips, so saving must be refused. The error reads duplicate_s formatted
        // with the barcode field's hint, and the form stays open.
        edit.v_barcode.setText("222")
        edit.btn_save.performClick()
        idle()
        assertEquals(String.format(app.getString(R.string.duplicate_s), edit.v_barcode.hint), edit.v_barcode.error)
        assertFalse(edit.isFinishing)
        // Putting back Cola's own barcode passes, so the duplicate check must exclude the product
        // being edited.
        edit.v_barcode.setText("111")
        edit.v_stock_count.setText("7")
        edit.btn_save.performClick()
        waitFor { edit.isFinishing }
        assertEquals(7L, products.find(colaId).stock_count)
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null)
        waitFor { names(list) == listOf("Cola Zero", "Chips") }

        // The long press opens a popup menu, and its clone item starts the form prefilled from
        // Chips.
        tiles(list)[1].performLongClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_clone, 0)
        request = started(list, 19)
        val clone = start(ProductInputActivity::class.java, request)
        // The unchanged clone still carries Chips' barcode 222, so this first save is refused.
        clone.btn_save.performClick()
        idle()
        assertFalse(clone.isFinishing)
        // An empty barcode is accepted, so the clone can be saved without one.
        clone.v_barcode.setText("")
        clone.btn_save.performClick()
        waitFor { clone.isFinishing }
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null)
        // The clone's name is expected to get the suffix shown in the assertion.
        waitFor { names(list) == listOf("Cola Zero", "Chips", "Chips (ใหม่)") }

        tiles(list)[1].performClick()
        val delete = start(ProductInputActivity::class.java, started(list, 19))
        // Delete asks for confirmation in a SweetAlertDialog. Only its confirm button removes the
        // product and closes the form.
        shadowOf(delete).clickMenuItem(R.id.menu_delete)
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).findViewById<View>(R.id.confirm_button).performClick()
        idle()
        assertTrue(delete.isFinishing)
        assertEquals(listOf("Cola Zero", "Chips (ใหม่)"), products.findAll().map { it.name })
    }

    @Test
    fun exportWritesEveryProductToTheChosenCsvDocument() {
        // Cola has a stock and a category, while Tea has neither, so the export covers both filled
        // and blank fields.
        products.save(product("Cola", "111", stock = 4, categoryId = categories.save(Category("Drinks"))))
        products.save(product("Tea", ""))
        val list = start(ProductActivity::class.java)
        list.findViewById<View>(R.id.btn_export_csv).performClick()
        // Export asks for a destination with ACTION_CREATE_DOCUMENT under request code 203.
        val request = started(list, 203)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val csv = File(app.cacheDir, "export.csv")
        // The shadow content resolver hands this stream to whatever opens the Uri for writing, so
        // the export lands in csv.
        shadowOf(app.contentResolver).registerOutputStream(Uri.fromFile(csv), csv.outputStream())
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        // The header fixes the column order as cost before price. Tea's blank barcode and category
        // stay as empty fields, and its stock is written as -1.
        assertEquals(listOf("name,barcode,description,cost,price,stock_count,category",
                "Cola,111,desc Cola,12.5,20.0,4,Drinks", "Tea,,desc Tea,12.5,20.0,-1,"), csv.readLines())
    }

    @Test
    fun categoriesAreSearchedAddedWithACameraImageEditedAndCancelled() {
        categories.save(Category("Drinks"))
        categories.save(Category("Snacks"))
        val list = start(CategoryActivity::class.java)
        assertEquals(listOf("Drinks", "Snacks"), names(list, R.id.v_created_at))
        search(list, "Sna")
        assertEquals(listOf("Snacks"), names(list, R.id.v_created_at))
        // Clearing the query brings back the full list before the edits, so row indexes below
        // count from Drinks.
        search(list, "")

        // Opens the category form with request code 18, either new from the add button or for the
        // given row. A new category also gets a 64×48 camera bitmap through the "data" extra. The
        // form is then filled and closed with the given button, and RESULT_OK is handed back to
        // the list.
        fun edit(row: Int?, name: String, buttonId: Int = R.id.btn_save): CategoryInputActivity {
            if (row == null) list.findViewById<View>(R.id.btn_add).performClick() else tiles(list)[row].performClick()
            val request = started(list, 18)
            val form = start(CategoryInputActivity::class.java, request)
            if (row == null) {
                shadowOf(form).receiveResult(pickImage(form, R.id.img_camera, 202), Activity.RESULT_OK,
                        Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
                waitFor { form.currentImage != null }
            }
            // In the category form, the name is typed into v_product_name and the description into
            // v_name.
            form.findViewById<TextView>(R.id.v_product_name).text = name
            form.findViewById<TextView>(R.id.v_name).text = "about $name"
            form.findViewById<View>(buttonId).performClick()
            waitFor { form.isFinishing }
            // RESULT_OK reaches the list even after a cancel, so the list reloading must not be
            // what brings back a change.
            shadowOf(list).receiveResult(request, Activity.RESULT_OK, null)
            return form
        }
        edit(null, "Fruit")
        waitFor { names(list, R.id.v_created_at) == listOf("Drinks", "Snacks", "Fruit") }
        val fruit = categories.findByName("Fruit")!!
        assertEquals("about Fruit", fruit.description)
        // The image is stored under filesDir/category with a "c-" name.
        val image = File(app.filesDir, "category/${fruit.image_filename}")
        assertTrue(fruit.image_filename.startsWith("c-") && image.length() > 0)

        edit(2, "Fruits")
        waitFor { names(list, R.id.v_created_at) == listOf("Drinks", "Snacks", "Fruits") }
        // Renaming without picking a new image must leave the stored image file in place.
        assertTrue(image.exists())

        edit(0, "Food", R.id.btn_cancel)
        // Cancelling saves nothing, so "Food" never appears.
        assertEquals(listOf("Drinks", "Snacks", "Fruits"), categories.findAll().map { it.name })

        // a new image that can't be written leaves the old one in place
        tiles(list)[2].performClick()
        val form = start(CategoryInputActivity::class.java, started(list, 18))
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).also { form.currentImage = it }
        // Makes a directory at the path the new image is expected to take: "c-", the bitmap's hash
        // code in hex, then ".jpg". Writing the file there then fails.
        File(app.filesDir, "category/c-${Integer.toHexString(bitmap.hashCode())}.jpg").mkdirs()
        // runCatching swallows whatever save throws, so the test can go on to check the old file.
        runCatching { form.save() }
        assertTrue(image.exists())
    }
}
