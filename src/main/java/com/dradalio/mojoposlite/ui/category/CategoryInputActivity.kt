/*
 * Edits a Category received as an intent extra, then saves it. The screen fills the name and
 * description fields and shows any stored image. Tapping the image offers camera or gallery; the
 * chosen picture is scaled on a background thread and kept in currentImage. On save, the fields
 * are copied back into row, a newly picked image is written to storage and replaces the old file,
 * and the row is persisted through CategoryService before the activity closes.
 */
package com.dradalio.mojoposlite.ui.category

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.RequestCode
import com.dradalio.mojoposlite.utils.ImageManager
import com.dradalio.mojoposlite.widget.DialogSelectImageSource
import kotlinx.android.synthetic.main.activity_category_input.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

class CategoryInputActivity : AppCompatActivity() {

    private lateinit var row: Category
    private lateinit var mCategoryService: CategoryService
    private lateinit var mImageManager: ImageManager
    /**
     * Stays null until an image is picked, so saving only writes a new file when the user chose
     * one; it is assigned from a background thread.
     */
    var currentImage: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_input)
        initAll()
    }

    private fun initAll() {
        // The row and both services must be set here before the binding calls below read them.
        row = intent.getParcelableExtra(ArgumentExtra.ROW)
        mCategoryService = CategoryService(this)
        mImageManager = ImageManager(this)

        bindingInput()
        bindingButton()
    }

    private fun bindingInput() {
        v_product_name.setText(row.name)
        // Puts the cursor after the prefilled name.
        v_product_name.setSelection(v_product_name.length())
        v_name.setText(row.description)
        // An empty filename means the category has no stored image. Any failure loading the file
        // is ignored, so the view keeps its default image.
        if (row.image_filename != "") {
            try {
                // Category images live under the "category/" subfolder, the same folder that
                // saveImage and deleteFile use during save.
                val filepath = mImageManager.getImageFilePath("category/" + row.image_filename)
                Glide.with(this).load(File(filepath)).into(v_image)
            } catch (ex: Exception) {
            }
        }
    }

    private fun selectImage() {
        DialogSelectImageSource(this, object : DialogSelectImageSource.OnButtonClick {
            override fun clickCamera() {
                cameraSource()
            }

            override fun clickGallery() {
                galleryImage()
            }
        }).show()
    }

    private fun galleryImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, RequestCode.ACTION_GET_GALLERY_IMAGE)
    }

    private fun cameraSource() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, RequestCode.ACTION_GET_CAMERA_IMAGE)
    }

    /**
     * Called from a background thread by the save button. It returns whatever CategoryService.save
     * returns.
     */
    fun save(): Long? {
        prepareBeforeSave()
        return mCategoryService.save(row)
    }

    private fun prepareBeforeSave() {
        row.name = v_product_name.text.toString()
        row.description = v_name.text.toString()

        if (currentImage != null) {
            // An empty filename from saveImage is treated as a failed write. In that case the row
            // keeps its old image.
            val image_filename = mImageManager.saveImage("category", currentImage!!, "c-")
            if (image_filename != "") {
                //remove old image
                mImageManager.deleteFile("category/" + row.image_filename)
                row.image_filename = image_filename
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == AppCompatActivity.RESULT_OK && data != null) {

            // The gallery returns a Uri, while the camera returns a thumbnail Bitmap in the "data"
            // extra. Glide can load either one. Cancelled results or a null intent skip all of
            // this.
            var selectedImage: Any? = null
            when (requestCode) {
                RequestCode.ACTION_GET_GALLERY_IMAGE -> {
                    selectedImage = data.data as Uri
                }
                RequestCode.ACTION_GET_CAMERA_IMAGE -> {
                    val extras = data.extras
                    selectedImage = extras?.get("data") as? Bitmap
                }
            }

            if (selectedImage != null) {
                // Calling get() on Glide's submit blocks, so the load runs off the main thread. It
                // yields a 512x512 centre-cropped bitmap.
                doAsync {
                    currentImage = Glide.with(applicationContext)
                            .asBitmap()
                            .load(selectedImage)
                            .centerCrop().submit(512, 512)
                            .get()

                    // Views may only be changed on the UI thread.
                    uiThread {
                        v_image.setImageBitmap(currentImage)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun bindingButton() {
        v_image.setOnClickListener {
            selectImage()
        }

        btn_save.setOnClickListener {
            // Storage and database work runs in the background. The screen closes only after save
            // has returned.
            doAsync {
                save()
                uiThread {
                    finish()
                }
            }
        }

        // Leaves without saving, and any picked image is discarded.
        btn_cancel.setOnClickListener {
            finish()
        }
    }


}
