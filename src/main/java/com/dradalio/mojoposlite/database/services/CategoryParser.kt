package com.dradalio.mojoposlite.database.services

import com.dradalio.mojoposlite.database.Category

import org.jetbrains.anko.db.RowParser

class CategoryParser : RowParser<Category> {
    /**
     * Columns must arrive as id, name, description, image_filename, weight; a null weight becomes 0.
     */
    override fun parseRow(columns: Array<Any?>): Category {
        return Category(
            id = columns[0] as Long,
            name = columns[1] as String,
            description = columns[2] as String,
            image_filename = columns[3] as String,
            weight = (columns[4] ?: 0L) as Long
        )
    }
}
