/*
 * Shows and edits the stored PromptPay receiving account and renders it as a QR code. The wallet
 * id, company data and wallet type code live in AppSetting. setupView builds a payload from them
 * with PromptPayCodeGenerator, draws it with QRCodeGenerator and updates the id label. The values
 * change by three routes: a manual-entry dialog, scanning an existing QR code parsed by
 * PromptPayExtractor, or the reset button. Each route writes AppSetting and then calls setupView
 * to redraw. appSetting is only created in initApp, so setupView and every handler rely on
 * onViewCreated having run.
 */
package com.dradalio.mojoposlite.ui.paymentconfig

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.dradalio.libs.QRCodeGenerator
import com.dradalio.libs.ext.convertDpToPx
import com.dradalio.libs.ext.getSupportColor
import com.dradalio.libs.promptpay.PromptPayCodeGenerator
import com.dradalio.libs.promptpay.PromptPayExtractor
import com.dradalio.mojoposlite.AppSetting
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.statics.ArgumentExtra
import com.dradalio.mojoposlite.statics.RequestCode

/**
 * A simple [Fragment] subclass.
 * Use the [PromptPaySettingFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PromptPaySettingFragment : Fragment(), View.OnClickListener {

    val TAG: String = PromptPaySettingFragment::class.java.simpleName
    /**
     * Created in initApp from onViewCreated; the dialog callback, scan result and click handlers
     * all read or write it, so they need the view to have been created first.
     */
    private lateinit var appSetting: AppSetting

    /**
     * Built once per view creation in initDialog and shown again on each tap of the fill-id
     * button.
     */
    private lateinit var mDialogPromptPayIdInput: DialogPromptPayIdInput

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_prompt_pay_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initApp()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Order matters: appSetting must be set before setupView reads it and before the dialog
     * callback can write to it.
     */
    private fun initApp() {
        appSetting = AppSetting(context!!)

        setupView()
        initDialog()

        (requireView().findViewById(R.id.v_qr_code_image) as ImageView).setOnClickListener(this)
        (requireView().findViewById(R.id.btn_reset) as Button).setOnClickListener(this)
        (requireView().findViewById(R.id.btn_fill_id) as Button).setOnClickListener(this)
    }

    fun setupView() {
        // The payload is generated even when the wallet id is empty, so an image is always drawn
        // in the QR view.
        val code = PromptPayCodeGenerator(appSetting.promptPayWalletId, appSetting.promptPayCompanyData, appSetting.promptPayWalletTypeCode).code
        // 300dp is converted to pixels for the current screen, so the bitmap's pixel size depends
        // on the device density.
        val qrSize = convertDpToPx(context!!, 300)
        val qrCodeView = QRCodeGenerator(code, qrSize, getSupportColor(context!!, android.R.color.white), getSupportColor(context!!, android.R.color.black))
        (requireView().findViewById(R.id.v_qr_code_image) as ImageView).setImageBitmap(qrCodeView.bitmap)

        // An empty id shows the not-set message instead of the "label : id" text.
        if (appSetting.promptPayWalletId != "") {
            (requireView().findViewById(R.id.v_wallet_id) as TextView).text =
                    String.format("%s : %s", getString(R.string.prompt_pay_id), appSetting.promptPayWalletId)
        } else {
            (requireView().findViewById(R.id.v_wallet_id) as TextView).text = getString(R.string.prompt_pay_id_not_set)
        }
    }

    private fun initDialog() {
        mDialogPromptPayIdInput = DialogPromptPayIdInput(context!!, object : DialogPromptPayIdInput.OnAction {
            // submitResult is not checked, so every callback overwrites the stored id and wallet
            // type code.
            override fun actionSubmit(submitResult: Boolean, promptPayId: String, promptPayWalletTypeCode: String) {
                appSetting.promptPayWalletId = promptPayId
                // Company data is cleared so that data left from an earlier scan does not end up
                // in the payload for a typed id.
                appSetting.promptPayCompanyData = ""
                appSetting.promptPayWalletTypeCode = promptPayWalletTypeCode
                setupView()
            }
        })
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
        super.onActivityResult(requestCode, resultCode, data)
        // Same filter as the scan flow: only a successful result for the scan request code is
        // handled, and a missing CODE extra is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.ACTIVITY_GENERAL_QR_CODE_SCAN) {
            data?.getStringExtra(ArgumentExtra.CODE)?.let {
                setPromptPayCode(it)
            }
        }
    }

    private fun setPromptPayCode(code: String) {
        try {
            // If the extractor throws, the remaining assignments and the redraw are skipped, and
            // the user is told the scan failed.
            val promptPayExtractor = PromptPayExtractor(code)
            // The settings are written one by one, so the previous values are replaced only as
            // each read from the extractor succeeds.
            appSetting.promptPayWalletId = promptPayExtractor.walletId
            appSetting.promptPayCompanyData = promptPayExtractor.companyData
            appSetting.promptPayWalletTypeCode = promptPayExtractor.walletTypeCode
            setupView()
        } catch (ex: Exception) {
            // Invalid Prompt pay QR Code
            Toast.makeText(context, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_fill_id -> {
                mDialogPromptPayIdInput.show()
            }
            R.id.v_qr_code_image -> {
                // Tapping the QR image itself starts the scan of an existing PromptPay code.
                startActivityForResult(Intent(context!!, GeneralQrCodeScanActivity::class.java).putExtra(ArgumentExtra.ACTIVITY_TITLE, "Scan ต้นแบบ"), RequestCode.ACTIVITY_GENERAL_QR_CODE_SCAN)
            }
            R.id.btn_reset -> {
                // Reset clears the id and company data but keeps the wallet type code, so the next
                // payload is built from the previous type with an empty id.
                appSetting.promptPayWalletId = ""
                appSetting.promptPayCompanyData = ""
                setupView()
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param fname stored in the fragment arguments under "fname".
         * @return A new instance of fragment PromptPaySettingFragment.
         */
        @JvmStatic
        fun newInstance(fname: String) =
                PromptPaySettingFragment().apply {
                    arguments = Bundle().apply {
                        putString("fname", fname)
                    }
                }
    }
}
