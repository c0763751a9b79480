/*
 * Shows one saved bill passed in through the launching Intent: its income, profit or loss,
 * discount and payment method in header views, and its line items in a RecyclerView filled from
 * BillDetailService. onCreate builds the services and reads the bill first, because initApp and
 * createRecycleView both dereference it. initApp fills the header and sets up ads and an optional
 * Bluetooth printer, and createRecycleView then loads the rows. The options menu prints the bill
 * in the background through PrintBuilder, or deletes it after a confirmation dialog, and every
 * exit goes through the overridden finish, which reports RESULT_OK to the caller.
 */
package com.dradalio.mojoposlite

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.bumptech.glide.Glide
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.bluetoothprinter.BluetoothPrinterManager
import com.dradalio.libs.bluetoothprinter.BluetoothPrinterProfile
import com.dradalio.libs.bluetoothprinter.PrintBuilder
import com.dradalio.libs.ext.getSupportColor
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.database.BillDetail
import com.dradalio.mojoposlite.database.services.BillDetailService
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.PaymentMethod
import com.dradalio.mojoposlite.utils.BannerAdsManager
import com.dradalio.mojoposlite.utils.ImageManager

import kotlinx.android.synthetic.main.activity_bill_detail_report.*
import kotlinx.android.synthetic.main.item_bill_detail_report_linear.view.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BillDetailReportActivity : AppCompatActivity(), View.OnClickListener, LifecycleOwner {

    private val TAG = "BillDetailReport"

    private lateinit var mBillDetailService: BillDetailService
    private lateinit var mBillService: BillService
    private lateinit var mProductService: ProductService
    /**
     * A new dialog is built each time the delete action is chosen, and nothing reads this field
     * before that.
     */
    lateinit var confirmDeleteDialog: SweetAlertDialog

    private lateinit var appSetting: AppSetting

    private val linearLayoutManager: LinearLayoutManager by lazy { LinearLayoutManager(this) }
    private lateinit var recyclerViewAdapter: RecyclerViewAdapter
    /**
     * Nullable, but initApp and createRecycleView use it with !!, so opening this screen without
     * the BILL extra throws during onCreate.
     */
    private var bill: Bill? = null

    /**
     * Stays null when building the manager throws in initApp, so setupPrinter and printBill check
     * it before use.
     */
    var mBluetoothPrinterManager: BluetoothPrinterManager? = null

    private lateinit var mImageManager: ImageManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_detail_report)

        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        mBillDetailService = BillDetailService(applicationContext)
        mBillService = BillService(applicationContext)
        mProductService = ProductService(applicationContext)

        bill = intent.getParcelableExtra<Bill>(ArgumentExtra.BILL)
        initApp()
        createRecycleView()
    }

    /**
     * The when has no branches, so any click sent here does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {

        }
    }

    private fun initApp() {
        appSetting = AppSetting(this)

        // Any exception while building the printer manager is dropped, which leaves
        // mBluetoothPrinterManager null, so the screen still opens but printing only shows a
        // toast. Adding the manager as a lifecycle observer lets it follow this activity's
        // lifecycle events.
        try {
            val manager = BluetoothPrinterManager(
                this,
                appSetting.getReceiptPrinterPaperSize()
            )
            lifecycle.addObserver(manager)
            Log.d(TAG, manager.stateConnect.value)
            mBluetoothPrinterManager = manager
        } catch (e: Exception) {
        }

        mImageManager = ImageManager(applicationContext)

        title = "รายละเอียด บิล"

        v_income_currency.text = NumberFormatter.doFormatByCurrencyModel(bill!!.money_income, appSetting.currencyModel)
        var formattedProfit = NumberFormatter.doFormatByCurrencyModel(bill!!.money_profit, appSetting.currencyModel)
        // Only a negative profit takes the loss label and error colour, so a profit of exactly 0
        // is shown as profit in green.
        if (bill!!.money_profit < 0) {
            v_profit.text = String.format(getString(R.string.loss) + " : %s", formattedProfit);
            v_profit.setTextColor(getSupportColor(this, R.color.error_stroke_color))
        } else {
            v_profit.text = String.format(getString(R.string.profit) + " : %s", formattedProfit);
            v_profit.setTextColor(getSupportColor(this, R.color.main_green_stroke_color))
        }
        // The total-and-discount line appears only for a positive discount; a zero or negative
        // discount hides the view entirely.
        if(bill!!.money_discount > 0) {
            v_details.text = String.format("มุลค่า %s ลด %s",
                NumberFormatter.doFormatByCurrencyModel(bill!!.money_total, appSetting.currencyModel),
                NumberFormatter.doFormatByCurrencyModel(bill!!.money_discount, appSetting.currencyModel)
            )
        } else {
            v_details.visibility =  View.GONE
        }

        // Any payment method other than "prompt_pay" and "lugent_pay" is displayed as cash.
        if(bill!!.payment_method == PaymentMethod.PROMPT_PAY) {
            v_payment_method.text = getString(R.string.prompt_pay)
            v_payment_method.setTextColor(getSupportColor(this, R.color.text_prompt_pay))
        } else if (bill!!.payment_method == PaymentMethod.LUGENT_PAY) {
            v_payment_method.text = getString(R.string.lugent_pay)
            v_payment_method.setTextColor(getSupportColor(this, R.color.text_lugent))
        } else {
            v_payment_method.text = getString(R.string.cash)
            v_payment_method.setTextColor(getSupportColor(this, R.color.text_cash))
        }

        BannerAdsManager(appSetting, ads_view).intiAds()

        // Runs last because it needs both appSetting and the manager from the try block above.
        setupPrinter()
    }

    override fun onBackPressed() {
        onClickBack()
    }

    private fun onClickBack() {
        finish()
    }

    /**
     * The delete call runs only when a bill is present, but the result is set and the screen
     * closes either way.
     */
    private fun deleteBill() {
        if (bill != null) {
            mBillService.delete(bill!!.id)
        }
        setResult(RESULT_OK, Intent())
        finish()
    }

    private fun createRecycleView() {
        // The loaded rows are also added to the bill's cart, so the same bill object later handed
        // to printBill carries its items.
        val billDetailList: List<BillDetail> = mBillDetailService.findByBillAll(bill!!.id)
        bill!!.cart.addItems(billDetailList)
        recyclerViewAdapter = RecyclerViewAdapter(billDetailList)
        // The list given to the adapter is never changed after this point, which fits
        // setHasFixedSize.
        recycler_view.setHasFixedSize(true)
        recycler_view.isNestedScrollingEnabled = false
        recycler_view.layoutManager = linearLayoutManager
        recycler_view.adapter = recyclerViewAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.bill_detail_report, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item parameter is non-null, so this block always runs. The method returns true for
        // every item, including ones not matched below, so each selection is reported as handled.
        item?.let {
            when (it.itemId) {
                R.id.action_print_bill -> {
                    if (bill != null)
                        printBill(bill!!)
                }
                R.id.action_delete_sweep -> {
                    // Only the confirm button is given a listener: it dismisses the dialog and
                    // then calls deleteBill, while cancel gets only its text.
                    confirmDeleteDialog = SweetAlertDialog(
                        this,
                        SweetAlertDialog.WARNING_TYPE
                    )
                        .setTitleText(baseContext.getString(R.string.warning))
                        .setContentText(getString(R.string.you_want_to_delete_this_bill))
                        .setConfirmText(baseContext.getString(R.string.yes))
                        .setCancelText(baseContext.getString(R.string.no))
                        .setConfirmClickListener {
                            it.dismissWithAnimation()
                            deleteBill()
                        }
                    confirmDeleteDialog.show()
                }
                android.R.id.home -> {
                    finish()
                }
            }
        }
        return true
    }

    /**
     * Every exit, including back, the home button and deleteBill, ends here. The caller therefore
     * always gets RESULT_OK with an empty Intent and cannot tell a deletion from a plain return by
     * the result code alone.
     */
    override fun finish() {
        setResult(RESULT_OK, Intent())
        super.finish()
    }

    private fun setupPrinter() {
        // Runs only when a manager exists and a printer address is saved. It takes the first
        // device from getBluetoothList whose address matches; if none matches, no printer is
        // initialized. The callback given to initPrinter ignores both of its arguments.
        if (mBluetoothPrinterManager != null && appSetting.bluetoothPrinterAddress != "") {
            val device = mBluetoothPrinterManager?.getBluetoothList()?.firstOrNull {
                it.address == appSetting.bluetoothPrinterAddress
            }
            // Start initialize printer
            device?.let {
                mBluetoothPrinterManager!!.initPrinter(
                    BluetoothPrinterProfile(it.name, it.address),
                    { _, _ ->
                    }
                )
            }
        }
    }

    /**
     * The print mode is read on the main thread before work starts. The print command is built on
     * a background thread, and its completion callback switches back to the UI thread to call
     * doPrint, whose message is shown as a toast. The try/catch wraps only the scheduling of
     * doAsync, so errors thrown later inside the background block are not caught here.
     */
    private fun printBill(row: Bill) {
        if (mBluetoothPrinterManager == null) {
            Toast.makeText(this, "ยังไม่ได้ตั้งค่าเครื่องพิมพ์", Toast.LENGTH_SHORT).show()
            return
        }
        val printMode = appSetting.getReceiptPrinterPrintMode()
        try {

            doAsync {
                val shopName = appSetting.shopName
                val shopHeader = appSetting.receiptHeader
                PrintBuilder.makePrintCommand(
                    baseContext,
                    shopName, shopHeader,
                    mBluetoothPrinterManager!!,
                    row,
                    appSetting.receiptSummaryItem,
                    appSetting.currencyModel,
                    printMode
                ) {
                    uiThread {
                        mBluetoothPrinterManager!!.doPrint { _, message ->
                            Toast.makeText(this@BillDetailReportActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Error", e)
        }
    }

    /**
     * Binds one row per BillDetail from the list loaded in createRecycleView.
     */
    inner class RecyclerViewAdapter(private var billDetails: List<BillDetail>) :
        RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {

        override fun getItemCount(): Int {
            return billDetails.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val inflatedView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_bill_detail_report_linear, parent, false)
            return ListViewHolder(inflatedView)
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            /**
             * The product image is requested only when the row has a product_id. Glide shows
             * ic_cube if loading fails, and any exception thrown while starting the load is
             * ignored so the text fields below are still filled.
             */
            fun bindView(position: Int) {
                val item = billDetails[position]
                if (item.product_id != null) {
                    val productImageFileName = mProductService.getImageFileName(item.product_id!!)
                    try {
                        Glide.with(applicationContext)
                            .load(mImageManager.getImageFilePath("product/$productImageFileName"))
                            .error(Glide.with(applicationContext).load(R.mipmap.ic_cube))
                            .into(rowView.v_product_image)
                    } catch (e: Exception) {

                    }
                }
                rowView.v_product_name.text = item.name
                // The price line is the formatted unit price followed by " x" and qtyText, for
                // example a price of 50 and a quantity text of 2 give the formatted 50, then "
                // x2".
                rowView.v_text_price_qty.text = NumberFormatter.doFormatByCurrencyModel(item.price, appSetting.currencyModel) + " x" + item.qtyText
                rowView.v_text_amount.text = NumberFormatter.doFormatByCurrencyModel(item.amount, appSetting.currencyModel)
                rowView.v_item_profit.text = "${getString(R.string.profit)} : " + NumberFormatter.doFormatByCurrencyModel(item.profit, appSetting.currencyModel)
            }
        }
    }
}
