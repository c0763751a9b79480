/*
 * Edits one Product handed in through the launching Intent. initApp copies its fields into the
 * form via bindingInput and wires the buttons, while the menu and activity results feed further
 * edits back in. On save, validateForm runs, then prepareBeforeSave writes the form values, chosen
 * category, visibility flag and any newly picked image into row, and ProductService.save runs on a
 * background thread before the activity finishes with RESULT_OK. Barcode scans and camera or
 * gallery picks come back through onActivityResult, and a picked image lives only in currentImage
 * until save writes it to storage. shareBarcode renders the barcode as a PNG for a share chooser,
 * and a Retrofit helper can look up product data by barcode and report through
 * OnNetworkCallbackListener.
 */
package com.dradalio.mojoposlite.ui.product

import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import cn.pedant.SweetAlert.SweetAlertDialog

import com.bumptech.glide.Glide
import com.dradalio.libs.BarCodeGenerator
import com.dradalio.libs.bcproductprice.BCResponse
import com.dradalio.libs.bcproductprice.OnNetworkCallbackListener
import com.dradalio.libs.bcproductprice.ProductPriceApiResult
import com.dradalio.libs.bcproductprice.ProductPriceService
import com.dradalio.libs.ext.getSupportColor
import com.dradalio.libs.ext.trim
import com.dradalio.mojoposlite.ProductBarcodeScanActivity
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.RequestCode
import com.dradalio.mojoposlite.utils.ImageManager
import com.dradalio.mojoposlite.widget.DialogSelectImageSource

import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_product_input.*

import okhttp3.ResponseBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ProductInputActivity : AppCompatActivity() {

    val TAG = "ProductInputActivity"
    /**
     * The product being edited; it must be assigned before bindingInput, save or deleteProduct
     * read it, which is why initApp sets it first.
     */
    private lateinit var row: Product
    private lateinit var mProductService: ProductService
    private lateinit var mCategoryService: CategoryService
    private lateinit var mImageManager: ImageManager
    /**
     * Filled by initSpinner in the same order as the spinner adapter, so a list index here is also
     * a spinner position.
     */
    private lateinit var allCategory: List<Category>
    /**
     * Set only by an image pick in onActivityResult, on a background thread; null at save time
     * means the stored image_filename is kept as it is.
     */
    var currentImage: Bitmap? = null
    private var toneGenerator: ToneGenerator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_input)
        initApp()
    }

    private fun initApp() {

        //initServiceUrl
        initProductPriceService()

        // The caller must supply a Product under ArgumentExtra.ROW; a missing extra yields a
        // platform-typed null, which fails at runtime when assigned to this non-null property.
        row = intent.getParcelableExtra(ArgumentExtra.ROW)

        mProductService = ProductService(this)
        mCategoryService = CategoryService(this)
        mImageManager = ImageManager(this)

        // Runs after the services are created because bindingInput calls initSpinner, which
        // queries mCategoryService.
        bindingInput()

        btn_save.setOnClickListener{ save() }
        // Cancel also reports RESULT_OK, so the caller gets the same result code as after a save.
        btn_cancel.setOnClickListener {
            setResult(RESULT_OK)
            this.finish()
        }
        btn_barcode.setOnClickListener {
            // 22: barcode scan request
            startActivityForResult(
                Intent(applicationContext, ProductBarcodeScanActivity::class.java),
                RequestCode.ACTIVITY_PRODUCT_BARCODE_SCAN
            )
        }
        btn_save_barcode.setOnClickListener {
            shareBarcode()
        }
        v_image.setOnClickListener {
            selectImage()
        }
    }

    /**
     * Writes the barcode image under the public Pictures/MojoPosLite folder, naming it after the
     * field text, so barcode "12345" becomes barcode-12345.png and replaces any earlier file of
     * that name.
     */
    private fun shareBarcode() {
        val barcodeNumber = v_barcode.text.toString()

        val folderPath = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            ), "MojoPosLite"
        ).path
        val folder = File(folderPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val barcodeImageFile = File(folder, "barcode-$barcodeNumber.png")

        // Arguments are the barcode text, 500 and 80, and the white and black support colors; the
        // image arrives in the callback.
        BarCodeGenerator(barcodeNumber,500,80, getSupportColor(this, android.R.color.white), getSupportColor(this, android.R.color.black)).getBitmapWithText { bigBitmap ->
            try {
                FileOutputStream(barcodeImageFile).use { out ->
                    // PNG is lossless, so the quality value 85 has no effect on the output.
                    // compress returns false, rather than throwing, when the stream can't take the image.
                    check(bigBitmap.compress(Bitmap.CompressFormat.PNG, 85, out))
                    out.flush()
                }
            }
            catch (ex: Exception) {
                ex.printStackTrace()
                Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
                // Leaving the lambda here means no share intent is built for a file that was not
                // fully written.
                return@getBitmapWithText
            }
            // Other apps get a content URI from the FileProvider rather than a file path, and this
            // authority string has to match the provider declared for the app.
            val contentUri = FileProvider.getUriForFile(this, "com.dradalio.mojoposlite.provider" , barcodeImageFile)
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "image/*"
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                ""
            )
            shareIntent.putExtra(Intent.EXTRA_TEXT, "")
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            startActivity(Intent.createChooser(shareIntent, this.getString(R.string.share_barcode)))
        }
    }

    /**
     * Only beeps and puts the scanned code into the barcode field; no network lookup happens on
     * this path.
     */
    private fun getProductPrice(serviceCode: String) {
        beep()
        setBarcodeWithoutData(serviceCode)
    }

    private fun setBarcodeWithoutData(serviceCode: String) {
        v_barcode.setText(serviceCode)
        // Focus moves to the product name, the next field the user is expected to fill after a
        // scan.
        v_product_name.requestFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.product_input, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the delete item is handled here; every other item goes to the default handling.
        return when (item.itemId) {
            R.id.menu_delete -> {
                this.deleteProduct()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun deleteProduct() {
        // On confirm, the product's image file under product/ is removed first, then the row by
        // id, and the screen closes.
        val alertDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
            .setTitleText(this.getString(R.string.delete_the_item))
            .setContentText(this.getString(R.string.do_you_want_to_delete_this_item))
            .setConfirmText(this.getString(R.string.yes_delete_it))
            .setCancelText(this.getString(R.string.no))
            .setConfirmClickListener { sDialog ->
                mImageManager.deleteFile("product/${row.image_filename}")
                mProductService.delete(row.id)
                sDialog.dismissWithAnimation()
                finish()
            }

        alertDialog.show()
        val btnCancel = alertDialog.findViewById<Button>(R.id.cancel_button)
        // The buttons are recolored after show(), so cancel appears green and confirm red.
        btnCancel.setBackgroundResource(R.drawable.green_button_background)
        val btnCommit = alertDialog.findViewById<Button>(R.id.confirm_button)
        btnCommit.setBackgroundResource(R.drawable.red_button_background)


    }

    private fun bindingInput() {

        this.initSpinner(row.category_id)

        //binding v_product_name
        v_product_name.setText( row.name )
        v_product_name.setSelection(v_product_name.length())

        //binding v_price
        v_price.setText( row.price.toString() )
        // Price, cost, stock and barcode are fully selected so typing replaces the value, while
        // the text fields put the cursor at the end.
        v_price.setSelection(0,v_price.length())


        //binding v_cost
        v_cost.setText( row.cost.toString() )
        v_cost.setSelection(0,v_cost.length())

        // stockCount
        if(row.stock_count < 0){
            v_stock_count.setText("")
        }else{
            v_stock_count.setText( row.stock_count.toString() )
            v_stock_count.setSelection(0,v_stock_count.length())
        }
        //end if stockCount


        //binding name
        v_name.setText( row.description )
        v_name.setSelection(v_name.length())

        //binding code
        v_barcode.setText( row.barcode )
        v_barcode.setSelection(0,v_barcode.length())

        //is_show
        v_is_show.isChecked = row.is_show == 1L

        //Image
        if ( row.image_filename != "" ) {
            try {
                Glide.with(this)
                    .load( File( mImageManager.getImageFilePath( "product/${row.image_filename}" )))
                    .into(v_image)
            }
            catch (ex: Exception)
            {

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Canceled or empty results change nothing. Gallery picks give a Uri and camera picks a
        // Bitmap, and both end up in imgData for the same loader.
        if (resultCode == RESULT_OK && data != null) {
            var imgData : Any? = null
            when (requestCode) {
                // barcode scan
                RequestCode.ACTIVITY_PRODUCT_BARCODE_SCAN -> {
                    // The scan screen must return its code under ArgumentExtra.CODE; a missing
                    // extra fails on assignment to this non-null String.
                    val serviceCode: String = data.getStringExtra(ArgumentExtra.CODE)
                    getProductPrice(serviceCode)
                }

                // gallery
                RequestCode.ACTION_GET_GALLERY_IMAGE -> imgData = data.data as Uri
                // camera
                RequestCode.ACTION_GET_CAMERA_IMAGE -> imgData = data.extras?.get("data") as? Bitmap
            }
            if (imgData != null) {
                // Glide's submit().get() blocks until the bitmap is ready, so it runs inside
                // doAsync; the result is always center-cropped to 512 by 512, e.g. a 4000 by 3000
                // photo is scaled and cut to a square.
                doAsync {
                    currentImage = Glide
                        .with(applicationContext)
                        .asBitmap()
                        .load(imgData)
                        .centerCrop()
                        .submit(512, 512)
                        .get()

                    uiThread {
                        v_image.setImageBitmap(currentImage)
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initSpinner(category_id: Long?) {

        // Rebuilds the category list on each call and shows category names in the spinner.
        allCategory = mCategoryService.findAll()
        var categoryList = allCategory.map {it.name}

        //set the spinner's adapter to the category names
        spinner_category.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, categoryList)

        // With no category id, or an id not found, the spinner stays on its first entry, and
        // saving then stores that entry's category.
        if (category_id != null ) {
            val index = getCategoryPositionByName(category_id)
            if (index != null ) {
                spinner_category.setSelection(index)
            }
        }
    }

    /**
     * Finds the category by id, then the position of the first category with the same name; if ids
     * 3 and 7 are both named "Drinks", id 7 maps to the position of id 3.
     */
    private fun getCategoryPositionByName(category_id: Long): Int? {
        val selected = allCategory.firstOrNull {it.id == category_id}
        if (selected == null) {
            return null
        }
        val index = allCategory.indexOfFirst {it.name == selected.name}
        return if (index < 0) null else index
    }

    /**
     * Both choices start another activity whose result comes back through onActivityResult.
     */
    private fun selectImage() {
        Log.d(TAG , "TEST")
        val dlg = DialogSelectImageSource(this, object : DialogSelectImageSource.OnButtonClick {
            override fun clickCamera() {
                cameraSource()
            }
            override fun clickGallery() {
                galleryImage()
            }
        })
        dlg.show()
    }

    private fun galleryImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, RequestCode.ACTION_GET_GALLERY_IMAGE)
    }

    private fun cameraSource() {
        // Without an output location, the camera app returns only a small thumbnail Bitmap in the
        // "data" extra, which onActivityResult reads.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), RequestCode.ACTION_GET_CAMERA_IMAGE)
    }

    private fun save() {
        // prepareBeforeSave runs on the UI thread and may write the image file there; only the
        // database save moves to the background.
        if (prepareBeforeSave()) {
            doAsync {
                mProductService.save(row)
                uiThread {
                    this@ProductInputActivity.setResult(RESULT_OK)
                    this@ProductInputActivity.finish()
                }
            }
        }
    }

    /**
     * Returns false without touching row when validation fails, so a rejected save leaves the
     * product as it was.
     */
    private fun prepareBeforeSave(): Boolean {
        if (!validateForm()) {
            return false
        }

        //binding v_product_name
        row.name = v_product_name.text.toString()

        //binding name
        row.description = v_name.text.toString()

        //Trim Price
        if(v_price.text.toString().trim() == "."){
            v_price.setText(".0")
        }

        //Trim cost
        if(v_cost.text.toString().trim() == "."){
            v_cost.setText(".0")
        }

        //binding v_price
        row.price = v_price.text.toString().toDouble()

        //binding v_cost
        row.cost = v_cost.text.toString().toDouble()

        //stockCount
        if(v_stock_count.text.toString() == ""){
            row.stock_count = -1
        }else{
            row.stock_count = v_stock_count.text.toString().toLong()
        }

        //barcode
        row.barcode = v_barcode.text.toString()

        //Image
        if ( currentImage != null ) {

            // An empty returned filename leaves the previous image_filename in place.
            val fileName = mImageManager.saveImage( "product", currentImage!!, "p-" )
            if ( fileName != "" ) {
                row.image_filename = fileName
            }
        }

        //binding category
        if (spinner_category.selectedItem != null) {
            // Maps the displayed name back to an id; the `!!` relies on the adapter having been
            // built from allCategory, so the selected name is present.
            row.category_id = getCategoryIdByName(spinner_category.selectedItem.toString())!!
        } else {
            row.category_id = null
        }

        //is_show
        row.is_show = if (v_is_show.isChecked) 1L else 0L

        return true
    }

    /**
     * Fields are trimmed of spaces first, so "  " counts as empty. Each check runs even after a
     * failure, so all invalid fields show their errors at once.
     */
    private fun validateForm(): Boolean
    {
        //Trim form
        v_product_name.trim(' ')
        v_price.trim(' ')
        v_cost.trim(' ')
        v_barcode.trim(' ')
        v_name.trim(' ')

        var valid = true

        if ( v_product_name.text.toString() == "" ) {
            v_product_name.error = getString(R.string.please_enter_data) + "${v_product_name.hint}"
            valid = false
        }
        else {
            v_product_name.error = null
        }

        if ( v_price.text.toString() == "" ) {
            v_price.error = getString(R.string.please_enter_data) + "${v_price.hint}"
            valid = false
        }
        else {
            v_price.error = null
        }

        if ( v_cost.text.toString() == "" ) {
            v_cost.error = getString(R.string.please_enter_data) + "${v_cost.hint}"
            valid = false
        }
        else {
            v_cost.error = null
        }

        if ( v_barcode.text.toString() != "" ) {
            // The typed barcode and row.id both go to ProductService for the duplicate check; a
            // match marks the field with the duplicate message.
            if (mProductService.isBarcodeExist( row.id, v_barcode.text.toString())) {
                v_barcode.error = String.format(getString(R.string.duplicate_s), v_barcode.hint)
                valid = false
            }
        }
        else {
            v_barcode.error = null
        }

        return valid
    }

    /**
     * Returns the id of the first category with this exact name, or null when none matches.
     */
    private fun getCategoryIdByName(name: String) = allCategory.firstOrNull { it.name == name }?.id

    fun beep() {
        // Volume 100 is the ToneGenerator maximum, and the pip lasts 100 ms. One generator serves
        // every scan and is released in onDestroy.
        if (toneGenerator == null) toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        toneGenerator!!.startTone(ToneGenerator.TONE_CDMA_PIP, 100);
    }

    override fun onDestroy() {
        // Frees the tone generator's native resources; the null-safe call covers a screen where
        // beep never ran.
        toneGenerator?.release()
        super.onDestroy()
    }

    /* Start Init ServiceUrl*/
    private fun initProductPriceService() {

    }

    /**
     * Receives results from NetworkConnectionManager: a failure falls back to filling just the
     * barcode, while body errors are only logged.
     */
    private val networkCallbackListener = object : OnNetworkCallbackListener {
        override fun onFailure(t: Throwable, barcode: String) {
            setBarcodeWithoutData(barcode)
            Log.d("mojodebug" , "onFailure : " )
        }

        override fun onBodyErrorIsNull() {
            Log.d("mojodebug" , "onBodyErrorIsNull : " )
        }

        override fun onBodyError(responseBodyError: ResponseBody) {
            Log.d("mojodebug" , "onBodyError : " )
        }

        override fun onResponse(apiResult: ProductPriceApiResult, retrofit: Retrofit) {
            // Both response and numFound must be non-null here, or the `!!` throws.
            val res: BCResponse = apiResult.response!!
            if (res.numFound!! > 0) {
                try {
                    v_product_name.setText(apiResult.name)
                    // The looked-up price goes into the cost field, not the selling price, and the
                    // form is then validated again to refresh field errors.
                    v_cost.setText(apiResult.price.toString())
                    v_barcode.setText(apiResult.barcode)
                    v_name.requestFocus()
                    this@ProductInputActivity.validateForm()
                } catch (e: Exception) {
                }
            } else {
                // With no match, the barcode is still filled in and the user is told the product
                // data could not be found.
                setBarcodeWithoutData(apiResult.barcode)
                Toast.makeText(
                    applicationContext,
                    getString(R.string.can_not_find_automatic_product_information),
                    Toast.LENGTH_LONG
                ).show()

            }

        }

    }

    /**
     * Builds a new Retrofit client for each call, using the given base URL and Gson for JSON, and
     * runs the request asynchronously with enqueue.
     */
    inner class NetworkConnectionManager {
        fun callServer(serviceUrl: String, listener: OnNetworkCallbackListener, barcode: String) {
            Log.d("mojodebug" , "serviceUrl   : " + serviceUrl)
            val retrofit_new = Retrofit.Builder()
                .baseUrl(serviceUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val service: ProductPriceService = retrofit_new.create(ProductPriceService::class.java)
            val call: Call<ProductPriceApiResult> = service.getProductData(barcode, "2", "THB")
            call.enqueue(object : Callback<ProductPriceApiResult> {
                override fun onResponse(
                    call: Call<ProductPriceApiResult>,
                    response: Response<ProductPriceApiResult>
                ) {
                    val result: ProductPriceApiResult? = response.body()
                    Log.d("mojodebug" , "response Code : "+response.code())

                    // Retrofit gives a null body for unsuccessful responses, so the error body, or
                    // its absence, decides which listener method is called.
                    if (result == null) {
                        val body = response.errorBody()
                        if (body != null) {
                            listener.onBodyError(body)
                        } else
                            listener.onBodyErrorIsNull()
                    } else {
                        // The listener also receives the Retrofit instance that made the call.
                        listener.onResponse(result, retrofit_new)
                    }
                }

                override fun onFailure(call: Call<ProductPriceApiResult>, t: Throwable) {
                    Log.d("mojodebug" , "fail  ")
                    // The barcode is passed back so the listener can still fill the field after a
                    // network failure.
                    listener.onFailure(t, barcode)
                }
            })
        }
    }
    /* End Init ServiceUrl*/
}
