/*
 * Reads, writes and deletes rows of the "bills" table through context.database, turning rows into
 * Bill objects with BillParser and hiding soft-deleted rows in both finders. Saving a new bill
 * inserts its row, lowers product stock and then stores its cart lines through BillDetailService,
 * while saving an existing bill only updates its row. Rows are removed either by stamping
 * deleted_at or by hard deletes that also clear the bill details.
 */
package com.dradalio.mojoposlite.database.services

import android.content.ContentValues
import android.content.Context

import com.dradalio.libs.DateTimeUtils
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.database.Table

import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class BillService(var context: Context) {
    private val tableName = "bills"

    private val tableFields = Table.TABLE_FIELDS_BILL
    /**
     * Raw SQL condition spliced into queries so that only rows whose deleted_at is unset are
     * returned.
     */
    private val softDeleteQuery = " deleted_at is null"


    /**
     * Any exception while querying yields an empty list instead of propagating.
     */
    fun findAll(): List<Bill> = try {
        context.database.use {
            select(tableName, *tableFields.toArrayString())
                .whereArgs(softDeleteQuery)
                .orderBy("created_at", SqlOrderDirection.DESC)
                .exec { parseList(BillParser()) }
        }
    } catch (e: Exception) {
        emptyList()
    }


    fun findAllWithDateRang(startDate: String, endDate: String) = context.database.use {
        // Unlike findAll, failures here are not caught; the range is start-inclusive and
        // end-exclusive, compared against the ISO 8601 UTC text written by save.
        select(tableName, *tableFields.toArrayString())
            .orderBy("created_at", SqlOrderDirection.DESC)
            .whereSimple("created_at  >=  ? and created_at  <  ? and $softDeleteQuery", startDate, endDate)
            .exec { parseList(BillParser()) }
    }

    fun save(bill: Bill): Long? {
        val values = ContentValues()
        values.put("created_at", DateTimeUtils.toISO8601UTC(bill.created_at))
        values.put("money_total", (bill.money_total))
        values.put("money_receive", (bill.money_receive))
        values.put("money_discount", (bill.money_discount))
        values.put("money_change", (bill.money_change))
        values.put("money_income", (bill.money_income))
        values.put("money_profit", (bill.money_profit))
        values.put("payment_method", bill.payment_method)
        values.put("payment_ref", bill.payment_ref)
        values.put("desc", bill.desc)
        values.put("bill_no", bill.bill_no)
        values.put("location", bill.location)

        // An id of 0 marks a bill not yet stored, so it is inserted; any other id updates the
        // matching row.
        if (bill.id == 0L) {
            val billId = context.database.use {
                insert(tableName, null, values)
            }

            // stock is reduced before the bill details are saved
            cutStock(bill.cart.cartItems)
            BillDetailService(context).saveBatch(billId, bill.cart)
            return billId
        } else {
            val updatedRowCount = context.database.use {
                update(tableName, values, "id = ${bill.id}", null)
            }
            // Zero updated rows means no bill has this id, reported as null.
            return if (updatedRowCount == 0) {
                null
            } else {
                bill.id
            }
        }
    }

    private fun cutStock(cartItems: ArrayList<CartItem>) {
        val productService = ProductService(context)
        for (item in cartItems) {
            item.product?.id?.let {
                val product = productService.find(it)
                // Products with negative stock are skipped; otherwise stock is clamped at zero,
                // e.g. stock 3 and qty 5 gives 0.
                if (product.stock_count >= 0) {
                    var newStockCount = (product.stock_count - item.qty).toLong()
                    if (newStockCount < 0L) newStockCount = 0

                    product.stock_count = newStockCount
                    productService.save(product)
                }
            }

        }
    }

    fun save(bill: ArrayList<Bill>) {
        bill.forEach { save(it) }
    }

    fun delete(id: Long): Int {
        return context.database.use {
            // Bill details go first, and the returned count covers only the bills rows removed.
            BillDetailService(context).delete(id)
            delete(tableName, "id = $id", null)
        }
    }

    fun softDelete(id: Long) {
        val values = ContentValues()
        values.put("deleted_at", DateTimeUtils.toISO8601UTC())

        context.database.use {
            update(tableName, values, "id = $id", null)
        }
    }

    fun deleteAll(): Int {
        return context.database.use {

            // Clearing the sequence entry restarts autoincrement ids after the table is emptied.
            execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '$tableName'")
            BillDetailService(context).deleteAll()
            delete(tableName, "1", null)
        }
    }
}
