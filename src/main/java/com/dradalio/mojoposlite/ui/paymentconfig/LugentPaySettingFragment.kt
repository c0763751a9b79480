/*
 * Edits and stores the Lugent Pay merchant settings. Five text fields are filled from a
 * LugentPayConfig when the view is created and written back to it on save. Values reach the fields
 * by typing or by scanning a QR code through GeneralQrCodeScanActivity. A scan whose text splits
 * into exactly five pipe-separated parts fills the fields and saves at once. Saving copies the
 * field text into the config, persists it, then asks a LugentPayService to validate and shows the
 * returned message as a toast. The config is built in onCreate, so it must exist before initApp
 * reads it in onViewCreated.
 */
package com.dradalio.mojoposlite.ui.paymentconfig

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.dradalio.libs.lugentpay.LugentPayConfig
import com.dradalio.libs.lugentpay.LugentPayService
import com.dradalio.mojoposlite.AppSetting
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.RequestCode

class LugentPaySettingFragment : Fragment(), View.OnClickListener {

    /**
     * Built in onCreate from AppSetting, then read by initApp and written by doSave, so both of
     * those depend on onCreate having run first.
     */
    private lateinit var lugentPayConfig: LugentPayConfig
    /**
     * Assigned a new instance on every save rather than once per fragment.
     */
    private lateinit var mLugentPayService: LugentPayService

    val TAG = PromptPaySettingFragment::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appSetting = AppSetting(context!!)
        lugentPayConfig = LugentPayConfig(appSetting)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lugent_pay_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initApp runs before super.onViewCreated, which works because requireView() already
        // returns the view passed to onViewCreated.
        initApp()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Every lookup goes through requireView(), so this must only be called while the fragment has
     * a view, otherwise it throws.
     */
    fun initApp() {
        (requireView().findViewById(R.id.v_merchant_name) as TextInputEditText).setText(lugentPayConfig.merchantName)
        (requireView().findViewById(R.id.v_biller_id) as TextInputEditText).setText(lugentPayConfig.billerId)
        (requireView().findViewById(R.id.v_biller_code) as TextInputEditText).setText(lugentPayConfig.billerCode)
        (requireView().findViewById(R.id.v_store_id) as TextInputEditText).setText(lugentPayConfig.storeId)
        (requireView().findViewById(R.id.v_terminal_id) as TextInputEditText).setText(lugentPayConfig.terminalId)

        setLugentDesc()

        (requireView().findViewById(R.id.btn_save) as Button).setOnClickListener(this)
        (requireView().findViewById(R.id.btn_qr_code_config) as Button).setOnClickListener(this)
    }

    private fun setLugentDesc() {
        // The Html.fromHtml overload that takes flags exists from API 24 (N); older devices fall
        // back to the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            (requireView().findViewById(R.id.v_lugent_pay_desc) as TextView).text = Html.fromHtml(getString(R.string.about_lugent_pay), Html.FROM_HTML_MODE_COMPACT)
        } else {
            (requireView().findViewById(R.id.v_lugent_pay_desc) as TextView).text = Html.fromHtml(getString(R.string.about_lugent_pay))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    interface OnFragmentInteractionListener {
        fun clickBack()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Only a successful result from the scan started in onClick is handled; cancelled
            // scans and other request codes go straight to super.
            resultCode == Activity.RESULT_OK && requestCode == RequestCode.ACTIVITY_GENERAL_QR_CODE_SCAN -> {
                // A result with no CODE extra is ignored without any message.
                data?.getStringExtra(ArgumentExtra.CODE)?.let {
                    setConfig(it)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Expects the parts in the order merchant name, biller id, biller code, store id, terminal id;
     * for example "Shop|B1|C2|S3|T4" splits into 5 parts and fills the fields in that order.
     */
    private fun setConfig(code: String) {
        val list: List<String> = code.split("|")
        // Any other count leaves the fields unchanged and shows the toast: "Shop|B1" gives 2
        // parts, text with no pipe gives 1, and "Shop|B1|C2|S3|T4|" gives 6 because of the empty
        // part after the trailing pipe.
        if (list.size == 5) {
            (requireView().findViewById(R.id.v_merchant_name) as TextInputEditText).setText(list[0])
            (requireView().findViewById(R.id.v_biller_id) as TextInputEditText).setText(list[1])
            (requireView().findViewById(R.id.v_biller_code) as TextInputEditText).setText(list[2])
            (requireView().findViewById(R.id.v_store_id) as TextInputEditText).setText(list[3])
            (requireView().findViewById(R.id.v_terminal_id) as TextInputEditText).setText(list[4])

            // doSave reads back from the fields just set, so the scanned values are stored and
            // validated without a tap on Save.
            doSave()
            return
        }

        showToast("Qr Code ไม่ถูกต้อง")
    }

    private fun showToast(message: String) {
        // A long toast centred on screen, used both for the bad-scan message and for the
        // validation message.
        val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_save -> {
                doSave()
            }
            R.id.btn_qr_code_config -> {
                startActivityForResult(Intent(context!!, GeneralQrCodeScanActivity::class.java).putExtra(ArgumentExtra.ACTIVITY_TITLE, getString(R.string.scan_for_config_lugent_pay)), RequestCode.ACTIVITY_GENERAL_QR_CODE_SCAN)
            }
        }
    }

    /**
     * Values come from the on-screen fields, so whatever is shown, typed or scanned, is what gets
     * stored.
     */
    private fun doSave() {
        lugentPayConfig.merchantName = (requireView().findViewById(R.id.v_merchant_name) as TextInputEditText).text.toString()
        lugentPayConfig.billerId = (requireView().findViewById(R.id.v_biller_id) as TextInputEditText).text.toString()
        lugentPayConfig.billerCode = (requireView().findViewById(R.id.v_biller_code) as TextInputEditText).text.toString()
        lugentPayConfig.storeId = (requireView().findViewById(R.id.v_store_id) as TextInputEditText).text.toString()
        lugentPayConfig.terminalId = (requireView().findViewById(R.id.v_terminal_id) as TextInputEditText).text.toString()

        // The config is persisted before validation runs, so the values stay stored even when
        // validation reports a problem.
        lugentPayConfig.saveConfig()
        mLugentPayService = LugentPayService(context!!)
        // The status flag is not checked; the message is shown the same way whether validation
        // passed or not.
        mLugentPayService.validateConfig { status, message ->
            showToast(message)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(fname: String) =
                LugentPaySettingFragment().apply {
                    // The arguments bundle is left empty.
                    arguments = Bundle().apply {
                    }
                }
    }
}
