/*
 * Reads, writes and clears bill_details rows through Anko's database.use, and each call works
 * inside its own use block. Saving turns CartItems into rows with amount, amount_cost and profit
 * computed at save time, and rows are found or deleted by their bill's id.
 */
package com.dradalio.mojoposlite.database.services

import android.content.ContentValues
import android.content.Context
import com.dradalio.mojoposlite.components.Cart
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.database.BillDetail
import com.dradalio.mojoposlite.database.Table
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class BillDetailService(var context: Context) {
    internal val tableName = Table.TABLE_NAME_BILL_DETAIL
    private val tableFields = Table.TABLE_FIELDS_BILL_DETAIL


    fun findAll(): List<BillDetail> {

        return context.database.use {

            val columnsArray = tableFields.toArrayString()

            val resultSet = select(tableName, *columnsArray)
                .exec {
                    parseList(BillDetailParser())
                }
            return@use resultSet
        }
    }

    fun findByBillAll(idBill: Long): List<BillDetail> {

        return context.database.use {

            val columnsArray = tableFields.toArrayString()

            val resultSet = select(tableName, *columnsArray)
                .whereArgs("id_bill  =  $idBill")
                .exec {
                    try {
                        return@exec parseList(BillDetailParser())
                    } catch (e: Exception) {
                        return@exec ArrayList<BillDetail>()
                    }
                }
            return@use resultSet
        }

    }


    /**
     * Removes every line of one bill and returns how many rows were deleted.
     */
    fun delete(idBill: Long): Int {
        return context.database.use {
            return@use delete(
                tableName,
                "id_bill = $idBill",
                null
            )
        }

    }


    /**
     * Each item is inserted by a separate save call, so the inserts are not grouped into one
     * transaction.
     */
    fun saveBatch(idBill: Long, cart: Cart) {
        for (item in cart.cartItems) {
            this.save(idBill, item)
        }
    }

    fun save(idBill: Long, row: CartItem) {
        //table_fields_bill_detail
        val profit = (row.price - row.cost) * row.qty

        val values = ContentValues().apply {
            put("id_bill", idBill)
            put("name", row.name)
            put("cost", row.cost)
            put("price", row.price)
            put("qty", row.qty)
            put("amount", row.price * row.qty)
            put("amount_cost", row.cost * row.qty)
            put("profit", profit)
            put("description", row.description)

            // With no product the product_id column is left null, and BillDetailParser then
            // returns a null productId.
            row.product?.let {
                put("product_id", it.id)
            }
        }

        context.database.use {
            this@use.insert(tableName, null, values)
            return@use
        }


    }

    /**
     * Deleting the SQLITE_SEQUENCE row restarts the autoincrement, so the next inserted id starts
     * again at 1; the where clause "1" matches all rows and the returned count is the number
     * removed.
     */
    fun deleteAll(): Int {
        return context.database.use {
            //reset auto id
            val sql = "DELETE FROM SQLITE_SEQUENCE WHERE NAME = '${tableName}'"
            this@use.execSQL(sql)
            return@use this@use.delete(tableName, "1", null)
        }

    }
}
