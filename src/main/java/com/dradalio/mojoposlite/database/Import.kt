/*
 * Reads product rows from CSV text like that written by Export and stores them through
 * ProductService and CategoryService. importByInputStream wraps the stream and passes it to
 * importFromCsvBufferedReader, which walks the lines in order. A row whose first field is name
 * fixes the category column. Each later row makes sure its category exists, then revives a deleted
 * product with the same name and barcode, adds a new one, or skips the row when an active match
 * exists. The callback gets true after the last line, or false when an exception stops the import.
 */
package com.dradalio.mojoposlite.database

import android.content.Context
import android.util.Log
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class Import(var context: Context) {

    var TAG = "Import"

    var mProductService = ProductService(context)
    var mCategoryService = CategoryService(context)
    var data:String = ""
    

    fun importByInputStream(inputStream: InputStream?, function :  (success:Boolean, message: String ) -> Unit  ) {
        Log.d(TAG, "importByInputStream ")
        val inputStreamReader = InputStreamReader(inputStream)
        val bufferedReader = BufferedReader(inputStreamReader)

        try{
            importFromCsvBufferedReader(bufferedReader,function)
        }catch(e: Exception){
            Log.d(TAG, "importByInputStream ", e)
            function(false, "เกิดข้อผิดพลาดบางประการ" )
        }
    }

    private fun importFromCsvBufferedReader(bufferedReader: BufferedReader, function :  (success:Boolean, message: String ) -> Unit) {
        
        val categoryService = CategoryService(context)

        val categoryList = ArrayList<Category>()

        val productList = ArrayList<Product>()

        // Stays 0, the name column, until a header row sets it.
        var category_index:Int = 0

        bufferedReader.forEachLine { line ->
            // A blank line, such as a trailing empty one, holds no product.
            if (line.isBlank()) return@forEachLine

            // Fields split at commas, except inside a field written in quotes by Export: its
            // quotes are taken off and a doubled quote inside reads as one.
            val strArray = Regex("(?<=^|,)(?:\"((?:[^\"]|\"\")*)\"(?=,|$)|[^,]*)").findAll(line)
                .map { it.groups[1]?.value?.replace("\"\"", "\"") ?: it.value }.toList()
            if (strArray[0] != "name") {

                val category_found = categoryList.find { it.name == strArray[category_index] }
                // categoryList holds the categories made in this run and findByName checks the
                // database; a new category is saved only when both miss.
                val category = categoryService.findByName(strArray[category_index])

                if (category_found == null && category == null) {

                    var category_model = Category(
                        id = 0,
                        name = strArray[category_index],
                        description = "",
                        image_filename = "",
                        weight = 0
                    )

                    // The returned id is stored on the model so that later rows, and the new
                    // product below, can use it.
                    val categoryId = categoryService.save(category_model)!!
                    category_model.id = categoryId

                    categoryList.add(category_model)
                }

                val product_found = productList.find { it.name == strArray[0] }

                val product = mProductService.findByNameBarcodeWithNull(strArray[0], strArray[1])

                //ถ้าไม่พบสิ้นค้านี้ในรายการ
                if (product_found == null && !(product != null && product.deleted_at == null)) {

                    // Fields are overwritten from the row, but category_id is left as it was.
                    if (product != null) { //ถ้ารายการนี้เคยถูกลบ ให้ดึงขึ้นมาใช้ใหม่
                        product.name = strArray[0]
                        product.barcode = strArray[1]
                        product.description = strArray[2]
                        product.cost = strArray[3].toDouble()
                        product.price = strArray[4].toDouble()
                        product.stock_count = strArray[5].toLong()

                        product.deleted_at = null

                        mProductService.save(product)

                    } else{
                        //ค้นหาหมวดหมู่ ว่ามีหรือไม่
                        var category_id = categoryList.find{ it.name == strArray[category_index] }?.id ?: category?.id


                        //ถ้าไม่พบให้ป้อนข้อมูลไว้ในหมวดหมู่ เริ่มต้น
                        if( category_id == null){
                            // The category was neither created in this run nor found in the
                            // database, so the product goes to id 1.
                            category_id = 1
                        }

                        val product = Product(
                            id = 0,
                            name = strArray[0],
                            description = strArray[2],
                            price = strArray[4].toDouble(),
                            cost = strArray[3].toDouble(),
                            image_filename = "",
                            stock_count = strArray[5].toLong(),
                            barcode = strArray[1],
                            category_id = category_id,
                            weight = 0,
                            deleted_at = null,
                            is_show = 1,
                        )
                        val productId = mProductService.save(product)!!

                        product.id = productId
                    }
                }

            } else {
                // The header row stores no data, only the column to read the category from.
                category_index = strArray.indexOf("category")
            }

        }
        
        function(true, "นำเข้าเสร็จสิ้น"  )

    }

    
}
