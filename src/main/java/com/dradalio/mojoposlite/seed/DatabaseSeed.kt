/*
 * Seeds sample categories and products into the local database when no category data exists yet.
 * doSeed asks the user to confirm, shows a waiting dialog, and calls seedAll. seedAll downloads
 * category images on a background thread, saves the categories on the UI thread, and then calls
 * seedAllProducts. seedAllProducts gathers the flavour-dependent product lists into
 * productAllList, and seedProduct downloads and saves each product. The waiting dialog is kept in
 * the shared dialog field so the last step can dismiss it before the caller's callback runs.
 */
package com.dradalio.mojoposlite.seed

import android.content.Context
import cn.pedant.SweetAlert.SweetAlertDialog
import com.github.javafaker.Faker
import com.dradalio.mojoposlite.BuildConfig
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.utils.ImageManager
import com.dradalio.mojoposlite.widget.DialogWaiting
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Takes the Context used to build the image manager, both services, the dialogs and the string
 * resources.
 */
class DatabaseSeed(context: Context) {


    interface OnSeedDone{
        fun callback()
    }

    var context: Context = context

    /**
     * One image manager serves both category and product seeding; it fetches a bitmap from a URL
     * and saves it under a folder name and file prefix.
     */
    private val mImageManager = ImageManager(context)
    private val categoryService = CategoryService(context)
    private val productService = ProductService(context)

    /**
     * Collects every product to seed; after addProductList each entry's list holds image URL,
     * price and category id, in that order. It is never cleared, so a second call to
     * seedAllProducts on the same instance appends the same entries again.
     */
    private var productAllList: ArrayList<Pair<String,ArrayList<Any>>> = ArrayList()

    /**
     * Set only in doSeed's confirm handler; it stays null when seedAll is called directly, which
     * is why seedProduct uses a safe call on it.
     */
    var dialog: DialogWaiting ?=null

    /**
     * Does nothing, and never calls function, when categories already exist. Otherwise function
     * runs only after the user confirms and all seeding has finished.
     */
    fun doSeed(function: () -> Unit) {
        if (!dataExists()) {
            // This local dialog is the confirm prompt; it shadows the dialog field, which the
            // confirm handler reaches through this@DatabaseSeed.
            val dialog = SweetAlertDialog(this@DatabaseSeed.context,SweetAlertDialog.NORMAL_TYPE).apply {
                // Not cancelable, so the back key cannot close the prompt; the user must pick yes
                // or no.
                setCancelable(false)
                setTitleText(this@DatabaseSeed.context.getString(R.string.suggest))
                        .setContentText(this@DatabaseSeed.context.getString(R.string.confirm_question_seed))
                        .setConfirmText(this@DatabaseSeed.context.getString(R.string.yes))
                        .setCancelText(this@DatabaseSeed.context.getString(R.string.no))
                        .setConfirmClickListener {
                            it.dismiss()
                            // The waiting dialog goes into the field, not a local, so that
                            // seedProduct can dismiss it once products are saved.
                            this@DatabaseSeed.dialog = DialogWaiting(this@DatabaseSeed.context,this@DatabaseSeed.context.getString(R.string.waiting_seed_data))
                            this@DatabaseSeed.dialog!!.setCancelable(false)
                            this@DatabaseSeed.dialog!!.show()
                            // The dialog is dismissed here a second time after seedProduct has
                            // already dismissed it, and then the caller's function runs.
                            seedAll{
                                this@DatabaseSeed.dialog!!.dismiss()
                                function()
                            }
                        }
            }
            dialog.show()
        }
    }

    /**
     * Deletes images through a fresh ImageManager and always returns true.
     */
    private fun cleanFolder():Boolean{
        ImageManager(context).deleteAll()
        return true
    }
    /**
     * The category table alone decides whether data is already seeded; products are checked
     * separately in seedProduct.
     */
    private fun dataExists(): Boolean {

        return categoryService.dataExists()
    }

    /**
     * Stored images are wiped only when no categories exist, so old category and product image
     * files do not pile up before the new downloads.
     */
    internal fun seedAll(function: () -> Unit) {

        if (!dataExists()) {
            if (!cleanFolder()){
                function()
            }
        } else {
            function()
        }


        //------------------ set category ------------------------//
        val categoryList = if (BuildConfig.FLAVOR!="inter"){
            arrayListOf(
                    Pair("อาหาร", "https://www.knorr.com/content/dam/unilever/knorr_world/global/other_foods/all/type_of_dishes-international_dishes-hero_image-861954.jpg"),
                    Pair("เครื่องดื่ม", "https://food.mthai.com/app/uploads/2018/04/drink-1.jpg"),
                    Pair("เครื่องดื่มพิเศษ", "https://food.mthai.com/app/uploads/2018/04/drink-1.jpg"),
                    Pair("ของหวาน", "https://s.isanook.com/he/0/ud/0/4429/1.jpg"),
                    Pair("ขนม", "https://www.smeleader.com/wp-content/uploads/2014/01/%E0%B8%A1%E0%B8%B2%E0%B8%81%E0%B8%B2%E0%B8%A3%E0%B8%AD%E0%B8%87-%E0%B8%82%E0%B8%99%E0%B8%A1%E0%B8%AB%E0%B8%A7%E0%B8%B2%E0%B8%99%E0%B8%AA%E0%B9%84%E0%B8%95%E0%B8%A5%E0%B9%8C%E0%B8%9D%E0%B8%A3%E0%B8%B1%E0%B9%88%E0%B8%87%E0%B9%80%E0%B8%A8%E0%B8%AA-%E0%B8%AD%E0%B8%B2%E0%B8%8A%E0%B8%B5%E0%B8%9E%E0%B8%97%E0%B8%B5%E0%B9%88%E0%B8%97%E0%B8%B3%E0%B9%83%E0%B8%AB%E0%B9%89%E0%B8%84%E0%B8%B8%E0%B8%93%E0%B8%A1%E0%B8%B5%E0%B8%81%E0%B8%B3%E0%B9%84%E0%B8%A3-1.jpeg"),
                    Pair("ของเล่น", "http://ck.lnwfile.com/1ivh75.jpg")
            )
        }else{
            arrayListOf(
                    Pair("Food", "https://www.knorr.com/content/dam/unilever/knorr_world/global/other_foods/all/type_of_dishes-international_dishes-hero_image-861954.jpg"),
                    Pair("beverage", "https://food.mthai.com/app/uploads/2018/04/drink-1.jpg"),
                    Pair("Special drink", "https://food.mthai.com/app/uploads/2018/04/drink-1.jpg"),
                    Pair("Dessert", "https://s.isanook.com/he/0/ud/0/4429/1.jpg"),
                    Pair("candy", "https://www.smeleader.com/wp-content/uploads/2014/01/%E0%B8%A1%E0%B8%B2%E0%B8%81%E0%B8%B2%E0%B8%A3%E0%B8%AD%E0%B8%87-%E0%B8%82%E0%B8%99%E0%B8%A1%E0%B8%AB%E0%B8%A7%E0%B8%B2%E0%B8%99%E0%B8%AA%E0%B9%84%E0%B8%95%E0%B8%A5%E0%B9%8C%E0%B8%9D%E0%B8%A3%E0%B8%B1%E0%B9%88%E0%B8%87%E0%B9%80%E0%B8%A8%E0%B8%AA-%E0%B8%AD%E0%B8%B2%E0%B8%8A%E0%B8%B5%E0%B8%9E%E0%B8%97%E0%B8%B5%E0%B9%88%E0%B8%97%E0%B8%B3%E0%B9%83%E0%B8%AB%E0%B9%89%E0%B8%84%E0%B8%B8%E0%B8%93%E0%B8%A1%E0%B8%B5%E0%B8%81%E0%B8%B3%E0%B9%84%E0%B8%A3-1.jpeg"),
                    Pair("toy", "http://ck.lnwfile.com/1ivh75.jpg")
            )

        }

        // Filled in download order, and only for images whose bitmap is not null.
        val categoryImageList = arrayListOf<String>()
        // Image downloads run off the UI thread; the database work below runs on the UI thread
        // once every download has finished.
        doAsync {

            categoryList.indices.forEach {
                val bitmap = mImageManager.getImageBitmap(categoryList[it].second)
                if (bitmap!=null){
                    categoryImageList.add(mImageManager.saveImage("category", bitmap, "c-"))
                }
            }
            uiThread {

                // Checks again before saving, so categories that already exist are not written a
                // second time.
                if (!categoryService.dataExists()) {
                    val category: ArrayList<Category> = ArrayList()
                    categoryList.indices.forEach {
                        // The name fills both the second and third constructor arguments, and the
                        // saved image path fills the fourth.
                        category.add(Category(0L,
                                categoryList[it].first,
                                categoryList[it].first,
                                categoryImageList[it],
                                0L))
                    }

                    categoryService.save(category)
                }

                // ----------------- set product --------------------//

                seedAllProducts {
                    function()
                }

            }
        }


    }

    /**
     * Drinks always go under category id 2; food (id 1) and special drinks (id 3) are added only
     * outside the "inter" flavour. For example, a non-inter build queues 9 + 7 + 5 = 21 products,
     * while "inter" queues 9.
     */
    internal fun seedAllProducts(function: () -> Unit) {

        val categoryDrinkingProduct = getProductListDrinking()
        addProductList(categoryDrinkingProduct, 2)

        if (BuildConfig.FLAVOR!="inter"){
            val categoryFoodProduct = getProductListFood()
            addProductList(categoryFoodProduct, 1)

            val categorySpecialDrinkProduct =  getProductListSpecialDrink()
            addProductList(categorySpecialDrinkProduct, 3)
        }

        seedProduct {
            function()
        }

    }

    /**
     * Mutates each product's own list by appending the category id, which turns [url, price] into
     * [url, price, id]; seedProduct reads index 2 from it.
     */
    private fun addProductList(productList: ArrayList<Pair<String, ArrayList<Any>>>,categoryId:Int) {
        productList.forEach {
            it.second.add(categoryId)
            productAllList.add(it)
        }

    }



    /**
     * Seven food items, each mapped to an image URL and an integer price.
     */
    private fun getProductListFood(): ArrayList<Pair<String, ArrayList<Any>>> {

        return arrayListOf(
                Pair("ข้าวมันไก่ธรรมดา", arrayListOf("http://www.thaiticketmajor.com/static/imgUpload/imgeditor/151215113721-40-thai-food-18-khao-man-gai-1-super-169.jpg",25)),
                Pair("ข้าวมันไก่พิเศษ", arrayListOf("http://www.thaiticketmajor.com/static/imgUpload/imgeditor/151215113721-40-thai-food-18-khao-man-gai-1-super-169.jpg",30)),
                Pair("ข้าวขาหมูธรรมดา", arrayListOf("http://www.thaiticketmajor.com/static/imgUpload/imgeditor/151215113618-40-thai-food-15-kha-moo-1-super-169.jpg",30)),
                Pair("ข้าวขาหมูพิเศษ", arrayListOf("http://www.thaiticketmajor.com/static/imgUpload/imgeditor/151215113618-40-thai-food-15-kha-moo-1-super-169.jpg",30)),
                Pair("ข้าวหมูทอดธรรมดา", arrayListOf("http://www.thaiticketmajor.com/static/imgUpload/imgeditor/151215113618-40-thai-food-15-kha-moo-1-super-169.jpg",30)),
                Pair("ข้าวหมูทอดพิเศษ", arrayListOf("http://www.thaiticketmajor.com/static/imgUpload/imgeditor/151215113618-40-thai-food-15-kha-moo-1-super-169.jpg",30)),
                Pair("ตีนไก่ตุ๋นพะโล้ ", arrayListOf("https://img.wongnai.com/p/1920x0/2016/03/22/77a762cf47b04db4946130876b447622.jpg",55))


        )
    }
    /**
     * The same nine drinks in either language, sharing the same image URLs, all priced 35.
     */
    private fun getProductListDrinking(): ArrayList<Pair<String, ArrayList<Any>>> {
        return if (BuildConfig.FLAVOR!="inter") {
            arrayListOf(
                    Pair("น้ำอัดลม", arrayListOf("https://mpics.mgronline.com/pics/Images/557000004534301.JPEG", 35)),
                    Pair("ชานมเย็น", arrayListOf("http://www.thaiticketmajor.com/static/imgUpload/imgeditor/151215115303-40-thai-food-38-cha-yen-super-169.jpg", 35)),
                    Pair("ชาเขียวนม", arrayListOf("http://www.papaidoo.com/uploads/news/news-3277.jpg", 35)),
                    Pair("อิตาเลี่ยนโซดา", arrayListOf("https://media-spiceee.net/uploads/content/image/1505129/large_7ceaee3e-41e5-433f-90a2-fcd466a96d58.jpg", 35)),
                    Pair("เอสเปสโซ่เย็น", arrayListOf("https://cms.dmpcdn.com/women/2016/04/10/0042a792-3c69-4d34-9ac0-30ff4a11dd1c.jpg", 35)),
                    Pair("ลาเต้เย็น", arrayListOf("https://cms.dmpcdn.com/women/2016/04/10/abb5aaf5-f003-4448-b6dd-64b7b95ab93f.jpg", 35)),
                    Pair("มอคค่าเย็น", arrayListOf("https://cms.dmpcdn.com/women/2016/04/10/0a9e728b-db9d-452a-900c-fb99add51052.jpg", 35)),
                    Pair("คาปูเย็น", arrayListOf("https://cms.dmpcdn.com/women/2016/04/10/0c3950c7-7239-4184-bf19-51b709a22dd4.jpg", 35)),
                    Pair("อเมริกาโนเย็น", arrayListOf("https://cms.dmpcdn.com/women/2016/04/10/0042a792-3c69-4d34-9ac0-30ff4a11dd1c.jpg", 35))
            )
        }else{
            arrayListOf(
                    Pair("sparkling water", arrayListOf("https://mpics.mgronline.com/pics/Images/557000004534301.JPEG", 35)),
                    Pair("milk tea", arrayListOf("http://www.thaiticketmajor.com/static/imgUpload/imgeditor/151215115303-40-thai-food-38-cha-yen-super-169.jpg", 35)),
                    Pair("Milk green tea", arrayListOf("http://www.papaidoo.com/uploads/news/news-3277.jpg", 35)),
                    Pair("Italian Soda", arrayListOf("https://media-spiceee.net/uploads/content/image/1505129/large_7ceaee3e-41e5-433f-90a2-fcd466a96d58.jpg", 35)),
                    Pair("Espresso cold chain", arrayListOf("https://cms.dmpcdn.com/women/2016/04/10/0042a792-3c69-4d34-9ac0-30ff4a11dd1c.jpg", 35)),
                    Pair("Cold latte", arrayListOf("https://cms.dmpcdn.com/women/2016/04/10/abb5aaf5-f003-4448-b6dd-64b7b95ab93f.jpg", 35)),
                    Pair("Cool mocha", arrayListOf("https://cms.dmpcdn.com/women/2016/04/10/0a9e728b-db9d-452a-900c-fb99add51052.jpg", 35)),
                    Pair("Cappuccino", arrayListOf("https://cms.dmpcdn.com/women/2016/04/10/0c3950c7-7239-4184-bf19-51b709a22dd4.jpg", 35)),
                    Pair("Cool americano", arrayListOf("https://cms.dmpcdn.com/women/2016/04/10/0042a792-3c69-4d34-9ac0-30ff4a11dd1c.jpg", 35))
            )

        }
    }

    /**
     * Five special-drink items with prices from 10 to 200.
     */
    private fun getProductListSpecialDrink(): ArrayList<Pair<String, ArrayList<Any>>> {

        return arrayListOf(
                Pair("เบียร์ช้าง", arrayListOf("https://img.wongnai.com/p/1968x0/2017/10/12/21633f9a6d184ba5b57bd5884d3f635a.jpg",65)),
                Pair("เบียร์ช้าง 1โปร 3 ขวด", arrayListOf("http://www.comdept.cmru.ac.th/55143135/dayli/uploads/20160923235610_.jpg",185)),
                Pair("เบียร์ลีโอ", arrayListOf("http://www.singhapattanachiangmai.com/wp-content/uploads/2016/02/leo-620-bottle.png",70)),
                Pair("เบียร์ลีโอ 1โปร 3 ขวด", arrayListOf("http://www.comdept.cmru.ac.th/55143135/dayli/uploads/20160923235617_.jpg",200)),
                Pair("น้ำแข็ง",arrayListOf("https://scontent-fbkk5-7.us-fbcdn.net/v1/t.1-48/1426l78O9684I4108ZPH0J4S8_842023153_K1DlXQOI5DHP/dskvvc.qpjhg.xmwo/w/data/491/491318-topic-ix-0.jpg",10))

        )
    }



    /**
     * Runs the callback at once when products already exist. Otherwise it saves
     * products on a background thread and then dismisses the waiting dialog and calls back on the
     * UI thread.
     */
    private fun seedProduct(function: () -> Unit) {

        // Products are checked on their own, so products are still seeded when categories exist
        // but products do not.
        if (productService.dataExists()) {
            function()
        }else{

            // Faker supplies random text for the third constructor argument and a random 13-digit
            // string further down.
            val faker = Faker()
            doAsync {

                // Products are downloaded and saved one at a time, in the order addProductList
                // queued them.
                productAllList.forEach {
                    // Each product's list holds the image URL at index 0, the price at index 1 and
                    // the category id at index 2. A product whose image comes back null is
                    // skipped entirely.
                    val bitmap = mImageManager.getImageBitmap(it.second[0].toString())
                    if (bitmap!=null){
                        productService.save(Product(
                                0L,
                                it.first,
                                faker.commerce().material(),
                                it.second[1].toString().toDouble(),
                                it.second[1].toString().toDouble()*0.8,
                                mImageManager.saveImage("product", bitmap, "p-"),
                                -1L,
                                faker.number().digits(13),
                                it.second[2].toString().toLong(),
                                0L,
                                null,
                                1L
                        ))
                    }
                }

                // Back on the UI thread because the dialog and the caller's callback may touch
                // views.
                uiThread {
                    // Null when seeding did not start from doSeed, in which case only function
                    // runs.
                    dialog?.dismiss()
                    function()
                }
            }
        }

    }


}
