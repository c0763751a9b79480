/*
 * Shows the cashier's product grid: the product list is narrowed first by the category spinner and
 * then by the search text, and tapping a tile adds one unit of that product to the current bill.
 * onCreateView loads settings, the shared FrontShop state and the presenter, and then initApp
 * builds the adapter, the spinner and the summary before any filtering runs. baseRows holds the
 * full product list and categoryFilterRows holds the spinner's subset. The adapter shows the rows
 * that match the search text or, when none match, the whole subset. Tile quantity badges are read
 * from the current bill's cart, so every cart change ends with notifyDataSetChanged to redraw
 * them.
 */
package com.dradalio.mojoposlite.ui.cashier

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dradalio.libs.NumberFormatter
import com.dradalio.mojoposlite.AppSetting
import com.dradalio.mojoposlite.CashierActivity
import com.dradalio.mojoposlite.CashierHwScanBarcodeActivity
import com.dradalio.mojoposlite.CashierScanBarcodeActivity
import com.dradalio.mojoposlite.MainApplication
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.statics.RequestCode
import com.dradalio.mojoposlite.utils.ImageManager

class ProductPadFragment : Fragment(), ProductPadContract.SectionView {

    private lateinit var thisView: View
    private lateinit var parentActivity: CashierActivity
    private lateinit var mMainApplication: MainApplication
    /**
     * Application-wide shop state whose currentBill cart is read for quantity badges and the
     * "ordered" filter, and written by tile taps; the code dereferences it with !! throughout.
     */
    private var frontShop: FrontShop? = null
    private lateinit var appSetting: AppSetting

    private lateinit var presenter: ProductPadContract.SectionPresenter

    private var mRecyclerViewAdapter: RecyclerViewAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var mImageManager: ImageManager
    private lateinit var productService: ProductService
    private lateinit var categoryService: CategoryService

    /**
     * Replaced wholesale by updateProductList rather than mutated; position 0 of the spinner makes
     * categoryFilterRows point at this same list.
     */
    private var baseRows: ArrayList<Product> = ArrayList()
    private var categoryFilterRows: ArrayList<Product> = ArrayList() // rows ที่กรองตาม category
    private lateinit var allCategory: List<Category>

    private lateinit var categorySpinnerList: ArrayList<String>
    /**
     * Set by a tile tap and reset by clearLastProduct; showSummary displays its name and price.
     */
    private var lastProductAdd: Product? = null
    lateinit var slideDownShow: Animation
    lateinit var slideUpHide: Animation

    var TAG:String = "ProductPadFragment"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        appSetting = AppSetting(context!!)
        parentActivity = activity as CashierActivity
        mMainApplication = activity!!.application as MainApplication
        frontShop = mMainApplication.getFrontShopVariable(activity as Context)

        thisView = inflater.inflate(R.layout.fragment_product_pad, container, false)
        presenter = ProductPadPresenter(this, parentActivity)

        initApp()
        return thisView
    }


    fun initApp() {
        mImageManager = ImageManager(activity!!.applicationContext)
        productService = ProductService(context!!)
        categoryService = CategoryService(context!!)
        // The adapter must exist before clearLastProduct, because filterProduct dereferences
        // mRecyclerViewAdapter with !!; the category spinner too, whose position it reads.
        createRecycleView()
        initCategory()
        // Besides resetting the summary, this performs the first product load, because
        // clearLastProduct ends with updateProductList.
        clearLastProduct()

        thisView.findViewById<LinearLayout>(R.id.filter_layout).findViewById<SearchView>(R.id.search_box)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Every keystroke re-filters categoryFilterRows, so submitting needs no extra work
                // and onQueryTextSubmit just consumes the event.
                override fun onQueryTextChange(newText: String?): Boolean {
                    filterProduct(newText)
                    return true
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

            })

        bindButton()
    }

    /**
     * True when the configuration reports a hardware keyboard as exposed (HARDKEYBOARDHIDDEN_NO);
     * any other value, including undefined, counts as not connected.
     */
    private fun isHardKeyBoardConnected(): Boolean {
        return resources.configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
    }

    private fun bindButton() {
        // A tap picks the scanner activity by keyboard state, while a long press always opens the
        // hardware scanner. Both launch through the activity, so the scan result reaches
        // CashierActivity's onActivityResult, not this fragment.
        thisView.findViewById<ImageView>(R.id.btn_scan_barcode).setOnClickListener {

            if (isHardKeyBoardConnected()) {
                activity!!.startActivityForResult(Intent(activity, CashierHwScanBarcodeActivity::class.java), RequestCode.ACTIVITY_SCAN_BARCODE)
            } else {
                activity!!.startActivityForResult(Intent(activity, CashierScanBarcodeActivity::class.java), RequestCode.ACTIVITY_SCAN_BARCODE)
            }
        }

        thisView.findViewById<ImageView>(R.id.btn_scan_barcode).setOnLongClickListener {
            activity!!.startActivityForResult(Intent(activity, CashierHwScanBarcodeActivity::class.java), RequestCode.ACTIVITY_SCAN_BARCODE)
            true
        }
    }


    fun updateProductList() {

        // The cast requires the returned list to really be an ArrayList, otherwise it throws
        // ClassCastException.
        baseRows = productService.findAllForShow() as ArrayList<Product>

        val categorySpinner = thisView.findViewById<Spinner>(R.id.spinner_category)
        // Reapplying the current spinner position and search query lets a reload keep whatever
        // filter the cashier had on screen.
        val selectedCategoryPosition: Int = categorySpinner.selectedItemPosition

        updateCategoryFilterRows(selectedCategoryPosition)

        val searchInputBox = thisView.findViewById<SearchView>(R.id.search_box)
        filterProduct(searchInputBox.query.toString())

        Log.d("mojodebug", "updateProductList")
    }

    override fun showSummary() {
        // With no last product, the name is set to null, which shows as empty, and the price is
        // formatted from 0.0.
        thisView.findViewById<TextView>(R.id.v_last_product_name).text = lastProductAdd?.name
        var price: Double = 0.0
        if (lastProductAdd != null) {
            price = lastProductAdd!!.price
        }

        thisView.findViewById<TextView>(R.id.v_last_product_price).text =
            NumberFormatter.doFormatByCurrencyModel(price, appSetting.currencyModel!!)

    }

    fun clearLastProduct() {
        lastProductAdd = null
        showSummary()
        updateProductList()
    }

    /**
     * The column count is read from appSetting when this is called, and the lazy delegate is
     * local, so each call builds a new manager.
     */
    private fun getGridLayoutManager(): GridLayoutManager {
        val mGridLayoutManager: GridLayoutManager by lazy {
            GridLayoutManager(context, appSetting.getProductPadColumnNumber())
        }
        return mGridLayoutManager
    }


    private fun createRecycleView() {
        slideDownShow = AnimationUtils.loadAnimation(context, R.anim.slide_down_show)!!
        slideUpHide = AnimationUtils.loadAnimation(context, R.anim.slide_up_hide)!!
        // baseRows is still empty here; the grid's first real content arrives when
        // clearLastProduct calls updateProductList.
        mRecyclerViewAdapter = RecyclerViewAdapter(baseRows)

        recyclerView = thisView.findViewById<View>(R.id.recycler_view) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = getGridLayoutManager()
        recyclerView.adapter = mRecyclerViewAdapter

        thisView.findViewById<LinearLayout>(R.id.filter_layout).visibility = View.VISIBLE
    }


    inner class RecyclerViewAdapter(var dataSet: ArrayList<Product>) : RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {


        /**
         * Only the reference is swapped, so the adapter may share the very list held in
         * categoryFilterRows or baseRows.
         */
        fun changeData(newDataSet: ArrayList<Product>) {
            dataSet = newDataSet
            notifyDataSetChanged()
        }

        // Define Your ListViewHolder
        inner class ListViewHolder(private val rowView: View) :
            RecyclerView.ViewHolder(rowView) {

            private val name: TextView = rowView.findViewById(R.id.v_created_at)
            private val price: TextView = rowView.findViewById(R.id.v_price)
            private val qty: TextView = rowView.findViewById(R.id.v_qty)
            private val image: ImageView = rowView.findViewById(R.id.v_image)


            fun bindView(position: Int) {
                val item = dataSet[position]

                // Image loading errors are swallowed, so a tile still gets its name, price and
                // badge; the placeholder shows until the file loads.
                try {
                    Glide
                        .with(context!!)
                        .load(mImageManager.getImageFilePath("product/${item.image_filename}"))
                        .placeholder(R.drawable.product_placeholder)
                        .into(image)
                } catch (e: Exception) {
                }
                this.name.text = item.name
                this.price.text =
                    NumberFormatter.doFormatByCurrencyModel(item.price, appSetting.currencyModel!!)
                // The badge uses the first cart item with the same product id; for example, a cart
                // line for product 7 with qtyText "2" shows "x 2" on product 7's tile.
                val tmpCartItem = frontShop!!.currentBill!!.cart.cartItems.firstOrNull {
                    it.product != null && it.product!!.id == item.id
                }
                if (tmpCartItem != null) {
                    this.qty.text = "x " + tmpCartItem.qtyText
                    this.qty.visibility = View.VISIBLE
                } else {
                    this.qty.text = ""
                    this.qty.visibility = View.GONE
                }

                // The position is captured at bind time and dataSet is read at click time; the
                // following notifyDataSetChanged rebinds every tile so the badges show the new
                // quantity.
                this.rowView.setOnClickListener {
                    frontShop!!.currentBill!!.addByProduct(fixProductCost(dataSet[position]),1.0 ,"")
                    lastProductAdd = dataSet[position]
                    presenter.pstUpdateUi()
                    parentActivity.doVibrate()
                    notifyDataSetChanged()
                }

                this.rowView.setOnLongClickListener {
                    // A long press opens the quantity dialog instead of adding one unit; after a
                    // save, both the tiles and the activity's UI are refreshed.
                    DialogInputCartItem(activity!!, frontShop, item, object : DialogInputCartItem.OnInputComplete {
                        override fun onSaved() {
                            notifyDataSetChanged()
                            parentActivity.presenter.updateUi()
                        }

                    }).show()
                    true
                }
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ListViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_product_pad_grid, parent, false)
        )

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ListViewHolder, position: Int) = holder.bindView(position)


        /**
         * Mutates the product in place, so the filled-in cost stays on the shared object. With
         * percentCost 60 and price 50.0, a cost of 0.0 becomes 60 * 0.01 * 50.0 = 30.0, and any
         * nonzero cost is left as is.
         */
        fun fixProductCost(product: Product): Product {
            if (product.cost == 0.0) {
                product.cost = appSetting.percentCost * 0.01 * product.price
            }
            return product
        }
    }

    fun filterProduct(textQuery: String?) {
        // Matching is a case-sensitive substring test. An empty query matches every row, and a
        // null query matches none.
        val newRows = categoryFilterRows.filterTo(ArrayList<Product>()) { it -> textQuery != null && it.name.contains(textQuery) }
        // When nothing matches, the grid falls back to the whole category subset instead of going
        // blank; a query of "xyz" with no hits therefore shows every row of the selected category.
        if (newRows.size > 0) {
            mRecyclerViewAdapter!!.changeData(newRows)
        } else {
            mRecyclerViewAdapter!!.changeData(categoryFilterRows)
        }
    }


    /**
     * Rebuilds the spinner from the database; createSpinner then reapplies the saved position.
     */
    fun updateCategorySpinner() {
        initCategory()
    }

    private fun initCategory() {
        allCategory = categoryService.findAll()

        // Positions 0 ("all") and 1 ("ordered") are fixed, and real categories start at position
        // 2, which is the layout updateCategoryFilterRows depends on.
        categorySpinnerList = arrayListOf(getString(R.string.all), getString(R.string.ordered))
        for (i in allCategory) {
            categorySpinnerList.add(i.name)
        }

        createSpinner()
    }

    private fun createSpinner() {

        // The closed spinner uses the platform one-line layout, and its open list uses the app's
        // own dropdown row layout.
        val adapter = ArrayAdapter<String>(context!!, android.R.layout.simple_dropdown_item_1line, categorySpinnerList)
        adapter.setDropDownViewResource(R.layout.dropdown_item_black_1line)

        val spinner = thisView.findViewById<Spinner>(R.id.spinner_category)
        spinner.adapter = adapter

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                updateCategoryFilterRows(position)

                val searchInputBox = thisView.findViewById<SearchView>(R.id.search_box)
                filterProduct(searchInputBox.query.toString())
                // The position is stored in the application object, so a recreated fragment
                // reopens on the same category.
                mMainApplication.setLastCategoryPosition(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        spinner.setSelection(mMainApplication.lastCategoryPosition)
    }

    /**
     * update categoryFilterRows ตามตำแหน่งที่เลือกใน category spinner
     */
    fun updateCategoryFilterRows(selectedCategoryPosition: Int) {
        // Shares the baseRows reference rather than copying it.
        if (selectedCategoryPosition == 0) {
            categoryFilterRows = baseRows
        } else if (selectedCategoryPosition == 1) {
            // "Ordered" lists cart products with a quantity above zero, in cart order; a product
            // that appears on two cart lines is listed twice.
            val orderedRows: ArrayList<Product> = ArrayList()

            for (i in 0 until frontShop!!.currentBill!!.cart.cartItems.count()) {
                val cartItem = frontShop!!.currentBill!!.cart.cartItems[i]

                if (cartItem.product != null && cartItem.qty > 0) {
                    orderedRows.add(cartItem.product!!)
                }
            }
            categoryFilterRows = orderedRows
        } else {
            // The spinner labels were built from allCategory, so the name lookup finds a category;
            // when two categories share a name, the first one's id is used.
            val selectedName: String = categorySpinnerList[selectedCategoryPosition]
            val categoryId: Long? = getCategoryIdByName(selectedName)
            filterProductByCategoryId(categoryId!!)
        }
    }

    /**
     * ค้นหา id หมวดหมู่ โดยใช้ชื่อ
     */
    private fun getCategoryIdByName(name: String): Long? {
        return allCategory.firstOrNull { it.name == name }?.id
    }

    /**
     * กรอง baseRows ตาม category id แล้วเก็บไว้ใน categoryFilterRows
     */
    fun filterProductByCategoryId(category_id: Long) {

        // filterTo builds a new list, so baseRows is left unchanged.
        categoryFilterRows = baseRows.filterTo(ArrayList<Product>()) { it -> it.category_id == category_id }
    }

    fun updateCategoryList() {

    }
}
