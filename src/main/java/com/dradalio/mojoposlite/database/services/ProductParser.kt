/*
 * Builds a Product from one cursor row, taking values by position. Missing numeric columns become
 * zero. Column 10 is parsed from an ISO-8601 UTC string into a Date, or stays null.
 */
package com.dradalio.mojoposlite.database.services

import com.dradalio.libs.DateTimeUtils
import com.dradalio.mojoposlite.database.Product
import java.util.Date
import org.jetbrains.anko.db.RowParser

class ProductParser : RowParser<Product> {
    override fun parseRow(columns: Array<Any?>): Product {
        // The indexes must match the column order of the query that made the cursor.
        return Product(columns[0] as Long, columns[1] as String,
        columns[2] as String, columns[3] as Double, (columns[4] ?: 0.toDouble()) as Double,
        columns[5] as String, (columns[6] ?: 0.toLong())as Long, columns[7] as String, (columns[8] ?: 0.toLong()) as Long, (columns[9] ?: 0.toLong()) as Long,
                if(columns[10] == null) null else DateTimeUtils.fromISO8601UTC(columns[10] as String) as Date, (columns[11] ?: 0.toLong()) as Long)
    }

}
