/*
 * Lets the user configure QR payment by showing either a LugentPay or a PromptPay settings
 * fragment in R.id.container, and records the choice in LugentPayConfig.isActivated. initApp
 * checks appSetting.enableLugentPay: when it is on, the v_lugent_option toggle picks the fragment;
 * when it is off, the header is hidden and PromptPay is shown. Each finish returns RESULT_OK with
 * an empty Intent.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.dradalio.libs.lugentpay.LugentPayConfig
import com.dradalio.mojoposlite.ui.paymentconfig.LugentPaySettingFragment
import com.dradalio.mojoposlite.ui.paymentconfig.PromptPaySettingFragment

import kotlinx.android.synthetic.main.activity_payment_config.*

class QrcodePaymentConfigActivity : AppCompatActivity() {

    // Assigned in initApp; the fragment swaps write to lugentPayConfig, so it must be set before
    // them.
    private lateinit var appSetting: AppSetting
    private lateinit var lugentPayConfig: LugentPayConfig

    val TAG = "QrcodePaymentConfigActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_config)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }


        initApp()
    }

    fun initApp() {
        appSetting = AppSetting(this)
        lugentPayConfig = LugentPayConfig(appSetting)


        if (appSetting.enableLugentPay) {
            v_lugent_option.setOnClickListener {
                onLugentChange()
            }

            // Restores the toggle from the stored config; onLugentChange then shows the matching
            // fragment and writes the same value back.
            v_lugent_option.isChecked = lugentPayConfig.isActivated
            onLugentChange()

        } else {
            v_header_wrapper.visibility = View.GONE
            replacePromptPaySetting()
        }


    }

    private fun onLugentChange() {

        // The checked state decides both the fragment and the stored flag, keeping the two in
        // step.
        if (v_lugent_option.isChecked) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, LugentPaySettingFragment.newInstance("LugentPay"))
                .commit()

            lugentPayConfig.isActivated = true
        } else {
            replacePromptPaySetting()
        }
    }

    private fun replacePromptPaySetting() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, PromptPaySettingFragment.newInstance("PromptPay"))
            .commit()

        // Showing PromptPay always clears LugentPay activation, even when LugentPay is disabled in
        // settings.
        lugentPayConfig.isActivated = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home item finishes, but true is returned for every item, so other items count
        // as handled.
        item?.itemId.let {
            if (it == android.R.id.home) {
                finish()
            }
        }
        return true
    }

    override fun finish() {
        // Because the result is set in finish, back, home and any other finish all report
        // RESULT_OK with no extras.
        setResult(Activity.RESULT_OK, Intent())
        super.finish()
    }
}
