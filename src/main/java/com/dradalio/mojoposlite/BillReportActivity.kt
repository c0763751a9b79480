/*
 * Shows the bills of one chosen day in a list with income and profit totals, and lets the user
 * pick another day, save that day's bills as a CSV file, open a bill's detail screen or delete
 * every bill. onCreate calls initApp, which builds the services and the list, sets the day to
 * today and runs updateDate. updateDate queries the day's bills, refreshes the totals and hands
 * the rows to the adapter. The baseRows field is shared by the totals, the adapter and the CSV
 * export, and each reads it with a non-null assertion. Results from the detail screen and the
 * document picker return through onActivityResult.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.ext.getSupportColor
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.PaymentMethod
import com.dradalio.mojoposlite.statics.RequestCode
import com.dradalio.mojoposlite.ui.billreport.BillReportContract
import com.dradalio.mojoposlite.utils.BannerAdsManager

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Calendar

import kotlin.math.absoluteValue

class BillReportActivity : AppCompatActivity(), BillReportContract.SectionView, View.OnClickListener {

    val TAG = "BillReportActivity"
    private val adRequest = AdRequest.Builder()
    private lateinit var mBillService: BillService
    private lateinit var categoryService: CategoryService
    /**
     * Bills currently shown. updateDate replaces the whole list, and updateUi, the adapter and the
     * export read it with !!, so it must be set before any of them runs.
     */
    private var baseRows: ArrayList<Bill>? = null

    /**
     * Selected day. It sets the button label, the query range, the CSV file name and the date the
     * picker opens at.
     */
    private var myCalendar = Calendar.getInstance()
    lateinit var confirmDeleteDialog: SweetAlertDialog
    private lateinit var mRecyclerViewAdapter: RecyclerViewAdapter
    lateinit var mDatePickerDialog: DatePickerDialog
    lateinit var mBillReportExport: BillReportExport
    private lateinit var appSetting: AppSetting

    // init =============================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_report)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        initApp()
    }

    override fun onClick(v: View?) {
        // A null view is ignored, and ids other than the two buttons do nothing.
        v ?: return
        when (v.id) {
            R.id.btn_date_picker -> mDatePickerDialog.show()
            R.id.btn_csv -> exportDataByFileName()
        }
    }

    /**
     * Only asks the system to create a CSV document with a suggested name such as
     * "day-<date>.csv". The bills are written later in onActivityResult, once the chosen URI comes
     * back under ACTION_CREATE_DOCUMENT.
     */
    private fun exportDataByFileName() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.type = "text/csv"
        intent.putExtra(Intent.EXTRA_TITLE, "day-${DateTimeUtils.toNormalDate(myCalendar.time)}.csv")

        startActivityForResult(intent, RequestCode.ACTION_CREATE_DOCUMENT)
    }

    /**
     * Order matters here. The services must exist before createRecycleView reads mBillService, and
     * the adapter must exist before setDateFilterButton reaches changeData, or the lateinit access
     * throws. appSetting must be set before updateUi formats the currency.
     */
    private fun initApp() {
        // init database and services
        appSetting = AppSetting(this)
        mBillService = BillService(this)
        categoryService = CategoryService(this)
        mBillReportExport = BillReportExport(this)

        createRecycleView()
        setDateFilterButton()

        // Moves the selected day to the picked date and reloads rows and totals for it.
        val dateSetListener =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                myCalendar.time = DateTimeUtils.getAbsoluteDate(year, monthOfYear, dayOfMonth)
                updateDate()
            }
        // Built after setDateFilterButton, so the picker first opens at today. Later picks change
        // myCalendar without rebuilding this dialog.
        mDatePickerDialog =
            DatePickerDialog(
                this,
                dateSetListener,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)
            )
        findViewById<Button>(R.id.btn_date_picker).setOnClickListener(this)
        findViewById<Button>(R.id.btn_csv).setOnClickListener(this)

        // ads
        val adView = findViewById<AdView>(R.id.ads_view)
        // The ad banner is set up from the app settings and the AdView in the layout.
        val mBannerAdsManager = BannerAdsManager(appSetting, adView)
        mBannerAdsManager.intiAds()
    }

    private fun setDateFilterButton() {
        myCalendar.time = DateTimeUtils.getAbsoluteToDayDate()
        updateDate()
    }

    /**
     * Builds a one-day range. start is the selected day and end is the same moment one day later,
     * both as ISO 8601 UTC strings for findAllWithDateRang. For example, Jan 31 gives end Feb 1,
     * because add rolls the month over.
     */
    private fun updateDate() {

        findViewById<Button>(R.id.btn_date_picker).text =
            String.format(getString(R.string.at_s), DateTimeUtils.toHumanDate(myCalendar.time))

        // A separate Calendar is used so the add below does not move myCalendar itself.
        val startDate = Calendar.getInstance()
        startDate.time = myCalendar.time
        val start = DateTimeUtils.toISO8601UTC(startDate.time)


        startDate.add(Calendar.DAY_OF_MONTH, 1)
        val end = DateTimeUtils.toISO8601UTC(startDate.time)

        Log.d("mojodebug", "start $start")
        Log.d("mojodebug", "end $end")

        // The cast requires the service to return an ArrayList.
        baseRows = mBillService.findAllWithDateRang(start, end) as ArrayList<Bill>
        // The totals and the adapter both read the new baseRows, so they change together.
        updateUi()
        mRecyclerViewAdapter.changeData(baseRows!!)
    }

    /**
     * Runs the query again for the day already selected. It is called when the detail screen
     * returns OK.
     */
    fun reloadData() {
        updateDate()
    }

    // ====== Recycle View ( menu bill )  ==================================== Start
    private fun createRecycleView(){

        // First fill with all bills. setDateFilterButton replaces it with today's bills straight
        // after.
        baseRows = mBillService.findAll() as ArrayList<Bill>

        mRecyclerViewAdapter = RecyclerViewAdapter(this, baseRows)

        // Recycle view
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(applicationContext)
            adapter = mRecyclerViewAdapter

        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker or detail screen changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCode.ACTIVITY_BILL_DETAIL_REPORT -> reloadData()
                RequestCode.ACTION_CREATE_DOCUMENT -> {
                    // save csv
                    try {
                        // A missing result intent or URI, a failed open or a failed write all end
                        // in the catch below, which logs the error and shows a failure toast.
                        val writer = BufferedWriter(
                            OutputStreamWriter(
                                contentResolver.openOutputStream(data!!.data!!),
                                StandardCharsets.UTF_8
                            )
                        )
                        // Writes the bills currently shown, meaning the selected day's rows. The
                        // lambda runs as the completion callback and shows a success toast.
                        mBillReportExport.exportToFile(writer, baseRows!!) {
                            val toast =
                                Toast.makeText(this, "ส่งออกข้อมูลเสร็จสิ้น", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    } catch (ex: Exception) {
                        Log.e(TAG, "exception", ex)
                        val toast = Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT)
                        toast.show()
                    }

                }
            }
        }
    }

    /**
     * Sums money_income and money_profit over baseRows. For bills with income 100 and 50 and
     * profit 20 and -5, the totals are 150 and 15. An empty day shows 0.0 for both.
     */
    fun updateUi() {
        // calculate income total
        var totalIncome = 0.0
        baseRows!!.forEach {
            totalIncome += it.money_income
        }

        // calculate profit total
        var totalProfit = 0.0
        baseRows!!.forEach {
            totalProfit += it.money_profit
        }

        // ui total
        findViewById<TextView>(R.id.v_income_currency).text =
            NumberFormatter.doFormatByCurrencyModel(totalIncome, appSetting.currencyModel)
        findViewById<TextView>(R.id.v_profit).text =
            NumberFormatter.doFormatByCurrencyModel(totalProfit, appSetting.currencyModel)
    }

    // On Itme Click =======================================================
    fun openDetail(bill: Bill) {
        // The Bill goes along as an extra. A RESULT_OK reply under ACTIVITY_BILL_DETAIL_REPORT
        // reloads the current day.
        val intent = Intent(this, BillDetailReportActivity::class.java)
        intent.putExtra(ArgumentExtra.BILL, bill)
        startActivityForResult(intent, RequestCode.ACTIVITY_BILL_DETAIL_REPORT)
    }

    // Option menu  =======================================================

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.bill_report, menu)
        return true
    }

    /**
     * Nothing is deleted until the user confirms. Then every bill is removed through the service,
     * and updateDate queries again, so the list and totals show the now empty day.
     */
    private fun deleteAll() {

        confirmDeleteDialog = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
            .setTitleText("คำเตือน")
            .setContentText("ต้องการลบบิลทั้งหมดหรือไม่")
            .setConfirmText("ใช่ ต้องการลบ")
            .setCancelText("ไม่")
            .setConfirmClickListener { sDialog ->
                sDialog.dismissWithAnimation()

                mBillService.deleteAll()
                updateDate()

            }

        confirmDeleteDialog.show()
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        item ?: return true
        when (item.itemId) {
            R.id.action_delete_sweep ->  deleteAll()
            // Goes through the overridden finish below, so the caller still receives RESULT_OK.
            android.R.id.home -> this.finish()
        }
        return true
    }

    /**
     * Every close that runs through finish reports RESULT_OK with an empty intent, whether it came
     * from the home button or elsewhere.
     */
    override fun finish() {
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        super.finish()
    }

    // recycle view =======================================================
    inner class RecyclerViewAdapter(var context: Context, var dataSet: ArrayList<Bill>?) :
        RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {

        /**
         * dataSet must not be null here.
         */
        override fun getItemCount() = dataSet!!.size

        /**
         * Swaps in the new list and redraws every row, with no item-level diffing.
         */
        fun changeData(arrayListData: ArrayList<Bill>) {
            dataSet = arrayListData
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {

            val view = LayoutInflater.from(context).inflate(R.layout.item_bill_report_linear, parent, false)
            return ListViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        //define the list item view
        inner class ListViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {

            private val createdAtDate: TextView = rowView.findViewById(R.id.v_created_at_date)
            private val createdAtTime: TextView = rowView.findViewById(R.id.v_created_at_time)
            private val moneyIncome: TextView = rowView.findViewById(R.id.v_money_income)
            private val itemProfit: TextView = rowView.findViewById(R.id.v_item_profit)
            private val paymentMethod: TextView = rowView.findViewById(R.id.v_payment_method)

            /**
             * Reads the bill at this position from the adapter's current dataSet. Every optional
             * view is set in both branches because rows are recycled, and a row that once showed a
             * discount, description or reference would otherwise keep it.
             */
            fun bindView(position: Int) {

                val bill: Bill = dataSet!![position]

                createdAtDate.text = DateTimeUtils.toHumanDate(bill.created_at)
                createdAtTime.text = DateTimeUtils.toHumanTime(bill.created_at)
                moneyIncome.text =
                    NumberFormatter.doFormatByCurrencyModel(bill.money_income, appSetting.currencyModel)

                // profit
                when {
                    // A negative profit is shown as a loss using its absolute value, so -30 shows
                    // as loss 30 in the error color. Zero counts as profit.
                    bill.money_profit < 0 -> {
                        itemProfit.text = "${getString(R.string.loss)} : ${NumberFormatter.doFormatByCurrencyModel(bill.money_profit.absoluteValue, appSetting.currencyModel)}"
                        itemProfit.setTextColor(getSupportColor(this@BillReportActivity, R.color.error_stroke_color))
                    }
                    else -> {
                        itemProfit.text = "${getString(R.string.profit)} : ${NumberFormatter.doFormatByCurrencyModel(bill.money_profit, appSetting.currencyModel)}"
                        itemProfit.setTextColor(getSupportColor(this@BillReportActivity, R.color.main_green_stroke_color))
                    }
                }

                // details
                val vDetails = rowView.findViewById<TextView>(R.id.v_details)
                // The total and the discount line appear only when the discount is above zero.
                if (bill.money_discount > 0) {
                    vDetails.text = String.format("มูลค่า %s ลด %s", NumberFormatter.doFormatByCurrencyModel(bill.money_total, appSetting.currencyModel),NumberFormatter.doFormatByCurrencyModel(bill.money_discount, appSetting.currencyModel))
                    vDetails.visibility = View.VISIBLE
                } else {
                    vDetails.text = ""
                    vDetails.visibility = View.GONE
                }

                // desc
                val vDesc = rowView.findViewById<TextView>(R.id.v_desc)
                if (!bill.desc.isBlank()) {
                    vDesc.text = bill.desc
                    vDesc.visibility = View.VISIBLE
                } else {
                    vDesc.text = ""
                    vDesc.visibility = View.GONE
                }

                // payment
                when (bill.payment_method) {
                    PaymentMethod.CASH -> {
                        paymentMethod.text = getString(R.string.cash)
                        paymentMethod.setTextColor(getSupportColor(this@BillReportActivity, R.color.text_cash))
                    }
                    PaymentMethod.PROMPT_PAY -> {
                        paymentMethod.text = getString(R.string.prompt_pay)
                        paymentMethod.setTextColor(getSupportColor(this@BillReportActivity, R.color.text_prompt_pay))
                    }
                    PaymentMethod.LUGENT_PAY -> {
                        paymentMethod.text = getString(R.string.lugent_pay)
                        paymentMethod.setTextColor(getSupportColor(this@BillReportActivity, R.color.text_lugent))
                    }
                }

                // payment ref
                if (bill.payment_ref != "") {
                    rowView.findViewById<TextView>(R.id.v_payment_ref).apply {
                        text = bill.payment_ref
                    }
                    rowView.findViewById<TextView>(R.id.v_payment_ref).apply {
                        visibility = View.VISIBLE
                    }

                } else {
                    rowView.findViewById<TextView>(R.id.v_payment_ref).apply {
                        visibility = View.GONE
                    }
                }

                // on click

                rowView.setOnClickListener {
                    openDetail(bill)
                }

            }

        }

    }

}
