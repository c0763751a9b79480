/*
 * Shows the cart lines of the current bill in a list and lets the user edit or delete a line
 * through a dialog. The list, the total label and the dialog all work on the same FrontShop object
 * taken from MainApplication, so they share one currentBill cart. After a dialog change, updateUi
 * redraws the rows and the total. Every way out of the screen (the back button, the Up button and
 * system back) goes through finish, which returns RESULT_OK.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dradalio.libs.NumberFormatter
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.ui.checkout.DialogEditCartItem
import com.dradalio.mojoposlite.utils.ImageManager

class CartActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: RecyclerViewAdapter
    /**
     * Holds the shared bill. Each read uses currentBill!!, so the screen throws a
     * NullPointerException if no bill is open.
     */
    private lateinit var frontShop: FrontShop
    private lateinit var appSetting: AppSetting
    private lateinit var productService: ProductService
    private lateinit var mBillService: BillService
    private lateinit var mImageManager: ImageManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cart)
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        initApp()
    }

    private fun initApp() {
        appSetting = AppSetting(this)
        productService = ProductService(applicationContext)
        mBillService = BillService(applicationContext)
        val mainApplication = application as MainApplication
        frontShop = mainApplication.getFrontShopVariable(this)
        // The total is read from cart.total here and again in updateUi. It is never computed from
        // the rows in this class.
        findViewById<TextView>(R.id.v_text_sum).text = NumberFormatter
            .doFormatByCurrencyModel(frontShop.currentBill!!.cart.total, appSetting.currencyModel)
        createRecycleView()
        initButton()
        // This is assigned after the adapter is attached. Rows bind only during the layout pass
        // after onCreate returns, so bindView finds it set.
        mImageManager = ImageManager(applicationContext)
    }

    private fun initButton() {
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * All exits end here, so the caller always gets RESULT_OK with an empty intent. It cannot tell
     * from the result whether the cart changed.
     */
    override fun finish() {
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        super.finish()
    }

    private fun createRecycleView() {
        this@CartActivity.recyclerViewAdapter = RecyclerViewAdapter()
        recyclerView = findViewById(R.id.v_recycler_view_main)
        recyclerView.let {
            it.setHasFixedSize(true)
            it.isNestedScrollingEnabled = false
            it.layoutManager = LinearLayoutManager(this.baseContext)
            it.adapter = recyclerViewAdapter
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                finish()
            }
        }
        // Returns true for every item, even ids that are not handled, so no menu event reaches the
        // superclass.
        return true
    }

    /**
     * The dialog gets both the bill and the item. Changes made in the callback update the CartItem
     * object in the cart's own list.
     */
    fun openDialogEdit(cartItem: CartItem) {
        val dialog = DialogEditCartItem(this, frontShop.currentBill!!, cartItem, object: DialogEditCartItem.OnDialogClick {
            override fun onPositiveClick(productName: String, qty: Double, description: String) {
                cartItem.name = productName
                cartItem.qty = qty
                cartItem.description = description
                // Price and cost are per unit, and these three totals are recomputed from the new
                // qty. For example, cost 2.5, price 4 and qty 3 give amountCost 7.5, amount 12 and
                // profit 4.5.
                cartItem.amountCost = cartItem.cost * qty
                cartItem.amount = cartItem.price * qty
                cartItem.profit = cartItem.amount - cartItem.amountCost
                updateUi()
            }

            // Cancelling leaves the item as it was, so nothing is redrawn.
            override fun onNegativeClick() {
            }

            // Only refreshes the views. Any change to the cart itself has to come from the dialog.
            override fun onDeleteClick() {
                updateUi()
            }
        })
        dialog.show()
    }

    private fun updateUi() {
        // A full refresh is used because a delete shifts the positions of every later row.
        this@CartActivity.recyclerViewAdapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.v_text_sum).text = NumberFormatter
            .doFormatByCurrencyModel(frontShop.currentBill!!.cart.total, appSetting.currencyModel)
    }

    /**
     * Reads cartItems live on each call and keeps no copy. The item count and each row follow
     * whatever the shared cart holds at that moment.
     */
    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {
        override fun getItemCount(): Int {
            return frontShop.currentBill!!.cart.cartItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_checkout_content_linear, parent, false)
            return ListViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {
            private val productName = rowView.findViewById<TextView>(R.id.v_product_name)
            private val productImage = rowView.findViewById<ImageView>(R.id.v_product_image)
            private val priceQty = rowView.findViewById<TextView>(R.id.v_text_price_qty)
            private val amount = rowView.findViewById<TextView>(R.id.v_text_amount)

            fun bindView(position: Int) {
                // The position comes from the adapter, so it must still be valid in the live list.
                // Otherwise the get throws.
                val item = frontShop.currentBill!!.cart.cartItems[position]
                // A line without a product, like an image that fails to load, shows ic_cube; the
                // catch lets the text fields still bind.
                try {
                    Glide.with(applicationContext)
                        .load(item.product?.let { mImageManager.getImageFilePath("product/${it.image_filename}") })
                        .error(Glide.with(applicationContext)
                        .load(R.mipmap.ic_cube)).into(productImage)
                } catch (e: Exception) {
                }

                productName.text = item.name
                // Shows the unit price, two spaces, "x" and the item's own qtyText. The amount on
                // the next line is the stored amount, not recomputed here.
                priceQty.text = String.format("%s  x %s",
                    NumberFormatter.doFormatByCurrencyModel(item.price, appSetting.currencyModel),
                    item.qtyText)
                amount.text = NumberFormatter.doFormatByCurrencyModel(item.amount, appSetting.currencyModel)
                // The listener is set again on each bind. This way a recycled row opens the dialog
                // for the item it currently shows.
                rowView.setOnClickListener {
                    this@CartActivity.openDialogEdit(item)
                }

            }


        }
    }


}
