// A small replacement written for this project, not the anko-sqlite library: only the database
// helpers the app's services call, running plain SQL on android.database.sqlite.
package org.jetbrains.anko.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

/** An SQLiteOpenHelper whose use { } runs a block on its writable database. */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

/** A column type; `+` appends a modifier such as PRIMARY_KEY. */
class SqlType(val sql: String) {
    operator fun plus(modifier: SqlType) = SqlType("$sql ${modifier.sql}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val REAL = SqlType("REAL")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ifNot$tableName(${columns.joinToString { "${it.first} ${it.second.sql}" }})")
}

/** Turns one row, given as the column values SQLite returns (Long, Double, String, ByteArray or null), into a T. */
interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

enum class SqlOrderDirection { DESC }

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

class SelectQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var selection: String? = null
    private var args: Array<out String>? = null
    private var order: String? = null

    fun whereArgs(select: String) = apply { selection = select }

    /** The select holds `?` placeholders, filled from args in order. */
    fun whereSimple(select: String, vararg args: String) = apply {
        selection = select
        this.args = args
    }

    fun orderBy(value: String, direction: SqlOrderDirection) = apply { order = "$value ${direction.name}" }

    /** Runs the query and gives the cursor to f; the cursor is closed afterwards. */
    fun <T> exec(f: Cursor.() -> T): T {
        return db.query(tableName, columns, selection, args, null, null, order).use { it.f() }
    }

    fun <T> parseList(parser: RowParser<T>): List<T> = exec { this.parseList(parser) }

    fun <T> parseSingle(parser: RowParser<T>): T = exec { this.parseSingle(parser) }
}

fun <T> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>()
    moveToPosition(-1)
    while (moveToNext()) list.add(parser.parseRow(rowValues()))
    return list
}

/** Fails unless the cursor holds exactly one row. */
fun <T> Cursor.parseSingle(parser: RowParser<T>): T {
    if (count != 1) throw SQLiteException("parseSingle needs exactly one row, the query gave $count")
    moveToFirst()
    return parser.parseRow(rowValues())
}

private fun Cursor.rowValues(): Array<Any?> = Array(columnCount) {
    when (getType(it)) {
        Cursor.FIELD_TYPE_INTEGER -> getLong(it)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
        Cursor.FIELD_TYPE_STRING -> getString(it)
        Cursor.FIELD_TYPE_BLOB -> getBlob(it)
        else -> null
    }
}
