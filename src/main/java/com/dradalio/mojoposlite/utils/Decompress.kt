/*
 * Extracts a zip file into a destination folder on the AsyncTask thread pool, passing progress and
 * the final result to an OnProgress callback. Construct it with the zip path and destination, then
 * call go, which creates a DecompressFiles task and starts it. Its background step runs unzip,
 * which sends each percentage through publish so that onProgressUpdate forwards it to onProgress,
 * and onPostExecute hands the Boolean result to onComplete.
 */
package com.dradalio.mojoposlite.utils

import android.os.AsyncTask
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class Decompress {
    private lateinit var mDecompressFiles: DecompressFiles
    private val zipFile: String
    private val destPath: String

    interface OnProgress {

        fun onProgress(vararg progressData: String)
        fun onComplete(complete: Boolean?)

    }

    fun go(onProgress: OnProgress) {
        mDecompressFiles = DecompressFiles(onProgress)
        mDecompressFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    inner class DecompressFiles(private var onProgress: OnProgress) : AsyncTask<Void, String, Boolean>() {
        override fun doInBackground(vararg params: Void?): Boolean? {
            // unzip catches every exception itself and returns false, so onComplete(false) follows
            // a failed extraction.
            return unzip(this)
        }

        /**
         * Exposes the protected publishProgress so that unzip, which runs outside the task class,
         * can report progress.
         */
        fun publish(vararg progress: String) {
            publishProgress(*progress)
        }

        override fun onProgressUpdate(vararg progress: String) {
            onProgress.onProgress(*progress)
        }

        override fun onPostExecute(result: Boolean?) {
            onProgress.onComplete(result)
        }
    }

    constructor(zipFile: String, destPath: String) {
        this.zipFile = zipFile
        this.destPath = destPath
    }

    fun unzip(executor: DecompressFiles): Boolean {
        try {
            val size: Int = 1024 * 8
            val buffer = ByteArray(size)
            val fis = FileInputStream(zipFile)
            val zipInputStream = ZipInputStream(fis)
            // The zip file's available byte count serves as the divisor for the progress
            // percentage.
            val fileSize = fis.available()
            var zipNextEntry: ZipEntry? = zipInputStream.nextEntry
            var lenghtRead = 0L
            while (zipNextEntry != null) {
                val filename = zipNextEntry.name
                // Entry names are appended straight to destPath, so destPath needs its own
                // trailing separator.
                val outFile = File(destPath + filename)
                // Entries whose canonical path resolves outside destPath, such as "../x.txt", are
                // skipped without being written.
                if (!isInsideDest(outFile)) {
                    zipInputStream.closeEntry()
                    zipNextEntry = zipInputStream.nextEntry
                    continue
                }
                /* make sure the parent directory of the entry exists */
                dirChecker(filename)
                // A directory entry such as "category/" is made as a folder; its files follow as
                // their own entries.
                if (zipNextEntry.isDirectory) {
                    outFile.mkdirs()
                    zipNextEntry = zipInputStream.nextEntry
                    continue
                }
                val fileOutputStream = FileOutputStream(outFile)
                var length = zipInputStream.read(buffer)
                while (length != -1) {
                    Thread.sleep(1)
                    fileOutputStream.write(buffer, 0, length)
                    lenghtRead += length
                    // Progress is the bytes written so far times 100, divided by that size; with
                    // fileSize 1000 and 1500 bytes written it would be 150, so it is held at 99,
                    // and 100 is never published.
                    var progress: Long = (lenghtRead * 100) / fileSize
                    if (progress >= 100) progress = 99
                    executor.publish(progress.toString())
                    length = zipInputStream.read(buffer)
                }
                zipInputStream.closeEntry()
                fileOutputStream.close()
                zipNextEntry = zipInputStream.nextEntry
            }
            zipInputStream.close()
            return true
        } catch (e: Exception) {
            return false
        }
    }

    private fun isInsideDest(file: File): Boolean {
        val base = File(destPath).canonicalPath
        // Adding the separator keeps a sibling folder such as "/data/out2" from matching the base
        // "/data/out".
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        val target = file.canonicalPath
        return target == base || target.startsWith(prefix)
    }

    private fun dirChecker(dir: String?) {
        val f = File("$destPath/$dir")
        if (!f.isDirectory && !f.parentFile.isDirectory) {
            f.parentFile.mkdirs()
        }
    }
}
