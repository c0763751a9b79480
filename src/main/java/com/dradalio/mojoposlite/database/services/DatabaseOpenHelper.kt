/*
 * Opens the SQLite file AppDatabase.db at schema version 4. A fresh install builds the categories,
 * products, bills and bill_details tables from the column arrays in Table. Older files are brought
 * up to date by running the upgrade steps in order. One helper instance is shared through
 * getInstance, and the Context.database extension reaches it. Two more extensions turn column
 * definitions into name arrays and count a table's rows.
 */
package com.dradalio.mojoposlite.database.services

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.dradalio.mojoposlite.database.Table
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.SqlType
import org.jetbrains.anko.db.createTable

class DatabaseOpenHelper(ctx:Context) : ManagedSQLiteOpenHelper(
                            ctx,
                            "AppDatabase.db",
                            null,
                            4) {
    /**
     * Each step runs when oldVersion is at or below its source version, so one call applies every
     * step from oldVersion up to newVersion, in order.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // For example, going from version 2 to 4 runs upGradeTo3 and then upGradeTo4, while going
        // from 1 to 4 runs all three steps.
        if(oldVersion != newVersion && db != null){
            if (newVersion > 1 && (oldVersion <= 1) ){
                upGradeTo2(db)
            }
            if (newVersion > 2 && (oldVersion <= 2)){
                upGradeTo3(db)
            }
            if (newVersion > 3 && (oldVersion <= 3)){
                upGradeTo4(db)
            }
        }
    }

    private fun upGradeTo2(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE categories ADD COLUMN deleted_at TEXT")
        db.execSQL("ALTER TABLE products ADD COLUMN deleted_at TEXT")
        db.execSQL("ALTER TABLE products ADD COLUMN is_show INTEGER DEFAULT 1")
    }

    private fun upGradeTo3(db: SQLiteDatabase) {
        // Dropping the table first throws away every existing bill detail row, so the table is
        // rebuilt with the current columns.
        db.execSQL("DROP TABLE IF EXISTS '${Table.TABLE_NAME_BILL_DETAIL}'")
        createTableBillDetail(db)
    }

    private fun upGradeTo4(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE bills ADD COLUMN bill_no TEXT DEFAULT ''")
        db.execSQL("ALTER TABLE bills ADD COLUMN location TEXT DEFAULT ''")
        // createTable is passed ifNotExists as true, so this does nothing when upGradeTo3 has just
        // rebuilt the table, and creates it when it is missing.
        createTableBillDetail(db)
    }

    override fun onCreate(db: SQLiteDatabase) {
        initDatabase(db)
    }

    private fun initDatabase(db: SQLiteDatabase?) {
        db?.let{
            createTableCategory(it)
            createTableProduct(it)
            createTableBill(it)
            createTableBillDetail(it)
        }
    }

    private fun createTableCategory(db: SQLiteDatabase){
        db.createTable(
                "categories",
                true,
                *Table.TABLE_FIELDS_CATEGORY)
    }

    private fun createTableProduct(db: SQLiteDatabase){
        db.createTable(
                "products",
                true,
                *Table.TABLE_FIELDS_PRODUCT)
    }

    private fun createTableBill(db: SQLiteDatabase){
        db.createTable(
                "bills",
                true,
                *Table.TABLE_FIELDS_BILL)
    }

    private fun createTableBillDetail(db: SQLiteDatabase){
        db.createTable(
                "bill_details",
                true,
                *Table.TABLE_FIELDS_BILL_DETAIL)
    }


    companion object {
        private var instance: DatabaseOpenHelper? = null
        /**
         * Synchronized so that two threads calling at once cannot each build their own helper.
         */
        @Synchronized
        fun getInstance(ctx: Context): DatabaseOpenHelper {
            if (instance == null) {
                // Only the application context is kept, so the long-lived singleton does not hold
                // on to whichever context called first.
                instance = DatabaseOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

}

val Context.database:DatabaseOpenHelper
    get() = DatabaseOpenHelper.getInstance(applicationContext)
/**
 * Keeps only the column names, in their declared order, for use as select projections.
 */
fun Array<Pair<String, SqlType>>.toArrayString():Array<String>{
    return map { it.first }.toTypedArray()
}
/**
 * queryNumEntries gives a Long, which is narrowed to Int here.
 */
fun SQLiteDatabase.count(tbl_name: String) :Int {
    return DatabaseUtils.queryNumEntries(this, tbl_name).toInt()
}
