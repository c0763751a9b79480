/*
 * Reads and writes the products table through the context's database helper, with each method
 * opening its own use block. A row whose deleted_at is set counts as removed for listings and
 * barcode checks, but find and getImageFileName still return it. save inserts when the id is 0 and
 * otherwise updates by id. delete keeps a row that bill_details still refers to and only stamps
 * its deleted_at. deleteAll and resetAutoincrement clear the table's SQLITE_SEQUENCE entry.
 */
package com.dradalio.mojoposlite.database.services

import android.content.ContentValues
import android.content.Context
import com.dradalio.libs.DateTimeUtils
import com.dradalio.mojoposlite.database.Product
import com.dradalio.mojoposlite.database.Table
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

class ProductService(var context: Context) {
    val tableName = "products"
    private val tableFields = Table.TABLE_FIELDS_PRODUCT

    fun findAll(): List<Product> {
        return context.database.use {
            select(tableName, *tableFields.toArrayString())
                    .whereArgs("deleted_at IS NULL")
                    .parseList(ProductParser())
        }
    }

    // hanya tampilkan barang yang di tampilkan aja
    fun findAllForShow(): List<Product> {
        return context.database.use {
            // Products hidden from display (is_show not 1) are left out here as well as
            // soft-deleted ones.
            select(tableName, *tableFields.toArrayString())
                    .whereArgs("deleted_at IS NULL AND is_show = 1")
                    .parseList(ProductParser())
        }
    }

    fun find(id: Long): Product {
        return context.database.use {
            // There is no deleted_at filter, so a soft-deleted product is still returned by its
            // id.
            select(tableName, *tableFields.toArrayString())
                    .whereArgs("id = $id")
                    .parseSingle(ProductParser())
        }
    }

    fun save(product: Product): Long? {
        val values = ContentValues()

        values.put("name", product.name)
        values.put("description", product.description)
        values.put("cost", product.cost)
        values.put("price", product.price)
        values.put("image_filename", product.image_filename)
        values.put("stock_count", product.stock_count)
        values.put("barcode", product.barcode)
        values.put("category_id", product.category_id)
        values.put("weight", product.weight)
        values.put("is_show", product.is_show)
        // When deleted_at is set it is not written, so an update leaves the stored deletion time
        // as it is.
        if (product.deleted_at == null) values.putNull("deleted_at")

        // An id of 0 marks a new product; the id that insert returns is passed back to the caller.
        if (product.id == 0L) {
            return context.database.use {
                insert(tableName, null, values)
            }
        }

        val updatedRows = context.database.use {
            update(tableName, values, "id = ${product.id}", null)
        }
        // If no row has this id, nothing is inserted and null is returned. For example, saving id
        // 7 into an empty table returns null.
        return if (updatedRows == 0) null else product.id
    }

    fun save(products: ArrayList<Product>) {
        // Each product is saved on its own, and the returned ids are discarded.
        products.forEach { save(it) }
    }

    fun delete(id: Long) {
        safeDelete(id)
    }

    /**
     * Jika data masih dipakai di Bill Detail, lakukan soft delete
     * Jika tidak dipakai, lakukan forceDelete
     */
    private fun safeDelete(id: Long) {
        val countDetails = context.database.use {
            select("bill_details", *Table.TABLE_FIELDS_BILL_DETAIL.toArrayString())
                    .whereArgs("product_id = $id")
                    .exec { this.count }
        }
        // A product that any bill detail still uses is only marked deleted, so those bills can
        // still load it.
        if (countDetails > 0) {
            softDelete(id)
        } else {
            forceDelete(id)
        }
    }

    private fun softDelete(id: Long) {
        val values = ContentValues()
        // The current UTC time in ISO 8601 form is stored, which hides the row from every query
        // that checks deleted_at IS NULL.
        values.put("deleted_at", DateTimeUtils.toISO8601UTC())

        context.database.use {
            update(tableName, values, "id = $id", null)
        }
    }

    private fun forceDelete(id: Long) {
        context.database.use {
            delete(tableName, "id = $id", null)
        }
    }

    fun dataExists(): Boolean {
        // Soft-deleted rows are counted too.
        return context.database.use { count(tableName) } > 0
    }

    fun getImageFileName(id: Long?): String? {
        val product = context.database.use {
            select(tableName, *tableFields.toArrayString())
                    .whereArgs("id = $id")
                    .parseSingle(ProductParser())
        }
        return product.image_filename
    }

    fun findByBarcode(barcode: String): Product? {
        return context.database.use {
            select(tableName, *tableFields.toArrayString())
                    .whereSimple("barcode = ? AND deleted_at IS NULL", barcode)
                    .exec {
                        // Zero matches and several live products sharing one barcode both give
                        // null.
                        if (this.count == 1) parseSingle(ProductParser())
                        else null
                    }
        }
    }

    // ini untuk cek barcode duplikat
    fun isBarcodeExist(productId: Long, barcode: String): Boolean {
        // A new product (id 0) is checked against all live rows. An existing one leaves out its
        // own row, so saving its unchanged barcode is not reported as a duplicate.
        return if (productId == 0L) {
            context.database.use {
                select(tableName, *tableFields.toArrayString())
                        .whereSimple("barcode = ? AND deleted_at IS NULL", barcode)
                        .exec { count > 0 }
            }
        } else {
            context.database.use {
                select(tableName, *tableFields.toArrayString())
                        .whereSimple("barcode = ? AND id != $productId AND deleted_at IS NULL", barcode)
                        .exec { count > 0 }
            }
        }
    }

    fun deleteAll(): Int {
        return context.database.use {
            // The sequence entry is removed first, so the ids of new rows do not continue from the
            // old highest id.
            execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '$tableName'")
            // The where clause "1" matches every row, so the number of deleted rows is returned.
            delete(tableName, "1", null)
        }
    }

    // Cek nama atau barcode
    // Jika salah satu sudah ditemukan maka diasumsikan data duplikat
    fun findByNameBarcodeWithNull(name: String, barcode: String): Product? {
        return context.database.use {
            // Soft-deleted rows are included, and a match on either name or a non-empty barcode counts.
            // When several rows match, such as one by name and another by barcode, a live one comes first.
            select(tableName, *tableFields.toArrayString())
                    .whereSimple("name =  ? OR (barcode =  ? AND barcode != '')", name, barcode)
                    .orderBy("deleted_at IS NULL", SqlOrderDirection.DESC)
                    .exec {
                        // Because of the ordering above, first() takes a live match if one exists.
                        if (this.count > 0) parseList(ProductParser()).first() else null
                    }
        }
    }

    fun resetAutoincrement() {
        context.database.use {
            // Rows are kept. Only the stored AUTOINCREMENT counter is dropped, so the next id
            // follows the highest id still present.
            execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '$tableName'")
        }
    }
}
