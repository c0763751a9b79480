/*
 * Shows the current bill's cart for payment, with its total, and settles it by cash or by one of
 * two QR-code dialogs. The route is chosen from appSetting.paymentMethod and useLugentPay, and a
 * long press on the pay button takes the other route. onCreate calls initApp, which must build
 * appSetting first because the printer setup, the payment hint, the dialogs and the list all read
 * it. Each dialog reports back through OnAction callbacks. A confirmed payment goes through
 * savePay, which builds a Bill, sends a receipt when a printer manager exists, stores the bill,
 * clears the sale and then returns a result and finishes through printAndFinish.
 * frontShop.currentBill is shared state that the list adapter, the totals, the copy text and the
 * back result all read, and every use asserts it is non-null.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Adapter
import cn.pedant.SweetAlert.SweetAlertDialog
import com.bumptech.glide.Glide
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.bluetoothprinter.BluetoothPrinterManager
import com.dradalio.libs.bluetoothprinter.BluetoothPrinterProfile
import com.dradalio.libs.bluetoothprinter.PrintBuilder
import com.dradalio.libs.ext.doVibrateTime
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.database.Bill
import com.dradalio.mojoposlite.database.services.BillService
import com.dradalio.mojoposlite.database.services.ProductService
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.PaymentMethod
import com.dradalio.mojoposlite.statics.RequestCode
import com.dradalio.mojoposlite.ui.checkout.DialogCheckoutCash
import com.dradalio.mojoposlite.ui.checkout.DialogCheckoutLugentPay
import com.dradalio.mojoposlite.ui.checkout.DialogCheckoutPromptPay
import com.dradalio.mojoposlite.ui.checkout.DialogEditCartItem
import com.dradalio.mojoposlite.utils.ImageManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.ArrayList
import java.util.Date

/**
 * Acts as its own click and long-click listener for the back and pay buttons, so both handlers
 * switch on the view id.
 */
class CheckoutActivity : BaseActivity(), OnClickListener, OnLongClickListener, LifecycleOwner {

    private lateinit var mImageManager: ImageManager
    private lateinit var recyclerViewAdapter: RecyclerViewAdapter
    private lateinit var productService: ProductService
    /**
     * Stores each finished Bill in savePay.
     */
    lateinit var billService: BillService
    /**
     * Settings that steer every branch here. The screen also writes longClickPayCount and
     * printOnPay back into it.
     */
    lateinit var appSetting: AppSetting
    /**
     * Created on first access, which happens in createRecycleView.
     */
    private val linearLayoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(this)
    }
    /**
     * All three payment dialogs are built once in initDialog and reused for every open, each
     * showing the cart total passed in.
     */
    private lateinit var mDialogCheckoutCash: DialogCheckoutCash
    private lateinit var mDialogCheckoutPromptPay: DialogCheckoutPromptPay
    private lateinit var mDialogCheckoutLugentPay: DialogCheckoutLugentPay

    val TAG = CheckoutActivity::class.java.simpleName
    /**
     * Taken from MainApplication. Its currentBill is the sale being charged and must be non-null
     * for this screen to work.
     */
    lateinit var frontShop: FrontShop

    /**
     * Stays null when no printer address is configured. When it is null, savePay skips printing
     * and printAndFinish finishes straight away.
     */
    var mBluetoothPrinterManager: BluetoothPrinterManager? = null

    /**
     * The layout must be set before initApp, because initApp looks up views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)

        val actionbar = supportActionBar
        //Set action bar home (back) image and show action bar home (back) image
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
            actionbar.setDisplayShowHomeEnabled(true)
        }

        initApp()
    }

    /**
     * Order matters here: appSetting is created first, setupPrinter needs it, and frontShop must
     * be set before the title and total read currentBill.
     */
    fun initApp() {
        val that = this
        appSetting = AppSetting(that)
        setupPrinter()
        productService = ProductService(that.applicationContext)
        billService = BillService(that.applicationContext)
        frontShop = (application as MainApplication).getFrontShopVariable(that)
        mImageManager = ImageManager(applicationContext)

        // Throws if the front shop has no current bill, since every later step assumes one.
        title = "${getString(R.string.charge)} ${frontShop.currentBill!!.name}"

        val tvTotal = findViewById<TextView>(R.id.v_text_sum)
        tvTotal.text = NumberFormatter.doFormatByCurrencyModel(frontShop.currentBill!!.cart.total, appSetting.currencyModel)
        setUpPaymentMethod()
        // Dialog
        initDialog()
        // RecycleView
        createRecycleView()

        // Bind Events
        findViewById<Button>(R.id.btn_back).setOnClickListener(this)
        findViewById<Button>(R.id.btn_pay).setOnClickListener(this)
        // The long-press switch (and its hint) is only offered when canUsePromptPay is on.
        if (appSetting.canUsePromptPay) {
            findViewById<Button>(R.id.btn_pay).setOnLongClickListener(this)
        } else {
            findViewById<TextView>(R.id.v_desc).visibility = GONE
        }

    }

    /**
     * The hint under the pay button names the method reachable by long press. It stays visible
     * while longClickPayCount is below 10, so after the tenth long press it is hidden on the next
     * open of this screen.
     */
    private fun setUpPaymentMethod() {
        if (appSetting.longClickPayCount < 10) {
            findViewById<TextView>(R.id.v_desc).visibility = VISIBLE
            if (appSetting.paymentMethod == "cash") {
                findViewById<TextView>(R.id.v_desc).text = getString(R.string.note_how_to_pay_prompt_pay)
            } else {
                findViewById<TextView>(R.id.v_desc).text = getString(R.string.note_how_to_cash)
            }
        }else{
            findViewById<TextView>(R.id.v_desc).visibility = GONE
        }

        // Any paymentMethod other than "cash" is treated as the QR route.
        if (appSetting.paymentMethod == "cash") {
            findViewById<Button>(R.id.btn_pay).text = getString(R.string.pay_cash)
        } else {
            findViewById<Button>(R.id.btn_pay).text = getString(R.string.qr_code)
        }
    }

    /**
     * A tap pays with the configured method. In QR mode, useLugentPay decides which of the two QR
     * dialogs opens.
     */
    override fun onClick(view: View?) {
        if (view != null) {
            when (view.id) {
                R.id.btn_back -> {
                    onClickBack()
                }
                R.id.btn_pay -> {
                    if (appSetting.paymentMethod == "cash") {
                        openPayCash()
                    } else {
                        if (appSetting.useLugentPay) {
                            openLugentPay()
                        } else {
                            openPromptPay()
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors onClick with the methods swapped. Returning true consumes the long press, so the
     * normal click is not also delivered.
     */
    override fun onLongClick(view: View?): Boolean {
        if (view != null) {
            when (view.id) {
                R.id.btn_pay -> {
                    // This counter is what setUpPaymentMethod compares against 10 to retire the
                    // hint.
                    appSetting.longClickPayCount = appSetting.longClickPayCount + 1
                    if (appSetting.paymentMethod == "cash") {
                        if (appSetting.useLugentPay) {
                            openLugentPay()
                        } else {
                            openPromptPay()
                        }
                    } else {
                        openPayCash()
                    }
                    return true
                }
            }
        }
        // Long presses on any other view are not consumed.
        return false
    }

    /**
     * If the LugentPay setting is not valid, asks whether to open the QR payment config screen
     * instead of showing a QR code. Choosing no only closes the warning.
     */
    private fun openLugentPay() {
        if (!appSetting.validLugentPay) {
            val alertDialog = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.warning))
                    .setContentText(getString(R.string.lugent_pay_setting_question_content))
                    .setCancelText(getString(R.string.no))
                    .setConfirmText(getString(R.string.yes))
            alertDialog.setConfirmClickListener {
                alertDialog.dismissWithAnimation()
                val intent = Intent(this@CheckoutActivity.applicationContext, QrcodePaymentConfigActivity::class.java)
                startActivityForResult(intent, RequestCode.ACTIVITY_QR_CODE_PAYMENT_CONFIG)
            }
            alertDialog.show()
        } else {
            // As for PromptPay, the screen is kept on while the QR code is displayed.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The keep-screen-on flag added above is cleared by this dialog's actionDismiss
            // callback in initDialog.
            mDialogCheckoutLugentPay.show(frontShop.currentBill!!.cart.total)
        }
    }

    /**
     * Passes the five amounts to ReceiptBitmapActivity as doubles under these exact key names.
     * This screen stays open underneath.
     */
    private fun startReceiptBitmapActivity(moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double,moneyProfit:Double) {
        val intent = Intent(baseContext, ReceiptBitmapActivity::class.java)
        val bundle = Bundle()
        bundle.putDouble("money_receive", moneyReceive)
        bundle.putDouble("money_discount", moneyDiscount)
        bundle.putDouble("money_change", moneyChange)
        bundle.putDouble("money_income", moneyIncome)
        bundle.putDouble("money_profit", moneyProfit)
        intent.putExtras(bundle)
        this.startActivity(intent)
    }

    /**
     * An empty PromptPay wallet id leads to the same config prompt as an invalid LugentPay
     * setting.
     */
    private fun openPromptPay() {
        if (appSetting.promptPayWalletId == "") {
            val alertDialog = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.warning))
                    .setContentText(getString(R.string.prompt_pay_setting_question_content))
                    .setCancelText(getString(R.string.no))
                    .setConfirmText(getString(R.string.yes))
            alertDialog.setConfirmClickListener {
                alertDialog.dismissWithAnimation()
                val intent = Intent(this@CheckoutActivity.applicationContext, QrcodePaymentConfigActivity::class.java)
                startActivityForResult(intent, RequestCode.ACTIVITY_QR_CODE_PAYMENT_CONFIG)
            }
            alertDialog.show()
        } else {
            // Kept on while the QR code is displayed, and cleared again by actionDismiss.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            mDialogCheckoutPromptPay.show(frontShop.currentBill!!.cart.total)
        }

    }

    /**
     * Cash needs no setup check and opens directly with the cart total.
     */
    private fun openPayCash() {
        mDialogCheckoutCash.show(frontShop.currentBill!!.cart.total)
    }

    /**
     * Called after a cart line is edited or deleted. It rebinds every row and rereads the total
     * from the cart.
     */
    private fun updateUi() {
        recyclerViewAdapter.notifyDataSetChanged()
        val tvTotal = findViewById<TextView>(R.id.v_text_sum)
        tvTotal.text = NumberFormatter.doFormatByCurrencyModel(frontShop.currentBill!!.cart.total, appSetting.currencyModel)
    }

    /**
     * Connects each dialog's callbacks to this screen. Submits reach the onPay methods only when
     * submitResult is true.
     */
    private fun initDialog() {

        // Cash submit forwards every amount except moneyProfit, because savePay derives profit
        // from the cart itself.
        mDialogCheckoutCash = DialogCheckoutCash(this, appSetting, object : DialogCheckoutCash.OnAction {
            override fun actionSubmit(submitResult: Boolean, moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double,moneyProfit:Double) {
                if (submitResult) {
                    onPayCash(moneyReceive, moneyDiscount, moneyChange, moneyIncome)
                }
            }

            override fun actionPrint(moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double,moneyProfit:Double) {
                    startReceiptBitmapActivity(moneyReceive, moneyDiscount, moneyChange, moneyIncome,moneyProfit)
            }

            override fun actionCopyText() {
                this@CheckoutActivity.copyTextToClipboard()
            }
        })

        // Tied to this activity's lifecycle. Whenever the dialog's print-on-pay toggle changes,
        // the value is copied into appSetting; a null counts as false. printAndFinish reads it
        // later.
        mDialogCheckoutCash.printOnPay.observe(this, Observer { t ->
            setPrintOnPay(t ?: false)
        })
        mDialogCheckoutPromptPay = DialogCheckoutPromptPay(this, appSetting, object : DialogCheckoutPromptPay.OnAction {
            override fun actionCopyText() {
                this@CheckoutActivity.copyTextToClipboard()
            }

            // Prints a QR slip when a printer manager exists. The result callback of doPrint is
            // ignored, and any exception thrown while building or printing the job only shows a
            // short toast.
            override fun actionPrintQrCode(strBottom: String, qrCode: String) {
                if (mBluetoothPrinterManager != null) {
                    mBluetoothPrinterManager?.apply {
                        try {
                            PrintBuilder.applyPrintQrCodeJob(strBottom, qrCode, this)
                            this.doPrint { _, _ ->

                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@CheckoutActivity, "เครื่องพิมพ์ยังไม่พร้อม", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Toast.makeText(this@CheckoutActivity, "ยังไม่ได้ตั้งค่าเครื่องพิมพ์", Toast.LENGTH_SHORT).show()
                }
            }

            override fun actionSubmit(submitResult: Boolean, moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double,moneyProfit:Double) {
                if (submitResult) {
                    onPayPromptPay(moneyReceive, moneyDiscount, moneyChange, moneyIncome)
                }
            }

            override fun actionPrint(moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double,moneyProfit:Double) {
                startReceiptBitmapActivity(moneyReceive, moneyDiscount, moneyChange, moneyIncome,moneyProfit)
            }

            // Undoes the keep-screen-on flag set in openPromptPay.
            override fun actionDismiss() {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        })
        mDialogCheckoutPromptPay.printOnPay.observe(this, Observer { t ->
            setPrintOnPay(t ?: false)
        })
        // Same wiring as PromptPay, except that its submit also carries a paymentRef, which
        // savePay stores on the Bill.
        mDialogCheckoutLugentPay = DialogCheckoutLugentPay(this, appSetting, object : DialogCheckoutLugentPay.OnAction {
            override fun actionCopyText() {
                this@CheckoutActivity.copyTextToClipboard()
            }

            override fun actionPrintQrCode(strBottom: String, qrCode: String) {
                if (mBluetoothPrinterManager != null) {
                    mBluetoothPrinterManager?.apply {
                        try {
                            PrintBuilder.applyPrintQrCodeJob(strBottom, qrCode, this)
                            this.doPrint { _, _ ->

                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@CheckoutActivity, "เครื่องพิมพ์ยังไม่พร้อม", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Toast.makeText(this@CheckoutActivity, "ยังไม่ได้ตั้งค่าเครื่องพิมพ์", Toast.LENGTH_SHORT).show()
                }
            }

            override fun actionSubmit(submitResult: Boolean, moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double,moneyProfit:Double, paymentRef: String) {
                if (submitResult) {
                    onPayLugentPay(moneyReceive, moneyDiscount, moneyChange, moneyIncome, paymentRef)
                }
            }

            override fun actionDismiss() {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            override fun actionPrint(moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double,moneyProfit:Double) {
                startReceiptBitmapActivity(moneyReceive, moneyDiscount, moneyChange, moneyIncome,moneyProfit)
            }
        })

        mDialogCheckoutLugentPay.printOnPay.observe(this, Observer { t ->
            setPrintOnPay(t ?: false)
        })
    }

    /**
     * Runs only after the bill is saved: sets RESULT_OK with RESULT_PAY true and the completion
     * message, then prints or finishes.
     */
    fun onPayCash(moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double) {
        savePay(moneyReceive, moneyDiscount, moneyChange, moneyIncome, PaymentMethod.CASH, "") {
            this@CheckoutActivity.setResult(Activity.RESULT_OK, Intent().putExtra(ArgumentExtra.RESULT_PAY, true).putExtra(ArgumentExtra.RESULT_MESSAGE, getString(R.string.complete_payment)))
            printAndFinish()
        }
    }

    /**
     * Identical to onPayCash apart from the payment method constant.
     */
    fun onPayPromptPay(moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double) {
        savePay(moneyReceive, moneyDiscount, moneyChange, moneyIncome, PaymentMethod.PROMPT_PAY, "") {
            this@CheckoutActivity.setResult(Activity.RESULT_OK, Intent().putExtra(ArgumentExtra.RESULT_PAY, true).putExtra(ArgumentExtra.RESULT_MESSAGE, getString(R.string.complete_payment)))
            printAndFinish()
        }
    }

    /**
     * The only payment path that passes a non-empty reference into savePay.
     */
    fun onPayLugentPay(moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double, paymentRef: String) {
        savePay(moneyReceive, moneyDiscount, moneyChange, moneyIncome, PaymentMethod.LUGENT_PAY, paymentRef) {
            this@CheckoutActivity.setResult(Activity.RESULT_OK, Intent().putExtra(ArgumentExtra.RESULT_PAY, true).putExtra(ArgumentExtra.RESULT_MESSAGE, getString(R.string.complete_payment)))
            printAndFinish()
        }
    }

    /**
     * Profit is the cart's profitTotal minus the discount; for example, profitTotal 120 and
     * discount 20 give 100. The Bill is built with id 0, the current time, the cart total and the
     * amounts from the dialog. The bill name falls back to "" when it is null.
     */
    private fun savePay(moneyReceive: Double, moneyDiscount: Double, moneyChange: Double, moneyIncome: Double, paymentMethod: String, paymentRef: String, function: () -> Unit) {
        val profit = this.frontShop.currentBill!!.cart.profitTotal - moneyDiscount
        val bill = Bill(0, Date(), this.frontShop.currentBill!!.cart.total, moneyReceive, moneyDiscount, moneyChange, moneyIncome, profit, paymentMethod, paymentRef, this.frontShop.currentBill?.name
                ?: "", null, this.frontShop.currentBill!!.cart, "", "18.001,9.223")
        // Receipt settings are read here, before the background block runs.
        val receiptHeader = appSetting.receiptHeader
        val receiptPrinterPrintMode = appSetting.getReceiptPrinterPrintMode()

        // With a printer manager, the print command is built on a background thread. Saving,
        // clearing the sale and the callback then run on the UI thread in its completion, so the
        // screen closes only after that command call reports back.
        if (mBluetoothPrinterManager != null) {

            // Save the bill on the UI thread once the receipt has been sent to the printer
            doAsync {
                PrintBuilder.makePrintCommand(baseContext, appSetting.shopName, receiptHeader, mBluetoothPrinterManager!!, bill, appSetting.receiptSummaryItem, appSetting.currencyModel, receiptPrinterPrintMode) {
                    uiThread {
                        billService.save(bill)
                        this@CheckoutActivity.frontShop.currentBill!!.clearSale()
                        function()
                    }
                }
            }
        } else {
            // Without a printer the same three steps run at once, in the same order: save, clear,
            // then callback.
            billService.save(bill)
            this@CheckoutActivity.frontShop.currentBill!!.clearSale()
            function()
        }

    }

    /**
     * Joins the receipt lines with newlines, puts them on the clipboard as plain text, then
     * confirms with a toast and a short vibration.
     */
    private fun copyTextToClipboard() {
        val clipboard = this@CheckoutActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Receipt Text", this@CheckoutActivity.getTextForCopy().joinToString("\n"))
        clipboard.setPrimaryClip(clip)
        val toast = Toast.makeText(this@CheckoutActivity, "คำลอกข้อความใบเสร็จ สำเร็จ !", Toast.LENGTH_SHORT)
        toast.show()
        doVibrateTime(this@CheckoutActivity, 50)
    }

    /**
     * Builds the plain-text receipt: shop name, the current date and time, a rule, one line per
     * cart item, another rule and a labelled total. For example, price 20 and quantity 2 with
     * amount 40 give "name 20 x 2 = 40", with the money values formatted by currencyModel.
     */
    private fun getTextForCopy(): ArrayList<String> {
        val dateTime = String.format("%s", DateTimeUtils.toHumanDateTime(Date()))
        val list = ArrayList<String>()
        list.add(appSetting.shopName)
        list.add(dateTime)
        list.add("---------------------------------------")
        this.frontShop.currentBill!!.cart.cartItems.forEach { cartItem ->
            val itemLine = String.format("%s %s x %s = %s", cartItem.name, NumberFormatter.doFormatByCurrencyModel(cartItem.price, appSetting.currencyModel), cartItem.qtyText, NumberFormatter.doFormatByCurrencyModel(cartItem.amount, appSetting.currencyModel))
            list.add(itemLine)
        }
        list.add("---------------------------------------")
        val totalLine = String.format("รวมเงินทั้งสิ้น %s", NumberFormatter.doFormatByCurrencyModel(this.frontShop.currentBill!!.cart.total, appSetting.currencyModel))
        list.add(totalLine)
        return list
    }

    /**
     * The system back button goes through the same path as the on-screen back button, so both
     * return the same result.
     */
    override fun onBackPressed() {
        onClickBack()
    }

    /**
     * Always returns RESULT_OK with RESULT_PAY false. The message tells an empty cart apart by an
     * exact comparison: a total of 0.0 gives no_product_to_charge, and anything else gives
     * not_paid.
     */
    private fun onClickBack() {
        val intent = Intent()
        intent.putExtra(ArgumentExtra.RESULT_PAY, false)
        if (this@CheckoutActivity.frontShop.currentBill!!.cart.total == 0.0) {
            intent.putExtra(ArgumentExtra.RESULT_MESSAGE, getString(R.string.no_product_to_charge))
        } else {
            intent.putExtra(ArgumentExtra.RESULT_MESSAGE, getString(R.string.not_paid))
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Keeps no copy of the items; it reads the live cart on every call, so notifyDataSetChanged
     * after an edit shows the new values.
     */
    inner class RecyclerViewAdapter : Adapter<RecyclerViewAdapter.ListViewHolder>() {

        override fun getItemCount(): Int {
            return this@CheckoutActivity.frontShop.currentBill!!.cart.cartItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val layout = R.layout.item_checkout_content_linear
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return ListViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {
            private val productName: TextView = rowView.findViewById(R.id.v_product_name)
            private val productImage: ImageView = this.rowView.findViewById(R.id.v_product_image)
            private val priceQty: TextView = this.rowView.findViewById(R.id.v_text_price_qty)
            private val amount: TextView = this.rowView.findViewById(R.id.v_text_amount)

            /**
             * The position indexes directly into cartItems, so the row count and the cart must not
             * drift apart between getItemCount and binding.
             */
            fun bindView(position: Int) {
                val cartItem = this@CheckoutActivity.frontShop.currentBill!!.cart.cartItems[position]
                try {
                    // If the image file fails to load, or the line has no product, the ic_cube icon
                    // is shown instead; the catch lets the text fields still bind.
                    Glide.with(this@CheckoutActivity.applicationContext)
                            .load(cartItem.product?.let { mImageManager.getImageFilePath("product/" + it.image_filename) })
                            .error(Glide.with(this@CheckoutActivity.applicationContext).load(R.mipmap.ic_cube))
                            .into(productImage)
                } catch (e: Exception) {

                }

                productName.text = cartItem.name
                // Shows the unit price and quantity text; the line amount goes in a separate view.
                this.priceQty.text = String.format("%s  x %s", NumberFormatter.doFormatByCurrencyModel(cartItem.price, appSetting.currencyModel), cartItem.qtyText)
                this.amount.text = NumberFormatter.doFormatByCurrencyModel(cartItem.amount, appSetting.currencyModel)

                // The listener is set again on every bind, so a recycled row always opens the item
                // it now shows.
                rowView.setOnClickListener { this@CheckoutActivity.openDialogEdit(cartItem) }
            }
        }
    }

    /**
     * setHasFixedSize tells the RecyclerView that item changes do not alter its own size. Nested
     * scrolling is turned off.
     */
    private fun createRecycleView() {
        recyclerViewAdapter = RecyclerViewAdapter()
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = recyclerViewAdapter
    }

    /**
     * Lets the cashier change one line's name, quantity and description. The dialog is also handed
     * the current bill.
     */
    fun openDialogEdit(cartItem: CartItem) {
        val dialogEditCartItem = DialogEditCartItem(this, this@CheckoutActivity.frontShop.currentBill!!, cartItem, object : DialogEditCartItem.OnDialogClick {
            override fun onPositiveClick(productName: String, qty: Double, description: String) {
                cartItem.name = productName
                cartItem.qty = qty
                cartItem.description = description

                // Line values are recomputed from the new quantity. For example, price 25, cost 15
                // and qty 3 give amount 75, amountCost 45 and profit 30.
                cartItem.amountCost = (cartItem.cost * qty)
                cartItem.amount = (cartItem.price * qty)
                cartItem.profit = cartItem.amount - cartItem.amountCost

                this@CheckoutActivity.updateUi()
            }

            // This callback only refreshes the list and the total.
            override fun onDeleteClick() {
                this@CheckoutActivity.updateUi()
            }

            // Nothing was changed, so there is nothing to refresh.
            override fun onNegativeClick() {

            }
        })
        dialogEditCartItem.show()
    }

    /**
     * Runs only when a printer address is saved. The manager is registered as a lifecycle observer
     * and the saved address is looked up in getBluetoothList. If no device matches, the manager
     * still exists but initPrinter is never called.
     */
    private fun setupPrinter() {
        if (appSetting.bluetoothPrinterAddress != "") {
            mBluetoothPrinterManager = BluetoothPrinterManager(this, appSetting.getReceiptPrinterPaperSize())
            mBluetoothPrinterManager?.let { bpm ->
                this.lifecycle.addObserver(bpm)
                val blDevice = bpm.getBluetoothList().find { it.address == appSetting.bluetoothPrinterAddress }

                if (blDevice != null) {
                    bpm.initPrinter(BluetoothPrinterProfile(blDevice.name, blDevice.address)) { status, message ->
                        if (!status) {
                            val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            }

        }
    }

    /**
     * Shows the loading indicator, then finishes. Printing happens first only when an address is
     * set, printOnPay is on and the manager exists. In that case doPrint runs on a background
     * thread and finish runs on the UI thread once it calls back.
     */
    private fun printAndFinish() {
        showLoading()
        if (appSetting.bluetoothPrinterAddress != "") {
            if (appSetting.printOnPay) {
                if (mBluetoothPrinterManager != null) {
                    doAsync {
                        mBluetoothPrinterManager!!.doPrint { _, _ ->
                            uiThread {
                                this@CheckoutActivity.finish()
                            }
                        }
                    }
                } else {
                    this@CheckoutActivity.finish()
                }
            } else {
                this@CheckoutActivity.finish()
            }
        } else {
            this@CheckoutActivity.finish()
        }
    }

    /**
     * Writes straight into appSetting, so the choice made in any payment dialog applies to the
     * next payment as well.
     */
    private fun setPrintOnPay(printOnPay: Boolean) {
        appSetting.printOnPay = printOnPay
    }
}
