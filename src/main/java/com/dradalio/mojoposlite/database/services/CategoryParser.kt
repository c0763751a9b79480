package com.dradalio.mojoposlite.database.services

import com.dradalio.mojoposlite.database.Category

import org.jetbrains.anko.db.RowParser

class CategoryParser : RowParser<Category> {
    /**
     * Columns must arrive as id, title, status, order_idx, count; a null count becomes 0.
     */
    override fun parseRow(columns: Array<Any?>): Category {
        return Category(
            id = columns[0] as Long,
            title = columns[1] as String,
            status = columns[2] as String,
            order_idx = columns[3] as String,
            count = (columns[4] ?: 0L) as Long
        )
    }
}
