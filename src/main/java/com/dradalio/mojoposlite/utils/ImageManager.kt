/*
 * Stores bitmaps as JPEG files under the app's private files directory and loads them back through
 * Glide. saveImage builds a name, makes sure the parent folder exists with checkDir, then writes
 * the file. The name it returns is relative to destFolder, while deleteFile and getImageFilePath
 * take paths relative to the files directory.
 */
package com.dradalio.mojoposlite.utils

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dradalio.mojoposlite.R
import java.io.File
import java.io.FileOutputStream

class ImageManager(var context: Context) {
    private lateinit var storageDirectory: File

    init {
        storageDirectory = context.filesDir
    }

    fun saveImage(destFolder: String, imageBitmap: Bitmap, prefixName: String): String {
        // The name is prefixName plus the bitmap's hash code in hex; for example, "p_" and 0x1a2b
        // give "p_1a2b.jpg".
        val fileName = prefixName + Integer.toHexString(imageBitmap.hashCode()) + ".jpg"
        checkDir("$destFolder/$fileName")
        saveImageAndName(imageBitmap, "$destFolder/$fileName")
        return fileName
    }

    private fun checkDir(path: String) {
        Log.d("mojodebug", "checkDir 001$path")
        val f = File(storageDirectory.path + "/" + path)
        if (!f.isDirectory && !f.parentFile.isDirectory) f.parentFile.mkdirs()
    }

    private fun saveImageAndName(imageBitmap: Bitmap, fileName: String): String {
        val filePath = getImageFilePath(fileName)
        val fOut = FileOutputStream(filePath)
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 40, fOut)
        fOut.close()
        return fileName
    }

    fun getImageFilePath(fileName: String): String {
        return storageDirectory.path + "/" + fileName
    }

    /**
     * get() blocks until Glide finishes, and any failure falls back to the ic_cube mipmap at 256
     * by 256.
     */
    fun getImageBitmap(fileName: String): Bitmap {
        return try {
            Glide.with(context)
                .asBitmap()
                .apply(RequestOptions.centerCropTransform())
                .load(fileName).submit(256, 256).get()
        } catch (e: Exception) {
            Glide.with(context)
                .asBitmap()
                .load(R.mipmap.ic_cube).submit(256, 256).get()
        }
    }

    fun deleteFile(filePath: String): Boolean {
        val f = File(getImageFilePath(filePath))
        return f.delete()
    }

    fun deleteAll() {
        deleteFileInDir("product")
        deleteFileInDir("category")
    }

    /**
     * Deletes only the direct children; File.delete fails on a subfolder that is not empty.
     */
    private fun deleteFileInDir(dirName: String) {
        val dir = File(storageDirectory.path + "/" + dirName)
        if (dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                File(dir, children[i]).delete()
            }
        }
    }


}
