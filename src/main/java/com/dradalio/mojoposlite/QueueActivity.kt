/*
 * Shows the bills held by the shared FrontShop as a list, where the user can switch to a bill, add
 * or edit one through DialogInputQueue, delete a bill that is not current, or clear the other
 * bills from the menu. The adapter reads the list returned by frontShop.shopBills, and each change
 * is made through FrontShop first and then followed by notifyDataSetChanged. Choosing a bill or
 * creating one ends the screen, and the overridden finish sets RESULT_OK with an empty Intent on
 * each path that goes through it.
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dradalio.libs.DrawableMarker
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.ext.getSupportColor
import com.dradalio.libs.ext.setAutoFabHind
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.components.ShopBill
import com.dradalio.mojoposlite.ui.queue.DialogInputQueue
import com.dradalio.mojoposlite.ui.queue.QueueContract
import org.jetbrains.anko.backgroundColor

class QueueActivity : AppCompatActivity(), QueueContract.SectionView {
    private lateinit var recyclerViewAdapter: RecyclerViewAdapter
    private lateinit var recyclerView: RecyclerView

    private lateinit var frontShop: FrontShop
    lateinit var appSetting: AppSetting

    private var rootView: View? = null

    private val layoutItemId: Int
        get() = R.layout.item_queue_linear

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_queue)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        appSetting = AppSetting(this)

        // Must run before createRecycleView, which hands frontShop.shopBills to the adapter and
        // would otherwise hit an uninitialized lateinit.
        frontShop = (application as MainApplication).getFrontShopVariable(this)
        createRecycleView()
    }

    private fun createRecycleView() {
        val dataValue = frontShop.shopBills

        recyclerViewAdapter = RecyclerViewAdapter(dataValue)
        recyclerView = findViewById(R.id.recycler_view)

        // apply setHasFixedSize(true)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = recyclerViewAdapter

        val fab = findViewById<FloatingActionButton>(R.id.btn_add)
        recyclerView.setAutoFabHind(fab)

        findViewById<FloatingActionButton>(R.id.btn_add).setOnClickListener {
            add()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.queue, menu)
        return true
    }

    fun add() {
        openDialogInput(null)
    }

    /**
     * add passes null and a long-press passes the row index. The onCreated callback closes the
     * screen with RESULT_OK, while onUpdated only redraws the list.
     */
    internal fun openDialogInput(position: Int?) {
        DialogInputQueue(
            this, frontShop,
            object : DialogInputQueue.OnInputComplete {
                override fun onCreated() {
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onUpdated() {
                    recyclerViewAdapter.notifyDataSetChanged()
                }
            },
            position
        ).show()

    }

    inner class RecyclerViewAdapter(
        val items: ArrayList<ShopBill>
    ) : RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewAdapter.ListViewHolder {
            return ListViewHolder(
                LayoutInflater.from(this@QueueActivity.baseContext)
                    .inflate(layoutItemId, parent, false)
            )
        }

        /**
         * The click listeners capture the position at bind time. Because every change here calls
         * notifyDataSetChanged, rows are rebound and the captured index is refreshed. A tap
         * selects that bill and closes the screen.
         */
        override fun onBindViewHolder(holder: RecyclerViewAdapter.ListViewHolder, position: Int) {
            holder.bindView(position)
            holder.itemView.setOnClickListener {
                frontShop.selectBill(position)
                setResult(Activity.RESULT_OK)
                finish()
            }
            holder.itemView.setOnLongClickListener {
                openDialogInput(position)
                // Returning true consumes the long-press, so the tap listener does not also select
                // the bill and finish.
                true
            }
        }


        inner class ListViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {

            fun bindView(position: Int) {
                this@QueueActivity.bindView(items, position, rowView)

            }
        }
    }

    /**
     * The row text is set in both branches below, so the final text is the bill name, with the
     * current-customer label added for the current bill.
     */
    private fun bindView(items: ArrayList<ShopBill>, position: Int, rowView: View) {
        val item = items[position]

        val vName = rowView.findViewById<TextView>(R.id.v_name)
        vName.text = item.getItemCountString()


        val vAmount = rowView.findViewById<TextView>(R.id.v_amount)
        vAmount.text = NumberFormatter.doFormatByCurrencyModel(item.cart.total, appSetting.currencyModel)

        val vImage = rowView.findViewById<AppCompatImageView>(R.id.v_image)
        vImage.setImageBitmap(DrawableMarker(this).getDrawableCustomerBitmap(item.color, 70, 8))

        // The current bill is highlighted and cannot be deleted
        if (frontShop.currentBill == frontShop.shopBills[position]) {
            // The current bill is found by comparing it against shopBills at this position, not
            // against the item list the adapter holds.
            rowView.findViewById<TextView>(R.id.v_name).text = item.name + " (" + getString(R.string.current_customer) + ")"
            rowView.findViewById<AppCompatImageView>(R.id.btn_delete).visibility = View.GONE
            rowView.findViewById<LinearLayout>(R.id.v_container).backgroundColor = getSupportColor(this, R.color.customer_bg_active)
        } else {
            // Row views are recycled, so both branches reset the delete button and background.
            // Without this, a row that was once current would keep its hidden button or highlight.
            rowView.findViewById<AppCompatImageView>(R.id.btn_delete).visibility = View.VISIBLE
            rowView.findViewById<LinearLayout>(R.id.v_container).background = null
            vName.text = item.name
            // The delete listener is only set here. The current row's button is hidden, so a stale
            // listener on it cannot be tapped.
            rowView.findViewById<AppCompatImageView>(R.id.btn_delete).setOnClickListener { deleteItem(position) }
        }


    }


    /**
     * Removes the bill by index and then redraws every row, which also rebinds the listeners with
     * the shifted indices.
     */
    private fun deleteItem(position: Int) {
        frontShop.removeBillAt(position)
        recyclerViewAdapter.notifyDataSetChanged()

    }


    /**
     * Runs from the reset menu item. FrontShop decides which bills remain, and the whole list is
     * then redrawn.
     */
    fun deleteOtherItems() {
        frontShop.clearOtherBills()
        recyclerViewAdapter.notifyDataSetChanged()

    }

    /**
     * Returns true for any item, including ids not matched here. The Up button simply finishes the
     * screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item?.itemId) {
            android.R.id.home -> finish()
            R.id.menu_reset -> deleteOtherItems()
        }
        return true
    }


    /**
     * Sets RESULT_OK with an empty Intent before closing, so the caller sees that result on each
     * exit through finish.
     */
    override fun finish() {
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        super.finish()
    }
}
