/*
 * Shows the products returned by ProductService.findAll in a three-column grid, lets the user
 * narrow them by category or by name, opens an editor for new, existing or copied products, and
 * writes a CSV export to a document the user picks. initApp loads the products into baseRows,
 * which stays the unfiltered source. Each filter builds a new list from baseRows and hands it to
 * the adapter through changeData. When the editor returns, baseRows is reloaded and the chosen
 * category, or else the search text, is applied again. The editClick flag blocks a second editor
 * launch until onActivityResult runs.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.ext.getSupportColor
import com.dradalio.libs.ext.getSupportDrawable
import com.dradalio.libs.ext.setAutoFabHind
import com.dradalio.libs.ext.setSupportTint
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.Export
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.RequestCode
import com.dradalio.mojoposlite.ui.product.ProductContract
import com.dradalio.mojoposlite.ui.product.ProductInputActivity
import com.dradalio.mojoposlite.utils.BannerAdsManager
import com.dradalio.mojoposlite.utils.ImageManager

import java.io.BufferedWriter
import java.io.OutputStreamWriter

import kotlinx.android.synthetic.main.activity_product.*
import kotlinx.android.synthetic.main.item_product_grid_with_cost_stock.view.*

import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

class ProductActivity : BaseActivity(), ProductContract.SectionView, View.OnClickListener {

    private lateinit var appSetting: AppSetting
    private lateinit var mProductService: ProductService
    private lateinit var mCategoryService: CategoryService
    private lateinit var mImageManager: ImageManager

    private lateinit var mRecyclerViewAdapter: RecyclerViewAdapter
    /**
     * Holds the product list as last loaded from the service. Filters read from it and never
     * change it, so clearing a filter can restore the list without a new query.
     */
    private var baseRows = arrayListOf<Product>()

    /**
     * Set by edit when the editor is started and cleared at the top of onActivityResult, so a
     * quick double tap on a product or on the add button starts only one editor.
     */
    var editClick:Boolean = false

    private lateinit var searchView: SearchView

    /**
     * Spinner labels: index 0 is the "show all" entry and index i is the name of allCategory[i -
     * 1]. The selection listener relies on this offset.
     */
    private lateinit var categorySpinnerList: ArrayList<String>
    private lateinit var allCategory: List<Category>

    /**
     * The last search text. filterByName() reads it again after the editor returns, so the search
     * survives a reload.
     */
    var textQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)

        supportActionBar?.apply{
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        initApp()
    }

    /**
     * Order matters here: the product service must exist before createRecycleView queries it, and
     * mRecyclerViewAdapter must exist before createSpinner's listener can fire and call changeData
     * on it.
     */
    fun initApp(){

        appSetting = AppSetting(this)

        mProductService = ProductService(this)
        mCategoryService = CategoryService(this)
        mImageManager = ImageManager(this)
        createRecycleView()

        initCategory()

        btn_add.setOnClickListener(this)
        btn_export_csv.setOnClickListener(this)

        val bannerAdsManager = BannerAdsManager(appSetting, ads_view)
        bannerAdsManager.intiAds()

    }

    override fun onClick(view: View?) {
        view?.let{
            when(it.id){
                R.id.btn_add -> add()
                R.id.btn_export_csv -> exportDataByFileName()
            }
        }
    }

    /**
     * Opens the system picker for a new document named "export-" plus today's date string plus
     * ".csv". The chosen URI comes back in onActivityResult under ACTION_CREATE_DOCUMENT.
     */
    private fun exportDataByFileName(){
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply{
            type = "text/*"
            putExtra(Intent.EXTRA_TITLE, "export-"+DateTimeUtils.getAbsoluteTodayDateString()+".csv")
        }
        startActivityForResult(intent, RequestCode.ACTION_CREATE_DOCUMENT)
    }

    /**
     * Replaces only the source list. The adapter keeps showing its old list until a filter passes
     * a new one through changeData.
     */
    fun updateBaseRow(){
        baseRows = mProductService.findAll() as ArrayList<Product>
    }

    /**
     * The first adapter list is the same object as baseRows. Every later filter passes the adapter
     * a new list.
     */
    private fun createRecycleView(){
        baseRows = mProductService.findAll() as ArrayList<Product>
        mRecyclerViewAdapter = RecyclerViewAdapter(baseRows)
        recycler_view.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = GridLayoutManager(context, 3)
            adapter = mRecyclerViewAdapter
        }

        // Links the grid's scrolling to the add button through the library's setAutoFabHind.
        recycler_view.setAutoFabHind(btn_add)
    }

    private fun initCategory(){
        allCategory = mCategoryService.findAll()
        categorySpinnerList = arrayListOf("แสดงทั้งหมด")
        for (category in allCategory){
            categorySpinnerList.add(category.name)
        }
        createSpinner()
    }
    private fun createSpinner(){
        ArrayAdapter<String>(this, R.layout.dropdown_item_white_1line, categorySpinnerList).also{
            it.setDropDownViewResource(
                R.layout.dropdown_item_black_1line
            )
            spinner_category.adapter = it
        }

        spinner_category.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?,
                position: Int, id: Long
            ) {
                // Position 0 shows all of baseRows. Any other position maps to a category id
                // through its label. For example, with categories [Drinks, Food], position 2 is
                // "Food", so only rows whose category_id equals Food's id are shown. Choosing a
                // category does not apply the search text.
                if(position == 0){
                    mRecyclerViewAdapter.changeData(baseRows)
                } else {
                    filterByCategoryId(getCategoryIdByName(categorySpinnerList[position])!!)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Returns the id of the first category with this name, so when two categories share a name,
     * the first one's id is used. It returns null when no category matches, and the callers' !!
     * would then throw.
     */
    fun getCategoryIdByName(name: String): Long? {
        return allCategory.firstOrNull { it.name == name }?.id
    }

    fun filterByName(queryString:String){
        textQuery = queryString
        filterByName()
    }

    /**
     * An empty query shows all of baseRows. Otherwise rows are kept only when their name contains
     * the text, and the match is case-sensitive. This search starts from baseRows and does not
     * apply the chosen category.
     */
    fun filterByName(){
        if(textQuery == ""){
            mRecyclerViewAdapter.changeData(baseRows)
        } else {
            mRecyclerViewAdapter.changeData(baseRows.filter { it.name.contains(textQuery) } as ArrayList<Product>)
        }
    }
    fun filterByCategoryId(category_id:Long) {
        mRecyclerViewAdapter.changeData(baseRows.filter { it.category_id == category_id } as ArrayList<Product>)
    }

    fun add(){
        // An id of 0 tells the editor the row is new, the same value clone sets before reusing a
        // product.
        val newRow: Product = Product(0, "", "", 0.0, 0.0, "", -1, "", null, 0, null, 1)
        edit(newRow)
    }

    /**
     * Changes the passed product object itself, setting its id to 0 and appending a suffix to its
     * name, then opens it in the editor as a new row.
     */
    fun clone(product:Product){
        product.id = 0
        product.name = "${product.name} (ใหม่)"
        edit(product)
    }

    /**
     * Whichever popup item is picked, the product is cloned. Returning true marks the long click
     * as handled.
     */
    fun popupAction(view: View, product:Product):Boolean{
        val popup = PopupMenu(this, view)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                clone(product)
                return true
            }
        })
        popup.inflate(R.menu.popup_menu)
        popup.show()
        return true
    }

    fun edit(product:Product){
        if(!editClick) {
            editClick = true
            val intent = Intent(this, ProductInputActivity::class.java).apply {
                putExtra(ArgumentExtra.ROW, product)
            }
            startActivityForResult(intent, RequestCode.ACTIVITY_PRODUCT_INPUT)
        }
    }

    /**
     * editClick is cleared before any branch runs, so the editor can be opened again whatever
     * result came back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        editClick = false
        when (requestCode) {
            // Request 19 is the product input screen. Glide's disk cache can only be cleared off
            // the main thread, and clearing it lets an edited product image reload instead of the
            // cached file. The list is then reloaded and the chosen category, or else the current
            // name filter, applied again.
            RequestCode.ACTIVITY_PRODUCT_INPUT -> doAsync {
                Glide.get(applicationContext).clearDiskCache()
                activityUiThread {
                    updateBaseRow()
                    if (spinner_category.selectedItemPosition > 0) {
                        filterByCategoryId(getCategoryIdByName(categorySpinnerList[spinner_category.selectedItemPosition])!!)
                    } else {
                        filterByName()
                    }
                }
            }
            // Request 203 is the CSV document picker. resultCode is not checked: a cancelled
            // picker gives a null intent, so the NullPointerException is caught and shown as an
            // error toast, as is a document that cannot be opened or written.
            RequestCode.ACTION_CREATE_DOCUMENT -> try {
                    val uri = intent!!.data!!
                    val output = contentResolver.openOutputStream(uri)
                    val writer = BufferedWriter(OutputStreamWriter(output))
                    val export = Export(this)
                    export.exportByBufferedWriter(writer){
                        Toast.makeText(this, "ส่งออกข้อมูลเสร็จสิ้น", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
                }
        }
        // Passed to the base class after both branches, whatever requestCode was.
        super.onActivityResult(requestCode, resultCode, intent)
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.product, menu)
        // The search view comes from the action_search menu item, so searching works only after
        // the options menu has been created.
        searchView = menu.findItem(R.id.action_search).actionView as androidx.appcompat.widget.SearchView
        searchView.queryHint = getString(R.string.search_product)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Each change to the text filters the list right away. Submitting does nothing
                // more, since the list is already filtered.
                filterByName(newText!!)
                return true
            }
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }
        });

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true for every item. Only the home button acts, and it closes the screen through
     * finish.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = true.also {

        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
    }

    /**
     * Always reports RESULT_OK to the calling screen, with an empty intent, whichever way this
     * screen is closed.
     */
    override fun finish() {
        val returnIntent: Intent? = Intent()
        this.setResult(Activity.RESULT_OK, returnIntent)
        super.finish()
    }
    /**
     * Binds whatever list it was last given. changeData swaps the reference and redraws all cells,
     * so the grid shows either all of baseRows or a filtered copy of it.
     */
    inner class RecyclerViewAdapter(var dataSet: ArrayList<Product>?) : RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {

        fun changeData(arrayListData: ArrayList<Product>){
            dataSet = arrayListData
            notifyDataSetChanged()
        }
        /**
         * Expects dataSet to have been set. In this screen it always gets a list at creation and
         * through changeData.
         */
        override fun getItemCount() = dataSet!!.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder{
            val view = LayoutInflater.from(this@ProductActivity.baseContext).
                    inflate(R.layout.item_product_grid_with_cost_stock, parent, false)
            return ListViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int){
                // Reads the row by position from the list the adapter holds right now.
                val row = dataSet!![position]
                try {
                    // Loads the product image from the app's "product/" image folder. If the load
                    // fails, the ic_cube icon is shown instead, and any exception thrown while
                    // starting the load is ignored so the rest of the cell still binds.
                    Glide.with(this@ProductActivity.baseContext)
                        .load(mImageManager.getImageFilePath("product/${row.image_filename}"))
                        .error(Glide.with(this@ProductActivity.baseContext).load(R.mipmap.ic_cube))
                        .into(rowView.v_image)
                } catch (e: Exception) {
                }
                rowView.v_name.text = row.name
                // An is_show of 1 gets the "shown" background; any other value gets the "not
                // shown" background.
                if(row.is_show == 1L){
                    rowView.v_name.setBackgroundResource(R.color.product_bg_show)
                } else {
                    rowView.v_name.setBackgroundResource(R.color.product_bg_no_show)
                }
                rowView.v_price.text = NumberFormatter.doFormatByCurrencyModel(row.price, appSetting.currencyModel)
                // Cost
                rowView.v_cost.text = NumberFormatter.doFormatByCurrencyModel(row.cost, appSetting.currencyModel)
                // Stock
                if(row.stock_count < 0){
                    // A negative stock_count hides the stock badge. Zero or more shows the count
                    // with thousands grouping, for example 1234 as "1,234".
                    rowView.v_stock_count.visibility = View.GONE
                } else {
                    rowView.v_stock_count.visibility = View.VISIBLE
                    rowView.v_stock_count.text = NumberFormatter.doFormat(row.stock_count.toDouble(), "#,###")
                    // An empty stock is tinted with the warning color and any positive stock with
                    // the textMainCash color, both on the same rounded drawable.
                    if(row.stock_count == 0L){
                        rowView.v_stock_count.background = getSupportDrawable(this@ProductActivity, R.drawable.button_corner_light_blue)?.also {
                            it.setSupportTint(getSupportColor(this@ProductActivity, R.color.warning))}
                    } else {
                        rowView.v_stock_count.background = getSupportDrawable(this@ProductActivity, R.drawable.button_corner_light_blue)?.also {
                            it.setSupportTint(getSupportColor(this@ProductActivity, R.color.textMainCash))}
                    }

                }

                // The listeners capture the position at bind time but read dataSet when clicked,
                // so they act on whatever list the adapter holds at that moment.
                rowView.setOnClickListener{ edit(dataSet!![position]) }
                rowView.setOnLongClickListener{ popupAction(rowView.v_name, dataSet!![position]) }

            }

        }

    }

}
