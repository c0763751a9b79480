/*
 * Reads and writes rows of the categories table through the shared database helper, and turns each
 * row into a Category with CategoryParser. Queries select the columns listed in
 * Table.TABLE_FIELDS_CATEGORY. The delete methods can also clear the table's SQLITE_SEQUENCE
 * entry, so that new ids count up again from the start.
 */
package com.dradalio.mojoposlite.database.services

import android.content.ContentValues
import android.content.Context
import com.dradalio.mojoposlite.database.Category
import com.dradalio.mojoposlite.database.Table
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

class CategoryService(var context: Context) {
    internal val tableName = "categories"
    private val tableFields = Table.TABLE_FIELDS_CATEGORY
    fun findAll(): List<Category> = context.database.use {
        select(tableName, *tableFields.toArrayString())
                .exec { parseList(CategoryParser()) }
    }

    fun find(id: Int): Category? {
        return context.database.use {
            select(tableName, *tableFields.toArrayString())
                    .whereArgs("id = $id")
                    .exec { parseSingle(CategoryParser()) }
        }
    }

    /**
     * Checks the cursor's row count first, so a name with no match returns null instead of going
     * to parseSingle.
     */
    fun findByName(name: String): Category? {
        return context.database.use {
            select(tableName, *tableFields.toArrayString())
                    .whereSimple("name = ?", name)
                    .exec { if (this.count > 0) parseSingle(CategoryParser()) else null }
        }
    }

    /**
     * A category whose id is 0 is inserted, and the row id from insert is returned. Any other id
     * is updated in place. The weight column is always written as 0.
     */
    fun save(category: Category): Long? {
        val values = ContentValues().apply {
            put("name", category.name)
            put("description", category.description)
            put("image_filename", category.image_filename)
            put("weight", 0)
        }

        if (category.id == 0.toLong()) {
            return context.database.use {
                insert(tableName, null, values)
            }
        }
        // update returns how many rows it changed. For example, saving a category with id 7 when
        // no row has id 7 changes 0 rows and returns null. A match returns 7.
        return if (context.database.use { update(tableName, values, "id = ${category.id}", null) } == 0) null else category.id
    }

    /**
     * Each category is saved on its own, so one list can mix inserts and updates, and the results
     * are dropped.
     */
    fun save(category: ArrayList<Category>) {
        category.forEach {
            save(it)
        }
    }

    fun delete(id: Int): Int {
        return context.database.use {
            delete(tableName, "id = $id", null)
        }
    }

    fun dataExists(): Boolean {
        return context.database.use { count("categories") } > 0
    }

    /**
     * Clears the sequence entry before deleting, so the next insert starts numbering afresh. The
     * where clause "1" matches every row, so the count of deleted rows is returned.
     */
    fun deleteAll(): Int = context.database.use {
        execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '$tableName'")
        delete(tableName, "1", null)
    }

    public fun resetAutoincrement() {
        context.database.use {
            execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '$tableName'")
        }
    }

}
