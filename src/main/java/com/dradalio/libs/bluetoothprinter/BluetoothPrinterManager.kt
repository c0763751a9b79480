/*
 * Builds receipt print jobs as byte-array commands and sends them to a paired Bluetooth printer
 * over an RFCOMM socket. The host lifecycle drives the link: on resume it connects to the device
 * chosen by initPrinter(profile, callback), and on stop it closes the streams and socket.
 * Formatting methods append chunks to dataByteArray. doPrint wraps the writing of that buffer in a
 * closure on printPending, which doPrintPending runs only while the state is listening. Connection
 * state is published through stateConnect, moving from connecting to connected and listening, or
 * to connection_fail.
 */
package com.dradalio.libs.bluetoothprinter

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.UUID

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * A receiptPrinterPaperSize of 80 selects the 80 paper constants and any other value selects the
 * 58 ones. context is cast to Activity when Bluetooth must be enabled.
 */
class BluetoothPrinterManager(var context: Context, var receiptPrinterPaperSize: Int) :
    LifecycleObserver {
    val TAG = "BluetoothPrinterManager"

    /**
     * Encodes every text line and divider before it is queued.
     */
    var defaultCharSet: Charset = Charset.forName("x-IBM874")

    /**
     * doPrintPending compares these strings to decide whether queued jobs run, fail or wait.
     */
    companion object {
        val STATE_DISCONNECTED = "disconnected"
        val STATE_CONNECTING = "connecting"
        val STATE_CONNECTED = "connected"
        val STATE_LISTENING = "listening"
        val STATE_CONNECTION_FAIL = "connection_fail"
    }

    /**
     * Replaced on each public doPrint call and kept afterwards, so later flushes report to the
     * most recent caller.
     */
    var afterPrint: ((Boolean, String) -> Unit)? = null

    /**
     * Written with value, so it is only set from the main thread; connectPrinter switches back
     * through uiThread before each update.
     */
    private var _stateConnect = MutableLiveData<String>(STATE_DISCONNECTED)
    var stateConnect: LiveData<String> = _stateConnect
    /**
     * Assigned together with mDevice in initPrinter, so it is initialized whenever connectPrinter
     * gets past its null check.
     */
    private lateinit var connectPrinterCallBack: (Boolean, String) -> Unit

    /**
     * stopWorker is raised first so the listening loop exits. If no connection ever opened,
     * touching the lateinit streams throws and the catch absorbs it before the socket is closed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stopBluetooth() {
        Log.d(TAG, "STATE_DISCONNECTED")
        _stateConnect.value = STATE_DISCONNECTED
        try {
            stopWorker = true
            mOutputStream.close()
            mInputStream.close()
            mSocket!!.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on every resume; without a device from initPrinter it only sets the state to
     * connecting.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun startBluetooth() {
        Log.d(TAG, "startBluetooth")
        connectPrinter()
    }

    /**
     * Returns an empty list while Bluetooth is off, after asking the user to turn it on.
     */
    fun getBluetoothList(): ArrayList<BluetoothDevice> {
        val mDevices = ArrayList<BluetoothDevice>()
        if (bluetoothIsOn()) {
            mBluetoothAdapter.bondedDevices.filterNotNull().forEach { mDevices.add(it) }
        }
        return mDevices
    }

    private val mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private fun bluetoothIsOn(): Boolean {
        if (!mBluetoothAdapter.isEnabled) { //open bluetooth
            val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Opens the system enable dialog with request code 0 and returns false at once,
            // without waiting for the user's answer.
            ActivityCompat.startActivityForResult(context as Activity, enableBT, 0, null)
            return false
        }
        return true
    }

    private var mPrinterProfile: BluetoothPrinterProfile? = null
    private var mDevice: BluetoothDevice? = null//BTdevice used for connect
    fun initPrinter(
        printerProfile: BluetoothPrinterProfile,
        function: (Boolean, String) -> Unit
    ) {
        mPrinterProfile = printerProfile
        // Matches on MAC address. The result is null when the printer is not bonded or Bluetooth
        // is off, and connectPrinter then skips connecting.
        mDevice = getBluetoothList().find {
            Log.d(TAG, "mDevice check${it.address}")
            it.address == printerProfile.address
        }
        this.connectPrinterCallBack = function
    }

    private var mSocket: BluetoothSocket? = null
    private lateinit var mInputStream: InputStream
    private lateinit var mOutputStream: OutputStream
    private lateinit var uuid: UUID //Serial
    /**
     * connect() blocks, so the socket work runs on a background thread. Callbacks and state
     * changes are posted back with uiThread: success starts listening, and failure closes the
     * socket and reports.
     */
    private fun connectPrinter() {
        _stateConnect.value = STATE_CONNECTING
        Log.d(TAG, "STATE_CONNECTING")
        if (mDevice != null) {
            doAsync {
                uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
                mSocket = mDevice!!.createRfcommSocketToServiceRecord(uuid)
                try {
                    mSocket!!.connect()
                    //open the Output and Input Stream
                    mOutputStream = mSocket!!.outputStream
                    mInputStream = mSocket!!.inputStream

                    uiThread {
                        Log.d(TAG, "STATE_CONNECTED")
                        //execute function
                        connectPrinterCallBack.invoke(true, "เชื่อมต่อเสร็จสิ้น")
                        _stateConnect.value = STATE_CONNECTED
                        startPrinterListening()
                    }
                } catch (e: Exception) {
                    //could not connect with printer
                    try { mSocket!!.close() } catch (closeError: IOException) { }
                    uiThread {
                        Log.d(TAG, "STATE_CONNECTION_FAIL")
                        connectPrinterCallBack.invoke(false, "การเชื่อมเครื่องพิมพ์ต่อล้มเหลว")
                        _stateConnect.value = STATE_CONNECTION_FAIL
                        // In the fail state doPrintPending tells afterPrint about the failure but
                        // keeps the queued jobs for the next successful connection.
                        doPrintPending()
                    }
                }
            }
        }
    }

    /**
     * Holds the bytes of the line currently being received; readBufferPosition is the next free
     * index.
     */
    private lateinit var readBuffer: ByteArray //read from printer
    private var readBufferPosition: Int = 0
    /**
     * Starts true so the read loop only runs after startPrinterListening lowers it.
     */
    private var stopWorker = true
    /**
     * Starts a background loop that polls available(), reads whatever has arrived and splits it on
     * LF, then marks the link as listening and flushes queued prints.
     */
    internal fun startPrinterListening() {
        //Stream will listening
        try {
            stopWorker = false
            readBufferPosition = 0
            readBuffer = ByteArray(1024)
            val delimiter: Byte = PrinterCommands.LF //This is the ASCII code for a newline character
            //begin listen for data
            doAsync {
                while (!stopWorker) {
                    val bytesAvailable: Int = mInputStream.available() // from printer
                    if (bytesAvailable > 0) {
                        val packetBytes = ByteArray(bytesAvailable)
                        mInputStream.read(packetBytes)
                        for (i in 0 until bytesAvailable) {
                            val b: Byte = packetBytes[i]
                            // For an incoming "OK\n", the two bytes before LF are copied out and
                            // the position returns to 0 for the next line.
                            if (b == delimiter) {
                                val encodedBytes = ByteArray(readBufferPosition)
                                System.arraycopy(
                                    readBuffer,
                                    0,
                                    encodedBytes,
                                    0,
                                    encodedBytes.size
                                )
                                readBufferPosition = 0
                            } else {
                                readBuffer[readBufferPosition++] = b
                            }
                        }
                    }
                }
            }
            // Set on the calling thread as soon as the loop is launched, not after any data
            // arrives.
            _stateConnect.value = STATE_LISTENING
            doPrintPending()
            Log.d(TAG, "STATE_LISTENING")
        } catch (e: Exception) {
            Log.d(TAG, "cannot startPrinterListening", e)
        }
    }

    /**
     * Chunks are written in insertion order and cleared only after a successful write.
     */
    var dataByteArray = ArrayList<ByteArray>()

    fun addBitmap(b: Bitmap) {
        val imageBytes = ArrayList<ByteArray>()
        // The helper fills a temporary list, which is then appended to the queue in order.
        PrintImageHelper(imageBytes).addBitmap(b)
        for (bytes in imageBytes) {
            dataByteArray.add(bytes)
        }
    }

    fun setSpacing24() {
        dataByteArray.add(PrinterCommands.SET_LINE_SPACING_24)
    }

    /**
     * Unlike initPrinter(profile, callback), this only queues the INIT command.
     */
    fun initPrinter() {
        dataByteArray.add(PrinterCommands.INIT)
    }

    fun setCenter() {
        dataByteArray.add(PrinterCommands.ESC_ALIGN_CENTER)
    }

    fun addCommand(command: ByteArray) {
        dataByteArray.add(command)
    }

    fun setX1() {
        dataByteArray.add(PrinterCommands.SIZE_X1)
    }

    fun setX2() {
        dataByteArray.add(PrinterCommands.SIZE_X2)
    }

    fun turnOnBold() {
        dataByteArray.add(PrinterCommands.TURN_ON_BOLD)
    }

    fun turnOffBold() {
        dataByteArray.add(PrinterCommands.TURN_OFF_BOLD)
    }

    fun setRight() {
        dataByteArray.add(PrinterCommands.ESC_ALIGN_RIGHT)
    }

    fun setLeft() {
        dataByteArray.add(PrinterCommands.ESC_ALIGN_LEFT)
    }

    fun addLine(str: String) {
        try {
            // Each string returned by createLine is encoded and queued, then one FEED_LINE
            // follows. An exception ends the method quietly and keeps any lines already added.
            val lines = PrinterLineCreator.createLine(str, getPaperMaxChar())
            for (line in lines) {
                dataByteArray.add(line.toByteArray(defaultCharSet))
            }
            feedLine()
        } catch (e: Exception) {

        }
    }


    /**
     * Any size other than 80, including 0, falls to the 58 values.
     */
    fun getPaperMaxChar() = if (receiptPrinterPaperSize == 80) PaperSize.PAPER_80_CHAR_LENGTH else PaperSize.PAPER_58_CHAR_LENGTH
    fun getPaperPixelSize() = if (receiptPrinterPaperSize == 80) PaperSize.PAPER_80_PIXEL_SIZE else PaperSize.PAPER_58_PIXEL_SIZE
    fun getPaperFontSize() = if (receiptPrinterPaperSize == 80) PaperSize.PAPER_80_FONT_SIZE else PaperSize.PAPER_58_FONT_SIZE
    fun addCharDivider(c: Char) {
        // On 80 paper, '-' produces a string of getPaperMaxChar() dashes, which then passes
        // through addLine.
        addLine("".padStart(getPaperMaxChar(), c))
    }

    fun cutPaper() {
        dataByteArray.add(PrinterCommands.FEED_PAPER_AND_CUT)
    }

    fun feedLine() {
        dataByteArray.add(PrinterCommands.FEED_LINE)
    }

    fun addDivider(s: String) {
        var divider = ""
        (0 until getPaperMaxChar()).forEach { i -> divider += s; }
        dataByteArray.add(divider.toByteArray(defaultCharSet))
        feedLine()
    }

    /**
     * Each job returns true if all of its writes succeeded.
     */
    var printPending = ArrayList<() -> Boolean>()
    fun doPrint(function: (Boolean, String) -> Unit) {
        afterPrint = function
        doPrint(1)
    }

    /**
     * Every queued chunk is written times times after the preamble. The closure reads
     * dataByteArray when it runs, not when it is queued, so chunks added in between are included.
     */
    private fun doPrint(times: Int) {
        printPending.add {
            try {
                mOutputStream.write(PrinterCommands.INIT)
                mOutputStream.write(PrinterCommands.CLOSE_MULTIBYTE)
                mOutputStream.write(PrinterCommands.SELECT_CHAR_CODE_THAI)

                (0 until times).forEach { i ->
                    dataByteArray.forEach { s ->
                        mOutputStream.write(s)
                    }
                }

                mOutputStream.write(PrinterCommands.ESC_ENTER)
                // Clearing happens only on success, so data from a failed write stays for the next
                // job.
                dataByteArray.clear()
                true
            } catch (e: Exception) {
                false
            }
        }
        doPrintPending()
    }

    /**
     * Every job runs before the results are combined, because map completes before all. With an
     * empty queue, all() is true and afterPrint reports success. In any state other than listening
     * or connection_fail the jobs simply wait.
     */
    internal fun doPrintPending() {
        if (_stateConnect.value == BluetoothPrinterManager.STATE_LISTENING) {
            val printed = printPending.map { it.invoke() }.all { it }
            printPending.clear()
            afterPrint?.invoke(printed, if (printed) "พิมพ์เสร็จสิ้น" else "ไม่สามารถพิมพ์ได้")
        } else if (_stateConnect.value == BluetoothPrinterManager.STATE_CONNECTION_FAIL) {
            afterPrint?.invoke(false, "ไม่สามารถพิมพ์ได้")
        }
    }

    /**
     * Writes straight to the socket, bypassing dataByteArray and printPending. It therefore needs
     * an open connection and lands ahead of any queued content.
     */
    @Throws(IOException::class)
    fun printQR(str: String, errCorrect: Int, moduleSize: Int) {
        mOutputStream.write(PrinterCommands.GS.toInt())
        mOutputStream.write("(k".toByteArray())
        // write(int) sends only the low byte. For "ABC" this writes 6.
        mOutputStream.write(str.length + 3)
        mOutputStream.write(0)
        mOutputStream.write(49)
        mOutputStream.write(80)
        mOutputStream.write(48)
        mOutputStream.write(str.toByteArray())
        mOutputStream.write(PrinterCommands.GS.toInt())
        mOutputStream.write("(k".toByteArray())
        mOutputStream.write(3)
        mOutputStream.write(0)
        mOutputStream.write(49)
        mOutputStream.write(69)
        mOutputStream.write(errCorrect)
        mOutputStream.write(PrinterCommands.GS.toInt())
        mOutputStream.write("(k".toByteArray())
        mOutputStream.write(3)
        mOutputStream.write(0)
        mOutputStream.write(49)
        mOutputStream.write(67)
        mOutputStream.write(moduleSize)
        mOutputStream.write(PrinterCommands.GS.toInt())
        mOutputStream.write("(k".toByteArray())
        mOutputStream.write(3)
        mOutputStream.write(0)
        mOutputStream.write(49)
        mOutputStream.write(81)
        mOutputStream.write(48)
    }

    @Throws(IOException::class)
    fun printBarcode(code: String, type: Int, h: Int, w: Int, font: Int, pos: Int) {
        mOutputStream.write(PrinterCommands.GS.toInt())
        mOutputStream.write("H".toByteArray())
        mOutputStream.write(pos)
        mOutputStream.write(PrinterCommands.GS.toInt())
        mOutputStream.write("f".toByteArray())
        mOutputStream.write(font)
        mOutputStream.write(PrinterCommands.GS.toInt())
        mOutputStream.write("h".toByteArray())
        mOutputStream.write(h)
        mOutputStream.write(PrinterCommands.GS.toInt())
        mOutputStream.write("w".toByteArray())
        mOutputStream.write(w)
        mOutputStream.write(PrinterCommands.GS.toInt())
        mOutputStream.write("k".toByteArray())
        mOutputStream.write(type)
        mOutputStream.write(code.length)
        mOutputStream.write(code.toByteArray())
        mOutputStream.write(0)
    }

    @Throws(IOException::class)
    fun addQrCode(qrCode: String) {
        // The QR bytes go out immediately, but the line feed is only queued and prints with the
        // next doPrint.
        printQR(qrCode, 51, 5)
        feedLine()
    }

}
