/*
 * Robolectric tests cover Bluetooth receipt printing. A bonded shadow device named PT-210 stands
 * in for the printer, and the BluetoothPrinterManager's private socket is read by reflection once
 * the manager is listening. A daemon thread copies what the app writes into a buffer until the app
 * closes the socket. The tests cover the printer settings screen, a test print whose output no
 * longer reaches the printer, and paying with print-on-pay.
 */
package com.dradalio.mojoposlite

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.dradalio.libs.bluetoothprinter.BluetoothPrinterManager
import com.dradalio.mojoposlite.database.services.BillService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import kotlin.concurrent.thread

/** A paired printer is a Robolectric Bluetooth device; what the app prints is read from its socket. */
@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    private val address = "00:11:22:33:44:55"

    @Before
    fun pairPrinter() {
        freshDatabase()
        val printer = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName("PT-210") }
        // The adapter is enabled and holds this single bonded device, so any printer lookup by the
        // app finds it under the fixed address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(true); setBondedDevices(setOf(printer)) }
    }

    /** The printer's socket, once the printer is connected. */
    private fun socketOf(printer: BluetoothPrinterManager): BluetoothSocket {
        // mSocket is only read after stateConnect reaches STATE_LISTENING, so the socket belongs
        // to an open connection.
        idleUntil { printer.stateConnect.value == BluetoothPrinterManager.STATE_LISTENING }
        return BluetoothPrinterManager::class.java.getDeclaredField("mSocket")
            .apply { isAccessible = true }.get(printer) as BluetoothSocket
    }

    /** Once the printer is connected, collects what the app writes to its socket until the app closes it. */
    private fun socketOutput(printer: BluetoothPrinterManager): Pair<Thread, ByteArrayOutputStream> {
        val socket = socketOf(printer)
        val out = ByteArrayOutputStream()
        // copyTo blocks until the app closes the socket, so the thread is joined only after a
        // reset or after the screen is destroyed; being a daemon, it cannot keep the JVM alive if
        // that never happens.
        return Pair(thread(isDaemon = true) { shadowOf(socket).outputStreamSink.copyTo(out) }, out)
    }

    /**
     * Every start offset from 0 to size minus the part's length is tried; a part longer than the
     * array gives an empty range and false.
     */
    private fun ByteArray.has(part: ByteArray) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }

    @Test
    fun printerSettingsPickThePrinterSetPaperAndModeTestPrintAndForget() {
        val controller = Robolectric.buildActivity(PosPrinterSettingActivity::class.java).setup()
        val screen = controller.get()
        screen.findViewById<View>(R.id.v_select_printer).performClick()
        // The printer menu's item with id 0 is expected to be the bonded printer.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(0, 0)
        assertEquals(address, AppSetting(app).bluetoothPrinterAddress)
        assertEquals("เครื่องพิมพ์ : PT-210", screen.findViewById<TextView>(R.id.v_printer_name).text)

        // Index 1 of the paper and mode spinners is expected to store 58 and graphic.
        screen.findViewById<Spinner>(R.id.spn_paper_size).setSelection(1)
        screen.findViewById<Spinner>(R.id.spn_print_mode).setSelection(1)
        settle()
        assertEquals(58, AppSetting(app).getReceiptPrinterPaperSize())
        assertEquals("graphic", AppSetting(app).getReceiptPrinterPrintMode())

        // The reader starts before the test print so the printed bytes land in the buffer.
        val (reader, printed) = socketOutput(screen.mBluetoothPrinterManager)
        screen.findViewById<View>(R.id.btn_test_print).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "พิมพ์เสร็จสิ้น" }

        // printOnPay is set only so the reset can be seen turning it off again.
        AppSetting(app).printOnPay = true
        screen.findViewById<View>(R.id.v_reset_printer).performClick()
        reader.join(5000)
        // a 58 mm receipt image: bit-image rows 390 dots wide
        assertTrue(printed.toByteArray().has(byteArrayOf(0x1B, 0x2A, 33, 0x86.toByte(), 0x01)))
        assertEquals("", AppSetting(app).bluetoothPrinterAddress)
        assertFalse(AppSetting(app).printOnPay)
        assertEquals("เครื่องพิมพ์ : -", screen.findViewById<TextView>(R.id.v_printer_name).text)
        controller.pause().stop().destroy()
    }

    @Test
    fun aTestPrintThePrinterNoLongerTakesIsReportedAsNotPrinted() {
        AppSetting(app).bluetoothPrinterAddress = address
        val controller = Robolectric.buildActivity(PosPrinterSettingActivity::class.java).setup()
        val screen = controller.get()
        // the printer is switched off: what the app writes no longer reaches it
        shadowOf(socketOf(screen.mBluetoothPrinterManager)).outputStreamSink.close()
        ShadowToast.reset()
        screen.findViewById<View>(R.id.btn_test_print).performClick()
        idleUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals("ไม่สามารถพิมพ์ได้", ShadowToast.getTextOfLatestToast())
        controller.pause().stop().destroy()
    }

    @Test
    fun payingWithPrintOnPayPrintsTheReceiptThenSavesAndCloses() {
        AppSetting(app).apply { bluetoothPrinterAddress = address; printOnPay = true }
        app.getFrontShopVariable(app).currentBill!!.addByValue("Tea", 6.0, 10.0, 2.0)
        val controller = Robolectric.buildActivity(CheckoutActivity::class.java).setup()
        val checkout = controller.get()
        val (reader, printed) = socketOutput(checkout.mBluetoothPrinterManager!!)
        // Pay opens a dialog; auto pay and the positive button complete it, after which the
        // receipt is printed and the screen finishes.
        checkout.findViewById<View>(R.id.btn_pay).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.btn_auto_pay).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { checkout.isFinishing }
        // Destroying the screen closes the socket, which ends the reader before it is joined.
        controller.pause().stop().destroy()
        reader.join(5000)
        // The bytes are decoded with the Thai IBM874 code page so the Thai cash label can be
        // matched.
        val text = String(printed.toByteArray(), Charset.forName("x-IBM874"))
        assertTrue(text, text.contains("Tea") && text.contains("รับเงินสด") && text.contains("20.00"))
        // Exactly one bill must have been saved, with cash as its payment method.
        assertEquals("cash", BillService(app).findAll().single().payment_method)
    }
}
