/*
 * Writes a CSV report of bills. Each bill gives one row with its time, payment method and money
 * values, then a header row for its items and one row per item from BillDetailService, then a
 * blank row. A last row holds the summed income and profit. All rows are built in memory, written
 * in one call, the writer is closed, and then the callback runs.
 */
package com.dradalio.mojoposlite

import android.content.Context

import com.dradalio.libs.DateTimeUtils
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.database.BillDetail
import com.dradalio.mojoposlite.database.csvField
import com.dradalio.mojoposlite.database.services.BillDetailService

import java.io.BufferedWriter

class BillReportExport(context: Context) {
    var context = context
    private val mBillDetailService = BillDetailService(context)

    private fun getDetails(billId: Long): List<BillDetail> {
        return  mBillDetailService.findByBillAll(billId)
    }

    fun exportToFile(bufferedWriter: BufferedWriter, baseRows: ArrayList<Bill>, function: () -> Unit) {

        val fileCsv = ArrayList<String>()
        var totalIncome = 0.0
        var totalProfit = 0.0
        // Every row has six fields so the columns line up; item and total rows leave the leading
        // fields blank.
        fileCsv.add("%s,%s,%s,%s,%s,%s".format("วันเวลา", "ประเภทการชำระ", "ราคา", "ส่วนลด", "รายรับ", "กำไร"))
        baseRows.forEach { bill ->
            val billsFormatted = "%s,%s,%s,%s,%s,%s".format(
                    DateTimeUtils.toHumanDateTime(bill.created_at),
                    bill.payment_method,
                    bill.money_total,
                    bill.money_discount,
                    bill.money_income,
                    bill.money_profit
            )
            fileCsv.add(billsFormatted)
            totalProfit += bill.money_profit
            // The totals are summed as Doubles; for bills with income 100.0 and 50.5, totalIncome
            // becomes 150.5.
            totalIncome += bill.money_income

            val billDetailHeaderFormatted = "%s,%s,%s,%s,%s,%s".format("", "", "ชื่อสินค้า", "จำนวน", "ราคา", "รวม")
            fileCsv.add(billDetailHeaderFormatted)
            getDetails(bill.id).forEach {
                // Only the name goes through csvField; the other values are formatted as they are.
                val billDetailItem = "%s,%s,%s,%s,%s,%s".format("", "", csvField(it.name), it.qtyText, it.price, it.amount)
                fileCsv.add(billDetailItem)
            }


            val footerFormatted = "%s,%s,%s,%s,%s,%s".format("", "", "", "", "", "")

            fileCsv.add(footerFormatted)

        }
        // The label sits in the discount column so the sums fall under the income and profit
        // columns; with no bills, this row shows 0.0 and 0.0.
        val footerSumFormatted = "%s,%s,%s,%s,%s,%s".format("", "", "", "รวม", totalIncome, totalProfit)
        fileCsv.add(footerSumFormatted)

        val lineSeparator = System.getProperty("line.separator")
        // Rows are joined with the platform line separator, with none after the last row.
        bufferedWriter.write(fileCsv.joinToString(lineSeparator))
        bufferedWriter.flush()
        // The writer is closed here, so the caller must not write to it afterwards; the callback
        // runs only after the close.
        bufferedWriter.close()

        function()
    }
}
