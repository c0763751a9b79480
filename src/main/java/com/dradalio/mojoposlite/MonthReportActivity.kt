/*
 * Shows a month's bills with income and profit totals, lets the user pick another month, and
 * writes the listed bills to a CSV document. Setup builds the services, sets intMonth and intYear
 * to the current month, and builds the picker and list before updateData runs. updateData turns
 * those two fields into a first-to-last-instant range, queries BillService, hands the rows to the
 * adapter and refreshes the totals. baseRows and startDate are the shared state that updateUi, the
 * adapter and the export all read. Export takes two steps: a document-create intent is sent, then
 * onActivityResult writes to the chosen URI.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.ext.getSupportColor
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.statics.PaymentMethod
import com.dradalio.mojoposlite.statics.RequestCode
import com.whiteelephant.monthpicker.MonthPickerDialog
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.Date
import org.jetbrains.anko.textColor

class MonthReportActivity : BaseActivity(), View.OnClickListener {

    val TAG = "MonthReportActivity"

    /**
     * Rows currently listed. Each updateData replaces the whole list, and the totals and the CSV
     * export read it with a force-unwrap.
     */
    private var baseRows: ArrayList<Bill>? = null
    /**
     * First instant of the selected month. It is assigned only in updateData, so updateUi and the
     * export filename must not run before that call.
     */
    private lateinit var startDate: Date
    private lateinit var mRecyclerViewAdapter: RecyclerViewAdapter

    private lateinit var appSetting: AppSetting
    private lateinit var mBillService: BillService
    lateinit var mBillReportExport: BillReportExport
    lateinit var monthPicker: MonthPickerDialog

    /**
     * The selected month as a zero-based Calendar.MONTH value, and the selected year. The picker
     * listeners write them and getDateRange reads them.
     */
    private var intMonth = 0
    private var intYear = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_month_report);

        // Shows the up arrow, whose tap reaches onOptionsItemSelected as android.R.id.home.
        val supportActionBar: ActionBar? = supportActionBar;
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setDisplayShowHomeEnabled(true)
        }

        initApp()

    }

    fun initApp() {
        appSetting = AppSetting(this)
        mBillService = BillService(this)
        mBillReportExport = BillReportExport(this);

        val calendar = Calendar.getInstance()
        intMonth = calendar.get(Calendar.MONTH);
        intYear = calendar.get(Calendar.YEAR);

        // The picker takes intMonth and intYear as its initial selection, so they are set before
        // it is built.
        initMonthPicker()

        findViewById<Button>(R.id.btn_date_picker).setOnClickListener(this);

        // createRecycleView must come before updateData, which calls changeData on the adapter
        // built here.
        createRecycleView()

        updateData()

        // Registered after updateData, so a tap cannot reach the export before startDate and
        // baseRows hold the selected month.
        findViewById<Button>(R.id.btn_csv).setOnClickListener(this);
    }

    /**
     * A null view or any other id is ignored.
     */
    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.btn_date_picker -> {
                    monthPicker.show()
                }
                R.id.btn_csv -> {
                    exportDataByFileName()
                }
            }
        }

    }

    /**
     * Asks the system document picker to create a new CSV file and suggests a name built from
     * startDate. The write itself happens in onActivityResult once the user confirms.
     */
    private fun exportDataByFileName() {
        val createIntent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_TITLE, "month-" + DateTimeUtils.toNormalDate(startDate) + ".csv")
        }
        // 203 identifies the CSV export request in onActivityResult
        startActivityForResult(createIntent, RequestCode.ACTION_CREATE_DOCUMENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.ACTION_CREATE_DOCUMENT) {
            try {
                // A missing result URI throws here and lands in the catch, which logs it and shows
                // an error toast.
                val fileDes = data!!.data!!
                contentResolver.openOutputStream(fileDes).also {
                    val writer = BufferedWriter(
                        OutputStreamWriter(it, StandardCharsets.UTF_8)
                    )

                    // Passes the writer and the currently listed rows to
                    // BillReportExport.exportToFile, along with a lambda that shows a short toast.
                    mBillReportExport.exportToFile(writer, baseRows!!) {
                        Toast.makeText(this, "ส่งออกข้อมูลเสร็จสิ้น", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "exception", e)
                Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Builds the span of the selected month, from day 1 at 00:00:00.000 to the last day with each
     * time field at its actual maximum. For intMonth 1 in a leap year,
     * getActualMaximum(DAY_OF_MONTH) is 29, so the end becomes day 29 at 23:59:59.999.
     */
    private fun getDateRange(): Pair<Date, Date> {

        val calStart = Calendar.getInstance()
        calStart.set(Calendar.YEAR, intYear)
        calStart.set(Calendar.MONTH, intMonth)
        calStart.set(Calendar.DAY_OF_MONTH, 1)
        calStart.set(Calendar.HOUR_OF_DAY, 0)
        calStart.set(Calendar.SECOND, 0)
        calStart.set(Calendar.MINUTE, 0)
        calStart.set(Calendar.MILLISECOND, 0)

        val newStart: Calendar = Calendar.getInstance()
        newStart.time = calStart.time

        val newEnd: Calendar = Calendar.getInstance()
        newEnd.time = calStart.time
        // The maxima come from calStart, whose month matches newEnd, so the day count fits the
        // selected month.
        newEnd.set(Calendar.DAY_OF_MONTH, calStart.getActualMaximum(Calendar.DAY_OF_MONTH))
        newEnd.set(Calendar.HOUR_OF_DAY, calStart.getActualMaximum(Calendar.HOUR_OF_DAY))
        newEnd.set(Calendar.SECOND, calStart.getActualMaximum(Calendar.SECOND))
        newEnd.set(Calendar.MINUTE, calStart.getActualMaximum(Calendar.MINUTE))
        newEnd.set(Calendar.MILLISECOND, calStart.getActualMaximum(Calendar.MILLISECOND))

        return Pair(newStart.time, newEnd.time)
    }

    /**
     * Every item is reported as handled, but only the up arrow acts, and it closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }


    /**
     * Fills the adapter with every stored bill; initApp then calls updateData, which swaps in the
     * selected month's bills. The cast requires findAll to return an ArrayList.
     */
    private fun createRecycleView() {
        baseRows = mBillService.findAll() as ArrayList<Bill>

        mRecyclerViewAdapter = RecyclerViewAdapter(this, baseRows)

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        // Declares that item changes never resize the RecyclerView itself, so layout can skip
        // remeasuring it.
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        recyclerView.adapter = mRecyclerViewAdapter
    }

    /**
     * Re-queries the bills for the selected month and refreshes the list, the totals and the
     * button label. It runs at startup and on each month or year change in the picker.
     */
    private fun updateData() {

        Log.d("mojodebug", String.format("updateData %d : %d", intMonth, intYear))

        val range = getDateRange()

        val newData = mBillService.findAllWithDateRang(
            DateTimeUtils.toISO8601UTC(range.first),
            DateTimeUtils.toISO8601UTC(range.second),
        )

        // The cast requires findAllWithDateRang to return an ArrayList.
        baseRows = newData as ArrayList<Bill>

        mRecyclerViewAdapter.changeData(baseRows!!)

        // Set before updateUi, which formats it into the picker button label.
        startDate = range.first

        updateUi()
    }

    /**
     * Sums money_income and money_profit over baseRows as doubles and shows both in the configured
     * currency, so an empty month shows two zeros. For bills with income 100 and 50 and profit 20
     * and -5, the labels show 150 and 15 before formatting.
     */
    fun updateUi() {
        var profitAll = 0.0
        var incomeAll = 0.0

        for (bill in baseRows!!) {
            incomeAll += bill.money_income
        }

        for (bill in baseRows!!) {
            profitAll += bill.money_profit
        }

        findViewById<TextView>(R.id.v_income_currency).setText(
            NumberFormatter.doFormatByCurrencyModel(
                incomeAll, appSetting.currencyModel
            )
        )

        findViewById<TextView>(R.id.v_profit).setText(
            NumberFormatter.doFormatByCurrencyModel(
                profitAll, appSetting.currencyModel
            )
        )

        findViewById<Button>(R.id.btn_date_picker).setText(DateTimeUtils.toYearMonth(startDate))
    }


    /**
     * Each month or year change in the dialog updates the shared field and re-queries at once, so
     * the list follows the picker without a confirm step.
     */
    private fun initMonthPicker() {
        monthPicker = MonthPickerDialog.Builder(this,
            MonthPickerDialog.OnDateSetListener { selectedMonth, selectedYear ->
                // selection is applied through the month and year change listeners
            }, intYear, intMonth
        )
            .setTitle(getString(R.string.choose_month_and_year))
            .setYearRange(2018, 2029)
            .setOnMonthChangedListener { month ->
                intMonth = month
                updateData()
            }
            .setOnYearChangedListener { year ->
                intYear = year
                updateData()
            }
            .build()

    }

    /**
     * Inner, so rows can use the activity's appSetting and string resources. dataSet is nullable
     * but is force-unwrapped by getItemCount and bindView, so it must be set before the list is
     * shown.
     */
    inner class RecyclerViewAdapter(var context: Context, var dataSet: ArrayList<Bill>?) :
        RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {

        /**
         * Swaps the list reference and redraws every row, since no per-item change is worked out.
         */
        fun changeData(arrayListData: ArrayList<Bill>) {
            dataSet = arrayListData
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return dataSet!!.size
        }

        /**
         * Looks up its six views once at creation, so binding a recycled row only sets text and
         * colors.
         */
        inner class ListViewHolder(private val rowView: View) :
            RecyclerView.ViewHolder(rowView) {
            private val createdAtDate: TextView
            private val createdAtTime: TextView
            private val moneyIncome: TextView
            private val itemProfit: TextView
            private val details: TextView
            private val paymentMethod: TextView

            init {
                createdAtDate = rowView.findViewById(R.id.v_created_at_date)
                createdAtTime = rowView.findViewById(R.id.v_created_at_time)
                moneyIncome = rowView.findViewById(R.id.v_money_income)
                itemProfit = rowView.findViewById(R.id.v_item_profit)
                details = rowView.findViewById(R.id.v_details)
                paymentMethod = rowView.findViewById(R.id.v_payment_method)
            }

            fun bindView(position: Int) {
                val bill = dataSet!![position]

                createdAtDate.text = DateTimeUtils.toHumanDate(bill.created_at)
                createdAtTime.text = DateTimeUtils.toHumanTime(bill.created_at)
                moneyIncome.text = NumberFormatter.doFormatByCurrencyModel(
                    bill.money_income, appSetting.currencyModel
                )


                // Zero profit falls into the profit branch; only a negative value gets the loss
                // label and the error color. Both branches set the color, because a recycled row
                // would otherwise keep the previous bill's color.
                if (bill.money_profit < 0) {
                    itemProfit.text =
                        getString(R.string.loss) + " : " + NumberFormatter.doFormatByCurrencyModel(
                            bill.money_profit, appSetting.currencyModel
                        )
                    itemProfit.setTextColor(
                        getSupportColor(
                            this@MonthReportActivity,
                            R.color.error_stroke_color
                        )
                    )
                } else {
                    itemProfit.text =
                        getString(R.string.profit) + " : " + NumberFormatter.doFormatByCurrencyModel(
                            bill.money_profit, appSetting.currencyModel
                        )
                    itemProfit.setTextColor(
                        getSupportColor(
                            this@MonthReportActivity,
                            R.color.main_green_stroke_color
                        )
                    )
                }
                // Only discounted bills show the total and the discount. Otherwise the text is
                // cleared, so a recycled row does not keep an earlier bill's details.
                if (bill.money_discount > 0) {
                    details.text = "มูลค่า " + NumberFormatter.doFormatByCurrencyModel(
                        bill.money_total, appSetting.currencyModel
                    ) + " ลด " + NumberFormatter.doFormatByCurrencyModel(
                        bill.money_discount, appSetting.currencyModel
                    )
                } else {
                    details.text = ""
                }

                // Any payment method other than "prompt_pay" and "lugent_pay" is shown as cash.
                if (bill.payment_method == PaymentMethod.PROMPT_PAY) {
                    paymentMethod.text = getString(R.string.prompt_pay)
                    paymentMethod.textColor =
                        getSupportColor(
                            this@MonthReportActivity,
                            R.color.text_prompt_pay
                        )
                } else if (bill.payment_method == PaymentMethod.LUGENT_PAY) {
                    paymentMethod.text = getString(R.string.lugent_pay)
                    paymentMethod.textColor = getSupportColor(this@MonthReportActivity, R.color.text_lugent)
                } else {
                    paymentMethod.text = getString(R.string.cash)
                    paymentMethod.textColor =
                        getSupportColor(
                            this@MonthReportActivity,
                            R.color.text_cash
                        )
                }

                rowView.setOnClickListener {
                }
            }
        }

        /**
         * Inflates each row without attaching it, because RecyclerView adds the row to the parent
         * itself.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): ListViewHolder {
            val listItem = LayoutInflater.from(context).inflate(
                R.layout.item_bill_report_linear, parent, false
            )
            return ListViewHolder(listItem)
        }

        /**
         * Delegates to bindView, which reads dataSet at that position directly.
         */
        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

    }
}
