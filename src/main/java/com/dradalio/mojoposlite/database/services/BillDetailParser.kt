/*
 * Turns one bill_details row, read by position in TABLE_FIELDS_BILL_DETAIL order, into a
 * BillDetail, with 0, 0.0 or an empty string in place of null columns.
 */
package com.dradalio.mojoposlite.database.services

import com.dradalio.mojoposlite.database.BillDetail
import org.jetbrains.anko.db.RowParser

class BillDetailParser: RowParser<BillDetail> {
    override fun parseRow(columns: Array<Any?>): BillDetail {
        val id = (columns[0] as Long?) ?: 0L
        val idBill = (columns[1] as Long?) ?: 0L
        val name = (columns[2] as String?) ?: ""
        // product_id stays nullable because save writes it only when the cart item has a product.
        val productId = (columns[3] as Long?)
        val price = (columns[4] as Double?) ?: 0.0
        val cost = (columns[5] as Double?) ?: 0.0
        val qty = (columns[6] as Double?) ?: 0.0
        val amount = (columns[7] as Double?) ?: 0.0
        val amountCost = (columns[8] as Double?) ?: 0.0
        val profit = (columns[9] as Double?) ?: 0.0
        val description = (columns[10] as String?) ?: ""

        return BillDetail(id, idBill, name, productId, price, cost, qty, amount, amountCost, profit, description)


    }

}
