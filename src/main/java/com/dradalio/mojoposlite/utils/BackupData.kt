/*
 * Copies the app's database file from the device data directory to a path under external storage,
 * returning false without copying when the source file does not exist; copy failures propagate as
 * IOException.
 */
package com.dradalio.mojoposlite.utils

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException
import org.apache.commons.io.FileUtils

class BackupData(private val context: Context) {
    var databaseFilePath = "data/com.dradalio.mojoposlite/databases/AppDatabase.db"

    @Throws(IOException::class)
    fun exportDatabase(dbPath: String): Boolean {
        val sd = Environment.getDataDirectory()
        val currentDB = File(sd, databaseFilePath)
        val destDB = File(Environment.getExternalStorageDirectory(), dbPath)
        if (currentDB.exists()) {
            FileUtils.copyFile(currentDB, destDB)
            return true
        }
        return false
    }

}
