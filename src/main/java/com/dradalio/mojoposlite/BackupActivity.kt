/*
 * Backs up and restores the app's data, and exports it to a CSV document. A backup zips the
 * database file AppDatabase.db and the images in the category and product folders under filesDir
 * into MojoPosLite/backup/backup_file.zip. The same button then opens a create-document picker,
 * and its result is written through Export in onActivityResult. A restore extracts that zip from
 * external storage into filesDir and then copies the extracted database over the live one. The
 * last backup time is stored in AppSetting as an ISO-8601 UTC string and shown formatted.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dradalio.libs.DateTimeUtils
import com.dradalio.mojoposlite.database.Export
import com.dradalio.mojoposlite.statics.RequestCode
import com.dradalio.mojoposlite.utils.Decompress
import com.dradalio.mojoposlite.utils.ZipManager

import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter

import kotlinx.android.synthetic.main.activity_backup.*

import org.apache.commons.io.FileUtils

class BackupActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Assigned in initApp before updateInfo reads lastBackUpAt; updateLastBackup writes the field
     * and redisplays it.
     */
    private lateinit var mAppseting: AppSetting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        initApp()
    }



    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_zip -> {
                // zipFile only starts the archive and gives its own completion toast, while the
                // picker opened next reports back later through onActivityResult.
                zipFile()
                exportDataByFileName()
            }
            R.id.btn_unzip -> unzipFile()
        }
    }



    fun initApp() {
        // Must be assigned before updateInfo, which reads it through the lateinit property.
        mAppseting = AppSetting(this)
        updateInfo()
        btn_zip.setOnClickListener(this)
        btn_unzip.setOnClickListener(this)
    }

    private fun updateInfo() {
        var date = DateTimeUtils.fromISO8601UTC(mAppseting.lastBackUpAt)
        v_last_backup_at.text = DateTimeUtils.toFormat(date, "yyyy-MM-dd HH:mm:ss")
    }

    private fun exportDataByFileName() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.type = "text/csv"
        // Suggests a name like export-<today's date string>.csv; the user can change it in the
        // picker.
        intent.putExtra(Intent.EXTRA_TITLE, "export-${DateTimeUtils.getAbsoluteTodayDateString()}.csv")
        startActivityForResult(intent, fileByFileNameId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker gives a result other than RESULT_OK, and results for other request
        // codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == fileByFileNameId) {
            try {
                // A missing result Intent or Uri, or a document that cannot be opened or written,
                // throws, and the catch below turns that into an error toast.
                val uri = data!!.data!!

                val output = this.contentResolver.openOutputStream(uri)
                // OutputStreamWriter without a charset uses the platform default charset.
                val bw = BufferedWriter(OutputStreamWriter(output))

                Export(this).exportByBufferedWriter(bw) {
                    Toast.makeText(this, "ส่งออกข้อมูลเสร็จสิ้น", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateLastBackup() {
        // Runs only from the zip completion callback, so the shown time changes only after an
        // archive finishes.
        mAppseting.lastBackUpAt = DateTimeUtils.toISO8601UTC()
        updateInfo()
    }

    private fun unzipFile() {
        // The archive is extracted into the files directory, so its category/ and product/ images
        // land where ImageManager reads them and AppDatabase.db lands at the path importDatabase reads.
        val inputZip: String = Environment.getExternalStorageDirectory().path + "/MojoPosLite/backup/backup_file.zip"
        val outputZip = filesDir.path + "/"
        val decompress = Decompress(inputZip, outputZip)
        decompress.go(object : Decompress.OnProgress {
            override fun onProgress(vararg progressData: String) {
                // progressData[0] must be an integer percent string, since it is both shown and
                // parsed with toInt.
                v_progress.text = progressData[0] + " %"
                v_progress_bar.progress = progressData[0].toInt()
            }

            override fun onComplete(success: Boolean?) {
                v_progress.text = "100 %"
                v_progress_bar.progress = 100
                // The import runs only after extraction succeeds, because the extracted database
                // file must already be on disk; a failed extraction or import shows an error.
                val restored = success == true && importDatabase()
                Toast.makeText(applicationContext, if (restored) "Restore Complete " else "เกิดข้อผิดพลาด", Toast.LENGTH_LONG).show()
            }
        })
    }

    fun importDatabase(): Boolean {
        var status = false
        val backupDB = File(filesDir, "AppDatabase.db")
        val currentDB = getDatabasePath("AppDatabase.db")
        // The extracted copy is deleted after it is copied, so a second restore without a new
        // extraction returns false.
        if (backupDB.exists()) {
            FileUtils.copyFile(backupDB, currentDB)
            backupDB.delete()
            status = true
        }
        return status
    }

    private fun zipFile() {
        val zipManager = ZipManager(applicationContext)
        zipManager.addFilesToZip(getDatabasePath("AppDatabase.db").path)

        // Images are kept by ImageManager under filesDir; a folder that is not there yet has nothing to zip.
        var Dirfiles = File(filesDir, "category").list().orEmpty()
        val targetToZipDir = filesDir.path + "/category"
        for (i in Dirfiles.indices) {
            zipManager.addFilesToZip("$targetToZipDir/${Dirfiles[i]}", "category")
        }

        Dirfiles = File(filesDir, "product").list().orEmpty()
        val targetToZipDir2 = filesDir.path + "/product"
        for (i in Dirfiles.indices) {
            zipManager.addFilesToZip("$targetToZipDir2/${Dirfiles[i]}", "product")
        }

        // This is the same relative path that unzipFile reads under the external storage
        // directory.
        val targetToExport = "MojoPosLite/backup/backup_file.zip"
        zipManager.doZip(targetToExport, object : ZipManager.OnProgress {
            override fun onProgress(progressData: String) {
            }

            override fun onComplete() {
                v_progress.text = "100 %"
                v_progress_bar.progress = 100
                updateLastBackup()
                Toast.makeText(applicationContext, "Backup Complete", Toast.LENGTH_SHORT).show()
            }
        })

    }

    companion object {
        /**
         * One request code shared by exportDataByFileName and the check in onActivityResult.
         */
        const val fileByFileNameId = RequestCode.ACTION_CREATE_DOCUMENT
    }
}
