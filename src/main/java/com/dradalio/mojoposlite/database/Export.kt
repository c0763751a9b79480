package com.dradalio.mojoposlite.database

import android.content.Context
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import java.io.BufferedWriter

/**
 * A field holding a comma or a quote is written in quotes, with its quotes doubled, so its columns
 * stay in place and Import reads it back whole. Other fields are written as they are.
 */
fun csvField(field: String) = if (field.contains(',') || field.contains('"')) "\"${field.replace("\"", "\"\"")}\"" else field

/**
 * The whole CSV is built in the constructor, so data reflects the database when Export is created,
 * not when it is written.
 */
class Export(context: Context) {
    var logTag = "mojodebug Export"

    var mProductService = ProductService(context)
    var mCategoryService = CategoryService(context)
    var data:String = ""
    
    init{
        // The category column holds the name looked up by id. A product whose category_id matches
        // no category gets an empty cell.
        val categories = mCategoryService.findAll().map { Pair(it.id, it.name) }
        val products = mProductService.findAll()

        val arr: ArrayList<String> = ArrayList<String>()

        // Import relies on these headers: a first field of "name" marks the header row, and
        // "category" locates the category column.
        arr.add(
                "name,barcode,description,cost,price,stock_count,category"
        )

        for (product in products) {
            val product_category = categories.find { it.first == product.category_id }
            arr.add(
                listOf(
                    product.name,
                    product.barcode,
                    product.description,
                    product.cost.toString(),
                    product.price.toString(),
                    product.stock_count.toString(),
                    product_category?.second ?: ""
                ).joinToString(",", transform = ::csvField)
            )

        }
        // Rows are joined with the platform line separator, with no trailing newline.
        data = arr.joinToString(System.getProperty("line.separator")!!)
    }

    fun exportByBufferedWriter(bufferedWriter: BufferedWriter, function: () -> Unit){

        bufferedWriter.write(data)
        bufferedWriter.flush()
        // The writer is closed here, and the callback runs only after the close succeeds.
        bufferedWriter.close()

        function()
    }
}
