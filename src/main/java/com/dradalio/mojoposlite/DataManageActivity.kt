/*
 * Shows a menu of three tappable rows that import product data from a file the user picks, export
 * it to a new CSV document, or wipe all stored data after a confirmation dialog. Each row is a
 * RowObject whose click lambda the RecyclerViewAdapter attaches to the inflated row view, so a new
 * action only needs another entry in initRecycleView. Import and export both go through the system
 * document picker. The row starts an activity with a request code, and onActivityResult opens a
 * stream on the returned URI and hands it to Import or Export, whose callbacks show toasts.
 * Finishing the screen reports RESULT_OK to the caller.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.MojoLog
import com.dradalio.mojoposlite.database.Export
import com.dradalio.mojoposlite.database.Import
import com.dradalio.mojoposlite.database.services.BillDetailService
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.CategoryService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.statics.RequestCode
import com.dradalio.mojoposlite.utils.ImageManager
import kotlinx.android.synthetic.main.item_data_manage_menu.view.*
import java.io.BufferedWriter
import java.io.FileNotFoundException
import java.io.OutputStreamWriter

class DataManageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_manage)
        // The action bar can be absent depending on the theme, so the up button is enabled only
        // when it exists; its taps arrive in onOptionsItemSelected as android.R.id.home.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        initApp()
    }

    fun initApp() {
        initRecycleView()
    }

    /**
     * mRecyclerViewAdapter is set in initRecycleView during onCreate, but confirmDeleteDialog is
     * set only when the reset row is tapped, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mRecyclerViewAdapter: RecyclerViewAdapter
    lateinit var confirmDeleteDialog: SweetAlertDialog

    private fun initRecycleView() {
        // List order is display order: position 0 imports, 1 exports, 2 resets.
        val objects = arrayListOf<RowObject>()
        objects.add(
            RowObject(
                "นำเข้าข้อมูลสินค้า",
                "นำเข้าข้อมูลจากไฟล์ CSV โดยระบบจะไม่บันทึกข้อมุลที่มี Barcode ซ้ำ หรือ ชื่อสินค้าซ้ำ"
            ) {
                importData()
            }
        )
        objects.add(
            RowObject(
                "ส่งออกข้อมูลสินค้า",
                "ส่งออกข้อมูลเป็นไฟล์ CSV ซึ่งสามารถเปิดและแก้ไขด้วยโปรแกรม Google Sheets หรือ โปรแกรม Microsoft Excel ได้"
            ) {
                exportDataByFileName()
            }
        )
        objects.add(
            RowObject(
                "รีเซ็ตข้อมูลทั้งหมด",
                "การรีเซ็ตข้อมุลจะทำให้ข้อมูล วันทั้งหมด และ อื่นๆ หายหมดสิ้น"
            ) {
                // A new dialog is built on every tap and replaces the previous one in
                // confirmDeleteDialog; resetData runs only from the confirm listener.
                confirmDeleteDialog = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("คำเตือน")
                    .setContentText("รีเซ็ตข้อมูลทั้งหมด")
                    .setConfirmText("ใช่ รีเซ็ต")
                    .setCancelText("ไม่")
                    .setConfirmClickListener { sDialog ->
                        sDialog.dismissWithAnimation()
                        resetData()
                    }
                confirmDeleteDialog.show()
            }
        )

        mRecyclerViewAdapter = RecyclerViewAdapter(this, objects)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // A fixed size fits here because the list is built once with three rows and never changes
        // after the adapter is attached.
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = mRecyclerViewAdapter
    }

    /**
     * Deletes bills, bill details, products, categories and then stored images, all synchronously
     * on the calling thread; an exception from any step stops the remaining deletions and the
     * success toast.
     */
    fun resetData() {
        BillService(this@DataManageActivity).deleteAll()
        BillDetailService(this@DataManageActivity).deleteAll()
        ProductService(this@DataManageActivity).deleteAll()
        CategoryService(this@DataManageActivity).deleteAll()
        val imageManager = ImageManager(this@DataManageActivity)
        imageManager.deleteAll()
        val toast = Toast.makeText(
            this@DataManageActivity, "รีเซ็ตข้อมูลเสร็จสิ้น", Toast.LENGTH_SHORT
        )
        toast.show()
    }

    private fun exportDataByFileName() {
        // ACTION_CREATE_DOCUMENT lets the user choose where to save, with a suggested name of
        // export-<today's date string>.csv that they may change; the chosen URI returns under
        // REQUEST_CODE_CREATE_DOCUMENT.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.type = "text/*"
        intent.putExtra(Intent.EXTRA_TITLE, "export-${DateTimeUtils.getAbsoluteTodayDateString()}.csv")
        startActivityForResult(intent, REQUEST_CODE_CREATE_DOCUMENT)
    }

    private fun importData() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "*/*"
        startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Log.d(logTag, "requestCode " + requestCode.toString())
        // A cancelled picker gives a result other than RESULT_OK and is ignored without a message,
        // as is any request code not listed in the when.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_CREATE_DOCUMENT -> {
                    try {
                        // A missing intent, URI or output stream throws NullPointerException
                        // through these non-null assertions, and a document that cannot be opened
                        // or written throws too; the catch below turns either into an error toast.
                        val uri = intent!!.data!!
                        val outputStream = contentResolver.openOutputStream(uri)
                        val bufferedWriter = BufferedWriter(OutputStreamWriter(outputStream!!))
                        // The success toast appears only when Export invokes this lambda.
                        Export(this).exportByBufferedWriter(bufferedWriter) {
                            val toast = Toast.makeText(this, "ส่งออกข้อมูลเสร็จสิ้น", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    } catch (e: Exception) {
                        val toast = Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
                REQUEST_CODE_OPEN_DOCUMENT -> {
                    MojoLog.d(logTag, "ACTION_GET_CONTENT ")
                    try {
                        // When the picker returns no data, uri!! throws NullPointerException,
                        // which the first catch handles.
                        val uri = intent!!.data
                        val inputStream = contentResolver.openInputStream(uri!!)
                        if (inputStream != null) {
                            // Import reports a status and a message, but only the message is
                            // shown, so success and failure differ here only in the text.
                            Import(this).importByInputStream(inputStream) { _, msg ->
                                val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        } else {
                            val toast = Toast.makeText(this, "ไม่สามารถนำเข้าข้อมูลได้", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    } catch (e: NullPointerException) {
                        val toast = Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT)
                        toast.show()
                    } catch (e: FileNotFoundException) {
                        val toast = Toast.makeText(this, "ไม่พบไฟล์ที่ต้องการ", Toast.LENGTH_SHORT)
                        toast.show()
                    } catch (e: Exception) {
                        val toast = Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        // Returning true marks every menu selection as handled, not just home.
        return true
    }

    /**
     * The up button and any other finish() call go through here, so the caller always receives
     * RESULT_OK with an empty Intent and cannot tell whether anything was imported, exported or
     * reset.
     */
    override fun finish() {
        var data = Intent()
        setResult(Activity.RESULT_OK, data);
        super.finish()
    }

    private val logTag = "mojodebug"

    companion object {
        /**
         * The two codes must differ so the when in onActivityResult can tell the picker results
         * apart.
         */
        private const val REQUEST_CODE_CREATE_DOCUMENT = RequestCode.ACTION_CREATE_DOCUMENT
        private const val REQUEST_CODE_OPEN_DOCUMENT = RequestCode.ACTION_GET_CONTENT
    }

    /**
     * One menu row: title and desc fill the row's two text views, and onClick runs when the row is
     * tapped.
     */
    class RowObject(
        var title: String,
        var desc: String,
        var onClick: () -> Unit
    )

    class RecyclerViewAdapter(
        var context: Context,
        var rowObjectSet: ArrayList<RowObject>
    ) : RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {

        /**
         * Each bind sets a fresh click listener for the row at that position, so a recycled view
         * never keeps the previous row's action.
         */
        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val rowObject = rowObjectSet[position]
                rowView.v_title.text = rowObject.title
                rowView.v_desc.text = rowObject.desc
                rowView.setOnClickListener {
                    rowObject.onClick()
                }
            }
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        override fun getItemCount() = rowObjectSet.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // while leaving it to RecyclerView to attach the view.
            val rowView = LayoutInflater.from(context).inflate(
                R.layout.item_data_manage_menu, parent, false
            )
            return ListViewHolder(rowView)
        }
    }
}
