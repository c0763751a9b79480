/*
 * Screen for choosing a Bluetooth receipt printer, its paper size and print mode, with choices
 * saved in AppSetting and a sample receipt for testing. onCreate sets the layout, then initApp
 * creates the printer manager from the stored paper size and builds the device menu, buttons and
 * spinners. Picking a device saves its address, calls doConnect (initPrinter), then
 * startBluetooth; reset clears the address, stops Bluetooth and turns off printOnPay. The test
 * print builds the command on a background thread and shows doPrint's message on the UI thread.
 * Every exit goes through finish, which sets RESULT_OK.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.dradalio.libs.bluetoothprinter.BluetoothPrinterManager
import com.dradalio.libs.bluetoothprinter.BluetoothPrinterProfile
import com.dradalio.libs.bluetoothprinter.PrintBuilder
import com.dradalio.mojoposlite.components.Cart
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.statics.PaymentMethod

import java.nio.charset.Charset
import java.util.Date

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PosPrinterSettingActivity : AppCompatActivity() {

    /**
     * Assigned first in initApp; the spinners, the device menu and printTest all read and write
     * it, so nothing may touch it before initApp runs.
     */
    lateinit var appSetting: AppSetting

    val TAG = "PrinterSettingActivity"

    lateinit var mBluetoothPrinterManager: BluetoothPrinterManager

    /**
     * Filled once in initDeviceListMenu; menu item ids are indexes into this list, so it must stay
     * in step with the menu.
     */
    private lateinit var deviceList: ArrayList<BluetoothDevice>

    private lateinit var deviceListMenu: PopupMenu

    /**
     * Null means no printer is selected; doConnect does nothing and updateUi shows "-" in that
     * case.
     */
    private var currentDevice: BluetoothDevice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        setContentView(R.layout.activity_pos_printer_setting)
        title = getString(R.string.printer_setting)
        // Runs after setContentView because initApp and its helpers look up views by id.
        initApp()
    }

    fun initApp() {
        appSetting = AppSetting(this)
        // The manager starts with the stored paper size, so a print works at the saved width
        // before the spinner listener ever fires.
        mBluetoothPrinterManager =
            BluetoothPrinterManager(this, appSetting.getReceiptPrinterPaperSize())
        // Registered as an observer, the manager receives this activity's lifecycle events.
        lifecycle.addObserver(mBluetoothPrinterManager)

        // Must come before updateUi, since it restores currentDevice from the saved address that
        // updateUi displays.
        initDeviceListMenu()
        updateUi()
        findViewById<Button>(R.id.btn_test_print).setOnClickListener {
            printTest()
        }
        createPaperSizeSpinner()
        createPrintModeSpinner()

        charsetPrint()

    }

    private fun createPaperSizeSpinner() {

        val data = arrayListOf("80 mm", "58 mm")

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            data
        )

        findViewById<Spinner>(R.id.spn_paper_size).adapter = adapter
        findViewById<Spinner>(R.id.spn_paper_size).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    position: Int,
                    p3: Long
                ) {
                    // Position 0 maps to 80 mm and any other to 58 mm; both the saved setting and
                    // the live manager are updated, so the next test print uses the new width at
                    // once.
                    if (position == 0) {
                        appSetting.setReceiptPrinterPaperSize(80)
                        mBluetoothPrinterManager.receiptPrinterPaperSize = 80
                    } else {
                        appSetting.setReceiptPrinterPaperSize(58)
                        mBluetoothPrinterManager.receiptPrinterPaperSize = 58
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }
            }
        // Any stored size other than 80 selects the 58 mm entry; the listener may then fire and
        // write the same value back.
        if (appSetting.getReceiptPrinterPaperSize() == 80) {
            findViewById<Spinner>(R.id.spn_paper_size).setSelection(0)
        } else {
            findViewById<Spinner>(R.id.spn_paper_size).setSelection(1)
        }
    }

    private fun createPrintModeSpinner() {

        val data = arrayListOf("Text", "Graphic")
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            data
        )

        findViewById<Spinner>(R.id.spn_print_mode).adapter = adapter
        findViewById<Spinner>(R.id.spn_print_mode).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    position: Int,
                    p3: Long
                ) {
                    // Position 0 stores "text" and any other "graphic"; printTest reads this value
                    // again at each print.
                    if (position == 0) {
                        appSetting.setReceiptPrinterPrintMode("text")
                    } else {
                        appSetting.setReceiptPrinterPrintMode("graphic")
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }
            }


        // Any stored mode other than "text" shows Graphic.
        if (appSetting.getReceiptPrinterPrintMode() == "text") {
            findViewById<Spinner>(R.id.spn_print_mode).setSelection(0)
        } else {
            findViewById<Spinner>(R.id.spn_print_mode).setSelection(1)
        }
    }

    /**
     * Logs the name of each charset the runtime offers at debug level; it changes no setting.
     */
    private fun charsetPrint() {
        Charset.availableCharsets().values.forEach {
            Log.d(TAG, "char ${it.name()}")
        }
    }

    private fun printTest() {
        // Sample sale: one item, qty 4 at price 250, gives amount 1000, cost 800 and profit 200.
        val cart = Cart()
        cart.addItem(
            CartItem(
                name = "สินค้าทดสอบ",
                cost = 200.0,
                price = 250.0,
                qty = 4.0,
                amountCost = 800.0,
                amount = 1000.0,
                profit = 200.0,
                description = "",
                product = null
            )
        )
        val bill =
            Bill(
                0L,
                Date(),
                money_income = 1000.0,
                money_total = 1000.0,
                money_discount = 0.0,
                money_profit = 0.0,
                money_receive = 1000.0,
                money_change = 20.0,
                payment_method = PaymentMethod.CASH,
                desc = "",
                bill_no = "",
                cancel_at = null,
                cart = cart,
                payment_ref = "",
                location = "18.001,9.223"
            )

        // makePrintCommand runs off the main thread; the Toast is posted through uiThread because
        // views may only be touched on the UI thread.
        doAsync {
            PrintBuilder.makePrintCommand(
                baseContext,
                appSetting.shopName,
                "",
                mBluetoothPrinterManager,
                bill,
                appSetting.receiptSummaryItem,
                appSetting.currencyModel,
                appSetting.getReceiptPrinterPrintMode()
            ) {
                // Called from makePrintCommand's completion lambda, so printing starts only after
                // the command has been built.
                mBluetoothPrinterManager.doPrint { success, message ->
                    uiThread {
                        val toast = Toast.makeText(this@PosPrinterSettingActivity, message, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
        }
    }

    private fun initDeviceListMenu() {
        deviceListMenu = PopupMenu(this, findViewById<TextView>(R.id.v_printer_name))
        deviceListMenu.setOnMenuItemClickListener { item ->
            if (item.itemId == 1000) {
                currentDevice = null
            } else {
                currentDevice = deviceList[item.itemId]
                // The address is saved before connecting so the next launch restores this device.
                appSetting.bluetoothPrinterAddress = currentDevice!!.address
                doConnect()
                // initPrinter only finds the device; the connection is opened here, as on resume.
                mBluetoothPrinterManager.startBluetooth()
            }
            updateUi()
            true
        }

        deviceList = mBluetoothPrinterManager.getBluetoothList()
        // Null when the saved address is empty or that device is not in the list.
        currentDevice =
            deviceList.firstOrNull { it.address == appSetting.bluetoothPrinterAddress }
        // Placeholder has order 0 and each device order i + 1, so the placeholder is listed first.
        deviceListMenu.menu.add(1, 1000, 0, "-- เลือกเครื่องพิมพ์ --")
        // Each device's item id is its index i, which the click handler uses to look up
        // deviceList.
        deviceList.map { it.name }.forEachIndexed { i, _ ->
            deviceListMenu.menu.add(1, i, (i + 1), deviceList[i].name)
        }

        // Connection state changes are only logged here.
        mBluetoothPrinterManager.stateConnect.observe(this, Observer { state ->
            Log.d(TAG, state)
        })

        findViewById<Button>(R.id.v_select_printer).setOnClickListener {
            deviceListMenu.show()
        }

        findViewById<Button>(R.id.v_reset_printer).setOnClickListener {
            // Reset forgets the printer everywhere: on screen, in settings and in the manager, and
            // print-on-pay is switched off with it.
            currentDevice = null
            appSetting.bluetoothPrinterAddress = ""
            mBluetoothPrinterManager.stopBluetooth()
            appSetting.printOnPay = false
            updateUi()
        }
        // Reconnects the restored printer on start; does nothing when no saved device was found.
        doConnect()
    }

    private fun doConnect() {
        if (currentDevice != null) {
            Log.d(TAG, "connectPrinter")
            // The profile is built from the selected device's name and address; initPrinter
            // reports its outcome through the callback as a Toast.
            val printerProfile = BluetoothPrinterProfile(
                name = currentDevice!!.name,
                address = currentDevice!!.address
            )

            mBluetoothPrinterManager.initPrinter(printerProfile) { success, msg ->
                val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    private fun updateUi() {

        // Shows the selected printer's name and address, or "-" for both when none is selected.
        if (currentDevice != null) {
            findViewById<TextView>(R.id.v_printer_name).text =
                String.format("เครื่องพิมพ์ : %s", currentDevice!!.name)
            findViewById<TextView>(R.id.v_printer_address).text =
                String.format("Address : %s", currentDevice!!.address)
        } else {
            findViewById<TextView>(R.id.v_printer_name).text =
                String.format("เครื่องพิมพ์ : %s", "-")
            findViewById<TextView>(R.id.v_printer_address).text =
                String.format("Address : %s", "-")
        }

    }

    override fun onBackPressed() {
        // Back goes through finish so it also returns RESULT_OK.
        finish()
    }

    override fun finish() {
        // The caller always gets RESULT_OK with an empty intent, whether or not any setting
        // changed.
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }
}
