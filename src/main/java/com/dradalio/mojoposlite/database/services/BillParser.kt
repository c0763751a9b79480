/*
 * Maps one bills row, read by position in TABLE_FIELDS_BILL order, to a Bill. Money columns
 * default to 0.0 and text columns to an empty string. The date strings are parsed with
 * DateTimeUtils.fromISO8601UTC.
 */
package com.dradalio.mojoposlite.database.services

import com.dradalio.libs.DateTimeUtils
import com.dradalio.mojoposlite.components.Cart
import com.dradalio.mojoposlite.database.Bill
import org.jetbrains.anko.db.RowParser
import java.util.Date

class BillParser : RowParser<Bill> {
    override fun parseRow(columns: Array<Any?>): Bill {
        val id: Long = (columns[0] as Long?) ?: 0
        // created_at has no fallback: the column must hold a string that fromISO8601UTC turns into
        // a Date.
        val createdAt = DateTimeUtils.fromISO8601UTC(columns[1] as String) as Date

        val moneyTotal = (columns[2] as Double?) ?: 0.0
        val moneyReceive = (columns[3] as Double?) ?: 0.0
        val moneyDiscount = (columns[4] as Double?) ?: 0.0
        val moneyChange = (columns[5] as Double?) ?: 0.0
        val moneyIncome = (columns[6] as Double?) ?: 0.0
        val moneyProfit = (columns[7] as Double?) ?: 0.0

        val paymentMethod = (columns[8] as String?) ?: ""
        val paymentRef = (columns[9] as String?) ?: ""

        val desc = (columns[10] as String?) ?: ""
        // A null deleted_at stays null; any other value is parsed as a date and passed on as
        // cancel_at.
        val deletedAt: Date? = if (columns[11] != null) DateTimeUtils.fromISO8601UTC(columns[11] as String) as Date else null

        val billNo = (columns[12] as String?) ?: ""
        val location = (columns[13] as String?) ?: ""


        return Bill(
            id = id,
            created_at = createdAt,

            money_total = moneyTotal,
            money_receive = moneyReceive,
            money_discount = moneyDiscount,
            money_change = moneyChange,
            money_income = moneyIncome,
            money_profit = moneyProfit,
            payment_method = paymentMethod,
            payment_ref = paymentRef,

            desc = desc,
            cart = Cart(),
            cancel_at = deletedAt,

            bill_no = billNo,
            location = location

        )


    }


}
