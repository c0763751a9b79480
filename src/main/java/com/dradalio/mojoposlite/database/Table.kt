/*
 * Defines the SQLite table names and column schemas as ordered name-to-SqlType pairs built with
 * Anko's type combinators. Each table's first column is an autoincrementing integer id. The row
 * parsers read columns by position, and their indexes follow the order of these arrays, so
 * inserting or reordering a column here shifts every index in the matching parser.
 */
package com.dradalio.mojoposlite.database

import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.REAL
import org.jetbrains.anko.db.SqlType
import org.jetbrains.anko.db.TEXT

object Table {
    const val TABLE_NAME_PRODUCT = "products"
    const val TABLE_NAME_CATEGORY = "categories"
    const val TABLE_NAME_BILL = "bills"
    const val TABLE_NAME_BILL_DETAIL = "bill_details"


    val TABLE_FIELDS_CATEGORY: Array<Pair<String, SqlType>> = arrayOf(
        "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
        "name" to TEXT,
        "description" to TEXT,
        "image_filename" to TEXT,
        "weight"  to INTEGER,
        "deleted_at" to TEXT
    )

    /**
     * price and cost are REAL, and category_id is a plain INTEGER with no foreign key constraint
     * declared.
     */
    val TABLE_FIELDS_PRODUCT: Array<Pair<String, SqlType>> = arrayOf(
        "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
        "name" to TEXT,
        "description" to TEXT,
        "price" to REAL,
        "cost" to REAL,
        "image_filename" to TEXT,
        "stock_count" to INTEGER,
        "barcode" to TEXT,
        "category_id" to INTEGER,
        "weight" to INTEGER,
        "deleted_at" to TEXT,
        "is_show" to INTEGER
    )

    /**
     * created_at and deleted_at are TEXT, and BillParser reads them as ISO 8601 UTC strings;
     * deleted_at becomes the bill's cancel_at.
     */
    val TABLE_FIELDS_BILL: Array<Pair<String, SqlType>> = arrayOf(
        "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
        "created_at" to TEXT,
        "money_total" to REAL,
        "money_receive" to REAL,
        "money_discount" to REAL,
        "money_change" to REAL,
        "money_income" to REAL,
        "money_profit" to REAL,
        "payment_method" to TEXT,
        "payment_ref" to TEXT,
        "desc" to TEXT,
        "deleted_at" to TEXT,
        "bill_no" to TEXT,
        "location" to TEXT
    )

    /**
     * id_bill links a line to bills.id by value only, and qty is REAL, so fractional quantities
     * are stored as they are.
     */
    val TABLE_FIELDS_BILL_DETAIL: Array<Pair<String, SqlType>> = arrayOf(
        "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
        "id_bill" to INTEGER,
        "name" to TEXT,
        "product_id" to INTEGER,
        "price" to REAL,
        "cost" to REAL,
        "qty" to REAL,
        "amount" to REAL,
        "amount_cost" to REAL,
        "profit" to REAL,
        "description" to TEXT
    )
}
