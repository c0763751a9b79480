/*
 * Reads barcodes typed into a focused text field and adds the matching products to the cart of the
 * current bill shared through MainApplication. When the Enter key is released, the field's text
 * goes to addProduct, which looks the code up through ProductService on a background thread and
 * plays one of two beeps. On a match it appends a one-unit CartItem on the UI thread, then
 * refreshes the list and the title total. The list is backed by the cart's own cartItems list
 * through an inner adapter whose rows can remove an item by position. The Up arrow and Back both
 * close the screen with RESULT_OK.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dradalio.libs.NumberFormatter
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.utils.ImageManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CashierHwScanBarcodeActivity : AppCompatActivity() {
    private lateinit var mImageManager: ImageManager
    private var mRecyclerViewAdapter: RecyclerViewAdapter? = null
    /**
     * Obtained from MainApplication in onCreate; currentBill is force-unwrapped throughout, so a
     * bill must already exist when this screen opens.
     */
    internal lateinit var frontShop: FrontShop
    /**
     * Both players are created in initBeepSound and released in onDestroy; beep and beepMiss use
     * !!, so they throw if a player is still null.
     */
    var beepOk: MediaPlayer? = null
    var beepMiss: MediaPlayer? = null
    private lateinit var appSetting: AppSetting
    val TAG = "CashierHWScanBarcode"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hw_scan_barcode)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        title = getString(R.string.scan_barcode)

        appSetting = AppSetting(this)

        // Must be assigned before initApp, because createRecycleView reads this bill's cart.
        frontShop = ((application as MainApplication)).getFrontShopVariable(this)
        initApp()
    }

    private fun initApp() {
        //
        // init image manager
        //
        mImageManager = ImageManager(applicationContext)

        //
        // init product service
        //
        mProductService = ProductService(this)
        initCodeInput()
        createRecycleView()

        initBeepSound()
    }

    private fun initCodeInput() {
        //
        // focus barcode input
        //
        findViewById<EditText>(R.id.v_barcode_input).requestFocus()

        //
        // key listener in ui
        //
        findViewById<EditText>(R.id.v_barcode_input).setOnKeyListener { view, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                // Only Enter and the digits 0 to 9 are mapped; every other key maps to an empty
                // string and falls through.
                val keyPress = when (keyCode) {
                    KeyEvent.KEYCODE_ENTER -> "enter"
                    KeyEvent.KEYCODE_0 -> "0"
                    KeyEvent.KEYCODE_1 -> "1"
                    KeyEvent.KEYCODE_2 -> "2"
                    KeyEvent.KEYCODE_3 -> "3"
                    KeyEvent.KEYCODE_4 -> "4"
                    KeyEvent.KEYCODE_5 -> "5"
                    KeyEvent.KEYCODE_6 -> "6"
                    KeyEvent.KEYCODE_7 -> "7"
                    KeyEvent.KEYCODE_8 -> "8"
                    KeyEvent.KEYCODE_9 -> "9"
                    else -> ""
                }
                // This runs only on key release, so key-down events still reach the EditText.
                // Enter triggers the lookup and is consumed; digit releases are consumed after
                // logging.
                when (keyPress) {
                    "enter" -> {
                        Log.d(TAG, "keycode " + keyCode.toString())
                        onEnterCode()
                        return@setOnKeyListener true
                    }
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" -> {
                        Log.d(TAG, "keycode " + keyCode.toString())
                        return@setOnKeyListener true
                    }
                    else -> {
                    }

                }
                Log.d(TAG, "keycode " + keyCode.toString())
            }
            // Reached for key-down events and for unmapped keys, leaving them to the default
            // handling.
            false
        }

    }

    /**
     * The text is captured as a String before the field is cleared. This means the asynchronous
     * lookup is unaffected, and the next scan starts in an empty field.
     */
    private fun onEnterCode() {
        val barcodeInput = findViewById<EditText>(R.id.v_barcode_input)

        addProduct(barcodeInput.text.toString())
        findViewById<EditText>(R.id.v_barcode_input).setText("")
    }

    /**
     * MediaPlayer.create may return null if a sound cannot be prepared, which would make the later
     * !! calls throw.
     */
    fun initBeepSound() {
        beepOk = MediaPlayer.create(this, R.raw.beep_ok)
        beepMiss = MediaPlayer.create(this, R.raw.beep_miss)
    }


    internal fun beep() {
        beepOk!!.start()
    }

    internal fun beepMiss() {
        beepMiss!!.start()
    }

    override fun onDestroy() {
        beepOk?.release()
        beepMiss?.release()
        super.onDestroy()
    }

    private lateinit var mProductService: ProductService

    private fun addProduct(code: String) {
        // The barcode lookup runs off the main thread; the cart change and the list and title
        // refresh are posted back to the UI thread, which draws the list.
        doAsync {
            // A null result means no product matched, which takes the miss path.
            var product = mProductService.findByBarcode(code)
            if (product != null) {
                beep()
                val cost = product.cost
                val price = product.price
                // Builds a one-unit item whose margin argument is price minus cost; for cost 30
                // and price 50 that value is 20.
                val cartItem = CartItem(product.name, cost, price, 1.0, cost, price, price - cost, "", product)
                uiThread {
                    // The cart is changed on the UI thread, the same thread that draws the adapter
                    // reading this list.
                    frontShop.currentBill!!.cart.addItem(cartItem)
                    updateUi()
                }
            } else {
                // Plays the miss beep from the background thread, then shows the not-found toast
                // on the UI thread.
                beepMiss()
                uiThread {
                    Toast.makeText(this@CashierHwScanBarcodeActivity.applicationContext, "ไม่มีข้อมูลสินค้าตัวนี้", Toast.LENGTH_SHORT).show()
                }
            }


        }
    }

    /**
     * Points the adapter at the cart list again, forcing a full redraw. It then sets the title to
     * the cart total, formatted by the configured currency model into the scan_purchases_s string.
     */
    fun updateUi() {
        mRecyclerViewAdapter!!.changeData(frontShop.currentBill!!.cart.cartItems)
        val totalString = String.format(
                getString(R.string.scan_purchases_s),
                NumberFormatter.doFormatByCurrencyModel(frontShop.currentBill!!.cart.total, appSetting.currencyModel))

        setTitle(totalString)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle arrow click here
        if (item.itemId == android.R.id.home) {
            // The result intent carries no extras, so the caller must read any cart changes from
            // the shared front-shop object.
            val returnIntent = Intent()
            setResult(Activity.RESULT_OK, returnIntent)
            finish() // close this activity and return to previous activity (if there is any)
        }

        // Returns true for every item, so other menu items count as handled without any action.
        return true
    }

    override fun onBackPressed() {

        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        finish() // close this activity and return to previous activity (if there is any)

    }

    private fun createRecycleView() {

        // The adapter holds the cart's list itself rather than a copy made here, so removals in
        // deleteCartItem change what it displays.
        val listData = frontShop.currentBill!!.cart.cartItems
        mRecyclerViewAdapter = RecyclerViewAdapter(listData)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        val layoutManager = LinearLayoutManager(baseContext)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mRecyclerViewAdapter
    }

    fun deleteCartItem(position: Int) {
        // Ignores positions at or past the end. With three items, position 3 does nothing. The
        // title total is not refreshed on this path.
        if (position < frontShop.currentBill!!.cart.cartItems.size) {
            frontShop.currentBill!!.cart.cartItems.removeAt(position)

            mRecyclerViewAdapter!!.changeData(frontShop.currentBill!!.cart.cartItems)

        }
    }

    inner class RecyclerViewAdapter(var dataSet: ArrayList<CartItem>) : RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {

        /**
         * Swaps in the given list and redraws every row, which also rebinds each row's delete
         * position.
         */
        fun changeData(cartItems: ArrayList<CartItem>) {
            dataSet = cartItems
            this.notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_scan_barcode_linear, parent, false)
            return ListViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {

            private val productName: TextView = rowView.findViewById(R.id.v_product_name)
            private val productImage: ImageView = rowView.findViewById(R.id.v_product_image)
            private val priceQty: TextView = rowView.findViewById(R.id.v_text_price_qty)
            private val amount: TextView = rowView.findViewById(R.id.v_text_amount)

            fun bindView(i: Int) {
                // Reads the row at index i straight from the current dataSet.
                val item = dataSet[i]


                // Loads the product image from the managed product folder and falls back to the
                // ic_cube icon on load error. Any exception thrown here, including from the !! on
                // a null product, is swallowed so the text fields still bind.
                try {
                    Glide.with(this@CashierHwScanBarcodeActivity.applicationContext)
                            .load(mImageManager.getImageFilePath("product/" + item.product!!.image_filename))
                            .error(Glide.with(this@CashierHwScanBarcodeActivity.applicationContext).load(R.mipmap.ic_cube))
                            .into(productImage)
                } catch (ignored: Exception) {
                }

                productName.text = item.name

                val price = NumberFormatter.doFormatByCurrencyModel(item.price, appSetting.currencyModel)

                // The quantity is printed as stored, for example 50.00 x 1.0.
                val priceText = String.format("%s x %s",
                        price,
                        item.qty)

                priceQty.text = priceText

                // The line amount is price times quantity; 50 with quantity 2.0 gives 100 before
                // formatting.
                val amountText = NumberFormatter.doFormatByCurrencyModel(item.price * item.qty, appSetting.currencyModel)
                amount.text = amountText

                //
                // set delete action
                //
                rowView.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
                    // Uses the index captured at bind time. After a delete, changeData rebinds
                    // every row, so the remaining rows get their new indexes.
                    deleteCartItem(i)
                }


            }


        }
    }
}
