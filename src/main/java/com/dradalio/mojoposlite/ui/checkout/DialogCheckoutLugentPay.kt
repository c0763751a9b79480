/*
 * Runs a checkout dialog that takes an optional discount, asks LugentPay for a payment QR code on
 * the chosen channel, and polls until the payment is reported as paid. show stores the total and
 * wires the views. Every discount edit runs updateChange, which recomputes the amount due, clears
 * the cached QR results and calls renderByChannel to fetch a new QR or reuse a cached one. Each
 * accepted reply is cached with its ref1, drawn by renderQrCode and starts a Handler loop of
 * doPaymentInquiry calls. A paid reply, or any reply while forceSubmit is set, is passed to
 * OnAction.actionSubmit; dismissing the dialog removes pending polls.
 */
package com.dradalio.mojoposlite.ui.checkout

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.QRCodeGenerator
import com.dradalio.libs.QrCodeImageCenter
import com.dradalio.libs.ext.convertDpToPx
import com.dradalio.libs.ext.doVibrateTime
import com.dradalio.libs.ext.getSupportColor
import com.dradalio.libs.ext.getSupportDrawable
import com.dradalio.libs.lugentpay.LugentPayQrCodeResult
import com.dradalio.libs.lugentpay.LugentPayResponseDesc
import com.dradalio.libs.lugentpay.LugentPayService
import com.dradalio.mojoposlite.AppSetting
import com.dradalio.mojoposlite.R

import java.util.Date

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

@SuppressLint("InflateParams")
class DialogCheckoutLugentPay(var context: Context, var appSetting: AppSetting, var onAction: OnAction) {
    /**
     * actionSubmit and actionPrint receive moneyIncome both as moneyReceive and as moneyIncome.
     * The paymentRef passed to actionSubmit has the form "ref1 : <ref1>| transactionId : <id>".
     */
    interface OnAction {
        fun actionSubmit(
            submitResult: Boolean,
            moneyReceive: Double,
            moneyDiscount: Double,
            moneyChange: Double,
            moneyIncome: Double,
            moneyProfit: Double,
            paymentRef: String
        )

        fun actionPrint(
            moneyReceive: Double,
            moneyDiscount: Double,
            moneyChange: Double,
            moneyIncome: Double,
            moneyProfit: Double
        )

        /**
         * Called when the QR image is tapped, with the formatted amount due and the code currently
         * on screen.
         */
        fun actionPrintQrCode(strBottom: String, qrCode: String)
        fun actionCopyText()
        fun actionDismiss()
    }

    /**
     * When true, an inquiry reply that is not "00" is still passed to actionSubmit with
     * submitResult true.
     */
    var forceSubmit = false
    private var moneyChange: Double = 0.0
    private var moneyDiscount: Double = 0.0
    private var moneyIncome: Double = 0.0
    private var moneyProfit: Double = 0.0
    private var moneyTotal: Double = 0.0
    val TAG = "DialogCheckoutLugentPay"

    private val mLugentPayService = LugentPayService(context)

    private val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
    /**
     * Holds one of the five channel keys matched by the when blocks below; the Thai QR channel is
     * selected first.
     */
    private var currentPaymentChannel = "thai_qr_payment"

    /**
     * Pairs of channel key and QR reply, appended as replies arrive. updateChange empties it on
     * every discount edit, so a cached QR always matches the current amount.
     */
    var paymentChannelStock = arrayListOf<Pair<String, LugentPayQrCodeResult>>()
    /**
     * Pairs of transactionId and the ref1 sent with that request, read by getRef1. Nothing in this
     * class removes entries.
     */
    var ref1Stock = arrayListOf<Pair<String, String>>()
    /**
     * Replaced by a new Handler on every startCheckAuto call, so removing callbacks only cancels
     * the poll scheduled on the latest one.
     */
    private lateinit var handlerCheck: Handler
    /**
     * Delay in ms between polls after the first. resetNextDelay sets it to 3000.
     */
    var nextDelay: Long = 2000
    var stepDelay: Long = 2000
    /**
     * Delay in ms before the first poll after a QR is rendered.
     */
    var defaultStartDelay: Long = 1000 * 2
    /**
     * Follows the print switch so the caller can observe whether to print on payment.
     */
    private val _printOnPay : MutableLiveData<Boolean> = MutableLiveData(false)
    val printOnPay: LiveData<Boolean>
        get() = _printOnPay
    /**
     * The code last passed to renderQrCode. The late-render guard compares against it, and it is
     * the code sent for QR printing.
     */
    var currentQrCode = ""
    lateinit var dialogView : View

    init {
        dialogView = this.alertDialog.layoutInflater.inflate(R.layout.dialog_checkout_lugent_pay, null)
        dialogView.findViewById<TextView>(R.id.v_shop_name).text = appSetting.shopName
        alertDialog.setView(dialogView)
        alertDialog.setCancelable(true)
        // Resetting inSubmitting lets a later OK tap start a new inquiry if the dialog is shown
        // again.
        alertDialog.setButton(
            AlertDialog.BUTTON_NEUTRAL,
            context.getString(android.R.string.cancel),
            DialogInterface.OnClickListener { dialogInterface, _ ->
                inSubmitting = false
                dialogInterface.dismiss()
                onAction.actionDismiss()
            })
        if (forceSubmit)
            alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                context.getString(android.R.string.ok),
                DialogInterface.OnClickListener { _, _ -> })
        // Dismissing by any path cancels the next scheduled poll. A request that has already been
        // sent can still reply.
        alertDialog.setOnDismissListener {
            Log.d(TAG, "handlerCheck Removed")
            if (::handlerCheck.isInitialized) {
                handlerCheck.removeCallbacksAndMessages(null)
            }
        }
        // show calls this again so changes to the printer settings between showings are picked up.
        setPrintOnPay(appSetting.printOnPay)
    }

    private fun resetNextDelay() {
        // Before the first startCheckAuto, handlerCheck is uninitialized and reading it throws.
        // The catch lets the reset run on a first show.
        try {
            handlerCheck.removeCallbacksAndMessages(null)
        } catch (ex: Exception) {
        }
        nextDelay = 1000 * 3
    }

    private fun initVal() {
        resetNextDelay()
    }


    /**
     * Order matters. The dialog is shown before initButton so getButton returns the created
     * button, and initVal cancels any poll left from an earlier showing.
     */
    fun show(total: Double) {
        moneyTotal = total
        this.alertDialog.show()
        initVal()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later, the window asks for the soft keyboard to stay visible for the
            // discount field.
            alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        setPrintOnPay(appSetting.printOnPay)
        initButton()
        initInput()
    }


    private fun initInput() {
        // The text is set before the watcher is added, so this initial value does not trigger
        // updateChange. updateChange is run once explicitly at the end.
        dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).setText("0")
        dialogView.findViewById<TextInputEditText>(R.id.v_discount_money)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                // Each keystroke recomputes the amount and, through updateChange, requests fresh
                // QR codes.
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    updateChange()
                }

            })
        // Each channel button cancels the pending poll, selects its channel and renders a cached
        // QR or fetches one. Taps are ignored while showLoading has the buttons unclickable.
        dialogView.findViewById<ImageView>(R.id.btn_prompt_pay).setOnClickListener {
            resetNextDelay()
            currentPaymentChannel = "thai_qr_payment"
            renderByChannel()
        }

        dialogView.findViewById<ImageView>(R.id.btn_line_pay).setOnClickListener {
            resetNextDelay()
            currentPaymentChannel = "line_pay"
            renderByChannel()
        }

        dialogView.findViewById<ImageView>(R.id.btn_we_chat_pay).setOnClickListener {
            resetNextDelay()
            currentPaymentChannel = "we_chat_pay"
            renderByChannel()
        }

        dialogView.findViewById<ImageView>(R.id.btn_alipay).setOnClickListener {
            resetNextDelay()
            currentPaymentChannel = "ali_pay"
            renderByChannel()
        }

        dialogView.findViewById<ImageView>(R.id.btn_credit_card).setOnClickListener {
            resetNextDelay()
            currentPaymentChannel = "credit_card"
            renderByChannel()
        }

        dialogView.findViewById<ImageButton>(R.id.btn_copy).setOnClickListener {
            onAction.actionCopyText()
        }

        // Printing is allowed only when the amount due is above zero.
        dialogView.findViewById<ImageButton>(R.id.btn_print).setOnClickListener {
            if (checkCanPay()) {
                onAction.actionPrint(
                    moneyIncome, moneyDiscount, moneyChange
                    , moneyIncome, moneyProfit
                )
            }
        }

        updateChange()
    }

    private fun checkCanPay(): Boolean {
        // For example, a total of 100 with a discount of 100 gives 0: the discount field shows the
        // error (Thai for "discount too much") and the device vibrates for 800 ms.
        return if (moneyIncome <= 0) {
            dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).error = "ลดมากเกิดไป"
            doVibrateLong()
            false
        } else {
            dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).error = null
            true
        }
    }

    private fun doVibrateLong() {
        doVibrateTime(context, 800)
    }

    private fun renderByChannel() {
        updateButtonUi()
        // Takes the latest reply for the channel, since replies for the same amount can be
        // appended more than once.
        val paymentChannel = paymentChannelStock.lastOrNull { it.first == currentPaymentChannel }
        if (paymentChannel != null) {
            renderQrCode(paymentChannel.second.qrCode)
            oneTimeStartCheckAuto()
        } else {
            showLoading()
            // ref1 is "INV", then the time to the second as twelve digits, then a channel letter.
            // Two requests on one channel within the same second get the same ref1.
            var ref1 = "INV" + DateTimeUtils.getSimpleDateFormat("yyMMddHHmmss").format(Date())
            // A reply for an amount that a later discount edit has replaced is dropped, not cached,
            // and so is a reply without a QR code.
            val amount = NumberFormatter.doFormat(moneyIncome, "#.00")
            // The branches differ only in the service call and the letter. Each reply is filed
            // under currentPaymentChannel as it stands when the reply arrives.
            when (currentPaymentChannel) {
                "ali_pay" -> {
                    ref1 += "A"
                    mLugentPayService.getAliPayData(
                        ref1,
                        amount
                    ) {
                        Log.d(TAG, "remote qrcode : ${it.qrCode}")
                        if (dropped(amount, it)) return@getAliPayData
                        // Lets getRef1 find this ref1 again from the transactionId of the cached
                        // reply.
                        ref1Stock.add(Pair(it.transactionId, ref1))
                        paymentChannelStock.add(Pair(currentPaymentChannel, it))
                        renderQrCode(it.qrCode)
                        oneTimeStartCheckAuto()
                    }
                }
                "credit_card" -> {
                    ref1 += "W"
                    mLugentPayService.getCreditCardPayData(
                        ref1,
                        amount
                    ) {
                        Log.d(TAG, "remote qrcode : ${it.qrCode}")
                        if (dropped(amount, it)) return@getCreditCardPayData
                        ref1Stock.add(Pair(it.transactionId, ref1))
                        paymentChannelStock.add(Pair(currentPaymentChannel, it))
                        renderQrCode(it.qrCode)
                        oneTimeStartCheckAuto()
                    }
                }
                "we_chat_pay" -> {
                    ref1 += "W"
                    mLugentPayService.getWeChatPayData(
                        ref1,
                        amount
                    ) {
                        Log.d(TAG, "remote qrcode : ${it.qrCode}")
                        if (dropped(amount, it)) return@getWeChatPayData
                        ref1Stock.add(Pair(it.transactionId, ref1))
                        paymentChannelStock.add(Pair(currentPaymentChannel, it))
                        renderQrCode(it.qrCode)
                        oneTimeStartCheckAuto()
                    }
                }
                "line_pay" -> {
                    ref1 += "L"
                    mLugentPayService.getLinePayData(
                        ref1,
                        amount
                    ) {
                        Log.d(TAG, "remote qrcode : ${it.qrCode}")
                        if (dropped(amount, it)) return@getLinePayData
                        ref1Stock.add(Pair(it.transactionId, ref1))
                        paymentChannelStock.add(Pair(currentPaymentChannel, it))
                        renderQrCode(it.qrCode)
                        oneTimeStartCheckAuto()
                    }
                }
                "thai_qr_payment" -> {
                    ref1 += "T"
                    mLugentPayService.getThaiQrPaymentData(
                        ref1,
                        amount
                    ) {
                        Log.d(TAG, "remote qrcode : ${it.qrCode}")
                        if (dropped(amount, it)) return@getThaiQrPaymentData
                        ref1Stock.add(Pair(it.transactionId, ref1))
                        paymentChannelStock.add(Pair(currentPaymentChannel, it))
                        renderQrCode(it.qrCode)
                        oneTimeStartCheckAuto()
                    }
                }
            }
        }
    }


    /**
     * Derives moneyDiscount and moneyIncome from the field, updates both amount labels, then
     * discards cached QRs and renders again.
     */
    private fun updateChange() {

        // An empty field, or a number still being typed such as ".", counts as a discount of 0.
        moneyDiscount = if (dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).text!!.isEmpty()) {
            // When the field cannot take focus, writing "0" back fires the watcher, which
            // re-enters updateChange with a discount of 0.
            if (!dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).isFocusable) {
                dialogView.findViewById<TextInputEditText>(R.id.v_discount_money)
                    .setText("0")
            }
            0.0
        } else dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).text.toString()
            .toDoubleOrNull() ?: 0.0


        // For example, a total of 250 with a discount of 20 gives an income of 230.
        moneyIncome = moneyTotal - moneyDiscount
        // A discount above the total is clamped. With total 100 and discount 150, income is -50.
        // The field is set to "100.0", the watcher re-enters updateChange and sets income to 0
        // before this call continues.
        if (moneyIncome < 0) {
            moneyDiscount = moneyTotal
            dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).setText(moneyTotal.toString())
        }
        dialogView.findViewById<TextView>(R.id.v_income_money).text =
            NumberFormatter.doFormatByCurrencyModel(moneyIncome, appSetting.currencyModel
            )
        // The label reads the Thai word for "total" followed by the formatted total.
        dialogView.findViewById<TextView>(R.id.v_total_money).text =
            "ยอดรวม %s".format(NumberFormatter.doFormatByCurrencyModel(moneyTotal, appSetting.currencyModel
            ))

        // The cache has just been emptied, so the renderByChannel call here always sends a new
        // request for the current channel.
        paymentChannelStock = arrayListOf()
        renderByChannel()

    }


    // ************************ QR Code *********************//
    private fun renderQrCode(code: String) {
        currentQrCode = code
        Log.d(TAG, "renderQrCode : $code")
        // Built at 300 dp converted to pixels. Its bitmap is used either plain or with a channel
        // logo laid over its centre.
        var qrCodeGenerator = QRCodeGenerator(
            code,
            convertDpToPx(context, 300),
            getSupportColor(context, android.R.color.white),
            getSupportColor(context, android.R.color.black)
        )
        // Any other channel key maps to 0, which selects the plain QR branch.
        val imageSource = when (currentPaymentChannel) {
            "ali_pay" -> R.drawable.ic_center_alipay
            "credit_card" -> R.drawable.ic_center_credit_card
            "we_chat_pay" -> R.drawable.ic_center_we_chat_pay
            "line_pay" -> R.drawable.ic_center_line_pay
            "thai_qr_payment" -> R.drawable.ic_center_prompt_pay
            else -> 0
        }
        if (imageSource != 0) {
            // Glide's submit().get() blocks until the 120x60 logo bitmap is ready, so it runs on a
            // background thread. The result goes back to the views through uiThread.
            doAsync {
                var bitmap = Glide.with(context)
                    .asBitmap()
                    .load(imageSource)
                    .submit(120, 60).get()
                val finalBitmap = QrCodeImageCenter().addImage(qrCodeGenerator.bitmap, bitmap)
                uiThread {
                    // A render of an earlier QR that finishes late must not cover the current one.
                    if (code == currentQrCode)
                        dialogView.findViewById<ImageView>(R.id.v_qr_code_image).setImageBitmap(finalBitmap)
                    // The loading state ends even when the finished render was stale and not
                    // shown.
                    hideLoading()
                }
            }
        } else {
            dialogView.findViewById<ImageView>(R.id.v_qr_code_image)
                .setImageBitmap(qrCodeGenerator.bitmap)
            hideLoading()
        }
    }

    /**
     * All five buttons get the plain background first, so only the selected channel keeps the
     * focused one.
     */
    private fun updateButtonUi() {
        dialogView.findViewById<ImageView>(R.id.btn_prompt_pay).backgroundDrawable =
            getSupportDrawable(context, R.drawable.payment_bg)
        dialogView.findViewById<ImageView>(R.id.btn_line_pay).backgroundDrawable =
            getSupportDrawable(context, R.drawable.payment_bg)
        dialogView.findViewById<ImageView>(R.id.btn_alipay).backgroundDrawable =
            getSupportDrawable(context, R.drawable.payment_bg)
        dialogView.findViewById<ImageView>(R.id.btn_we_chat_pay).backgroundDrawable =
            getSupportDrawable(context, R.drawable.payment_bg)
        dialogView.findViewById<ImageView>(R.id.btn_credit_card).backgroundDrawable =
            getSupportDrawable(context, R.drawable.payment_bg)
        when (currentPaymentChannel) {
            "ali_pay" -> dialogView.findViewById<ImageView>(R.id.btn_alipay).backgroundDrawable =
                getSupportDrawable(context, R.drawable.payment_bg_on_focus)
            "credit_card" -> dialogView.findViewById<ImageView>(R.id.btn_credit_card).backgroundDrawable =
                getSupportDrawable(context, R.drawable.payment_bg_on_focus)
            "we_chat_pay" -> dialogView.findViewById<ImageView>(R.id.btn_we_chat_pay).backgroundDrawable =
                getSupportDrawable(context, R.drawable.payment_bg_on_focus)
            "line_pay" -> dialogView.findViewById<ImageView>(R.id.btn_line_pay).backgroundDrawable =
                getSupportDrawable(context, R.drawable.payment_bg_on_focus)
            "thai_qr_payment" -> dialogView.findViewById<ImageView>(R.id.btn_prompt_pay).backgroundDrawable =
                getSupportDrawable(context, R.drawable.payment_bg_on_focus)
        }
    }

    private fun showLoading() {
        // The five channel buttons are disabled while a QR request is in flight.
        // hideLoading re-enables the same five.
        inLoading = true
        dialogView.findViewById<ImageView>(R.id.btn_prompt_pay).isClickable = false
        dialogView.findViewById<ImageView>(R.id.btn_credit_card).isClickable = false
        dialogView.findViewById<ImageView>(R.id.btn_we_chat_pay).isClickable = false
        dialogView.findViewById<ImageView>(R.id.btn_line_pay).isClickable = false
        dialogView.findViewById<ImageView>(R.id.btn_alipay).isClickable = false
        dialogView.findViewById<ImageView>(R.id.v_qr_code_image).visibility = View.GONE
        dialogView.findViewById<LinearLayout>(R.id.v_loading).visibility = View.VISIBLE
    }

    internal fun hideLoading() {
        inLoading = false
        dialogView.findViewById<ImageView>(R.id.btn_prompt_pay).isClickable = true
        dialogView.findViewById<ImageView>(R.id.btn_credit_card).isClickable = true
        dialogView.findViewById<ImageView>(R.id.btn_we_chat_pay).isClickable = true
        dialogView.findViewById<ImageView>(R.id.btn_line_pay).isClickable = true
        dialogView.findViewById<ImageView>(R.id.btn_alipay).isClickable = true
        dialogView.findViewById<ImageView>(R.id.v_qr_code_image).visibility = View.VISIBLE
        dialogView.findViewById<LinearLayout>(R.id.v_loading).visibility = View.GONE
    }

    /**
     * submitForm starts an inquiry only while both flags are false.
     */
    var inLoading = false
    var inSubmitting = false

    /**
     * Must run after alertDialog.show(). Setting the listener on the button itself replaces the
     * dialog's own handler, so an OK tap runs submitForm and leaves the dialog open.
     */
    fun initButton() {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener {
                submitForm()
            }
        dialogView.findViewById<ImageView>(R.id.v_qr_code_image)
            .setOnClickListener {
                val strBottom =
                    NumberFormatter.doFormatByCurrencyModel(moneyIncome, appSetting.currencyModel)
                onAction.actionPrintQrCode(
                    strBottom, currentQrCode
                )
            }
    }

    private fun getCurrentPaymentChannel(): Pair<String, LugentPayQrCodeResult>? {
        // The latest result of the channel is the QR rendered last, the one on screen.
        return paymentChannelStock.lastOrNull { it.first == currentPaymentChannel }
    }

    /**
     * A reply for an amount that a later discount edit has replaced is dropped. A reply that is not
     * "00" has no QR code: it is dropped too, the loading ends and the reply's text is shown.
     */
    private fun dropped(amount: String, result: LugentPayQrCodeResult): Boolean {
        // The amount string captured at request time is compared with the current one. A request
        // for "100.00" whose reply arrives after the income became 90 sees "90.00" and is dropped.
        if (amount != NumberFormatter.doFormat(moneyIncome, "#.00")) return true
        if (result.responseCode == "00") return false
        hideLoading()
        showToast(LugentPayResponseDesc(context).getResponseText(result.responseDesc))
        return true
    }

    fun showToast(message: String) {
        val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Returns the ref1 stored for the transaction of the QR on screen, or "" when no reply is
     * cached or no pair matches.
     */
    private fun getRef1(): String {
        val paymentChannel = getCurrentPaymentChannel()
        return if (paymentChannel != null) {
            ref1Stock.firstOrNull { paymentChannel.second.transactionId == it.first }?.second
                ?: ""
        } else ""
    }

    /**
     * Cancels the pending poll before scheduling a new first poll, so each rendered QR restarts
     * the single polling loop instead of starting a second one.
     */
    private fun oneTimeStartCheckAuto() {
        resetNextDelay()
        Log.d(TAG, "oneTimeStartCheckAuto  at %s".format(nextDelay))
        startCheckAuto(defaultStartDelay)
    }

    internal fun startCheckAuto(startDelay: Long) {
        // A Handler made with no arguments posts to the Looper of the thread that calls this.
        handlerCheck = Handler()
        handlerCheck.postDelayed(
            {
                doPaymentInquiry(object : OnPaymentInquiry {
                    override fun onNotConfirmPay() {
                        // An unpaid reply schedules the next poll after nextDelay. From a render,
                        // polls run at about 2 s, 5 s, 8 s and so on, while the dialog stays open.
                        startCheckAuto(nextDelay)
                        Log.d(TAG, "ยังไม่ได้ชำระเงินที่ %s วินาที".format(nextDelay))
                    }

                    override fun onConfirmPay() {
                        Log.d(TAG, "ชำระเงินแล้ว %s วินาที".format(nextDelay))
                    }
                })
            }, startDelay
        )
    }

    internal fun doPaymentInquiry(onPaymentInquiry: OnPaymentInquiry) {
        // Asks about the QR currently on screen. With no cached reply for the channel, nothing is
        // sent and the callback never runs.
        val paymentChannel = getCurrentPaymentChannel()

        if (paymentChannel != null) {
            Log.d(TAG, "doPaymentInquiry")

            mLugentPayService.getPaymentInquiryData(paymentChannel.second.transactionId) {
                val ref1 = getRef1()
                // "00" is the paid code, the same success code that dropped checks on QR replies.
                if (it.responseCode == "00") {
                    onAction.actionSubmit(
                        true, moneyIncome,
                        moneyDiscount,
                        moneyChange, moneyIncome,
                        moneyProfit,
                        "ref1 : %s| transactionId : %s".format(
                            ref1,
                            paymentChannel.second.transactionId
                        )
                    )
                } else {
                    if (forceSubmit)
                        onAction.actionSubmit(
                            true, moneyIncome,
                            moneyDiscount,
                            moneyChange, moneyIncome,
                            moneyProfit,
                            "ref1 : %s| transactionId : %s".format(
                                ref1,
                                paymentChannel.second.transactionId
                            )
                        )
                    // A forced submit ends the polling, as a paid reply does.
                    else if (alertDialog.isShowing)
                        onPaymentInquiry.onNotConfirmPay()
                    else {
                        // Once the dialog is no longer showing, an unpaid reply ends the loop
                        // instead of scheduling another poll.
                        Log.d(TAG, "handlerCheck Removed")
                        handlerCheck.removeCallbacksAndMessages(null)
                    }
                }
                // Cleared after every reply, paid or not, so the OK button can be used again.
                inSubmitting = false
            }
        }
    }

    private fun submitForm() {
        // An OK tap is ignored while a QR request or another submit is in progress.
        if (inSubmitting.not() && inLoading.not()) {
            inSubmitting = true
            doPaymentInquiry(object : OnPaymentInquiry {
                override fun onNotConfirmPay() {
                    // Shows the Thai message "payment not yet received". The automatic polling
                    // loop keeps running on its own.
                    showToast("ยังไม่ได้รับการชำระ")
                }

                override fun onConfirmPay() {
                }
            })
        }
    }

    interface OnPaymentInquiry {
        fun onNotConfirmPay()
        fun onConfirmPay()
    }

    private fun setPrintOnPay(isChecked: Boolean) {
        // With no stored printer address the print row is hidden and printOnPay keeps its earlier
        // value. Otherwise the switch shows the setting and printOnPay follows every toggle.
        if(appSetting.bluetoothPrinterAddress == ""){
            dialogView.findViewById<LinearLayout>(R.id.layout_print).visibility = View.GONE
        }else{
            dialogView.findViewById<LinearLayout>(R.id.layout_print).visibility = View.VISIBLE
            _printOnPay.value = isChecked
            dialogView.findViewById<Switch>(R.id.sw_print).isChecked = isChecked
            dialogView.findViewById<Switch>(R.id.sw_print).setOnCheckedChangeListener { _, isChecked ->
                _printOnPay.value = isChecked
            }
        }
    }


}
