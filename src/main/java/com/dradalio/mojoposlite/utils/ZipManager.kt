/*
 * Packs a queued list of files into one zip under external storage on the AsyncTask thread pool.
 * Callers queue files with addFilesToZip, then call doZip with a path relative to external storage
 * and an OnProgress. CompressFiles runs zip in the background, which publishes the 1-based index
 * of each file as it starts. onComplete runs only when zip returns true or when the list is empty.
 */
package com.dradalio.mojoposlite.utils

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipManager(var context: Context) {
    /**
     * Holds the files queued for the next doZip; nothing in this class clears it, so entries stay
     * across runs.
     */
    lateinit var filePathList: ArrayList<MapFileList>
    private var zipFilePath: String = ""
    private val dataBuffer = 6 * 1024
    private lateinit var mCompressFiles: CompressFiles
    lateinit var onCompressProgress: OnProgress

    init {
        filePathList = ArrayList()
    }

    /**
     * Creates the zip's parent folder under external storage and returns the zip's absolute path,
     * or null if the folder cannot be made; for "backup/data.zip" the folder is "backup".
     */
    private val destZipFilePath: String?
        get() {
            val index: Int = zipFilePath.lastIndexOf("/")
            val parentPath: String = zipFilePath.substring(0, index)
            val fileDir = File(Environment.getExternalStorageDirectory().absolutePath, parentPath)
            if (!fileDir.exists()) {
                if (!fileDir.mkdirs()) {
                    return null
                }
            }
            return File(Environment.getExternalStorageDirectory().absolutePath, zipFilePath)
                    .absolutePath
        }


    /**
     * Files must be queued before this call, since the task reads filePathList in the background;
     * mCompressFiles must also be set here before zip can publish.
     */
    fun doZip(path: String, onProgress: OnProgress) {
        onCompressProgress = onProgress
        zipFilePath = path
        mCompressFiles = CompressFiles()
        mCompressFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    inner class MapFileList(var subFolder: String, var sourceFile: String)
    inner class CompressFiles : AsyncTask<Void, String, Boolean>() {
        override fun onPreExecute() {
            try {
                Log.d("mojodebug", "0% Completed")
            } catch (e: Exception) {
            }
        }

        override fun doInBackground(vararg urls: Void?): Boolean? {
            // An empty list writes no zip but still reports completion; a failed zip does not.
            if (filePathList.size > 0) {
                return zip()
            }
            return true
        }

        fun publish(progressData: String) {
            publishProgress(progressData)
        }

        override fun onProgressUpdate(vararg values: String?) {
            try {
                // Progress values here are file counts, not percentages.
                onCompressProgress.onProgress(values[0]!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onPostExecute(result: Boolean?) {
            if (result == true) onCompressProgress.onComplete()
        }

    }

    interface OnProgress {
        fun onComplete()
        fun onProgress(progressData: String)
    }

    fun addFilesToZip(sourceFile: String, subFolder: String) {
        filePathList.add(MapFileList(subFolder, sourceFile))
    }

    fun addFilesToZip(filePath: String) {
        addFilesToZip(filePath, "")
    }

    fun zip(): Boolean {
        var origin: BufferedInputStream? = null
        var output: ZipOutputStream? = null
        try {

            // A null path makes FileOutputStream throw; the catch below logs it and returns false,
            // so onComplete does not run.
            val destinationPath = destZipFilePath
            val dest = FileOutputStream(destinationPath)
            output = ZipOutputStream(
                BufferedOutputStream(dest)
            )
            val data = ByteArray(dataBuffer)
            for (i in 0 until filePathList.size) {
                // Reports "1" for the first file, "2" for the second, and so on.
                mCompressFiles.publish((i + 1).toString())
                val fi = FileInputStream(filePathList[i].sourceFile)
                origin = BufferedInputStream(
                    fi, dataBuffer
                )
                val subFolder = filePathList[i].subFolder
                val sourceFile = filePathList[i].sourceFile

                // The entry name is subFolder, a separator, then the file name after the last
                // slash: "product" with ".../images/a.jpg" gives "product/a.jpg", and an empty
                // subFolder gives "/a.jpg".
                val path = subFolder + File.separator + sourceFile.substring(
                    sourceFile.lastIndexOf(
                        "/"
                    ) + 1
                )
                val entry = ZipEntry(path)
                output.putNextEntry(entry)
                var count: Int
                while (origin.read(data, 0, dataBuffer).also {
                        count = it
                    } != -1) {
                    output.write(data, 0, count)
                }
                origin.close()
            }
            output.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("mojodebug", "0% Exception")
            return false
        } finally {
            // Closes the input stream left open when an exception stops the loop partway through a
            // file.
            origin?.close()
        }
    }


}
