@file:JvmName("DatabaseOpenHelperKt")

package com.dradalio.mojoposlite.database.services

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.SqlType

/**
 * Every call returns the same shared helper.
 */
val Context.database:DatabaseOpenHelper
    get() = DatabaseOpenHelper.getInstance(applicationContext)
/**
 * Keeps only the column names, in declared order, for select projections.
 */
fun Array<Pair<String, SqlType>>.toArrayString():Array<String>{
    return map { it.first }.toTypedArray()
}
fun SQLiteDatabase.count(tbl_name: String) :Int {
    return DatabaseUtils.queryNumEntries(this, tbl_name).toInt()
}
