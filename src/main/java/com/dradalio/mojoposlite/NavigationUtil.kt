/*
 * Starts each screen reachable from the cashier's drawer, always from the activity passed in.
 * Screens whose return should refresh the caller go through startActivityForResult with a
 * RequestCode constant. The LINE link, developer options and the month report use plain
 * startActivity, so the caller gets no result for them. No state is held, so calls can come in any
 * order.
 */
package com.dradalio.mojoposlite

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.dradalio.mojoposlite.statics.RequestCode

/**
 * Opens the screens of the cashier's drawer. The request codes are the ones
 * CashierActivity.onActivityResult checks to refresh on return.
 */
object NavigationUtil {

    fun startSettingActivity(activity: Activity) {
        activity.startActivityForResult(Intent(activity, SettingsActivity::class.java), RequestCode.ACTIVITY_SETTING)
    }

    fun startProductActivity(activity: Activity) {
        activity.startActivityForResult(Intent(activity, ProductActivity::class.java), RequestCode.ACTIVITY_PRODUCT)
    }

    fun startCoinActivity(activity: Activity) {
        activity.startActivityForResult(Intent(activity, CoinActivity::class.java), RequestCode.ACTIVITY_COIN)
    }

    fun startCategoryActivity(activity: Activity) {
        activity.startActivityForResult(Intent(activity, CategoryActivity::class.java), RequestCode.ACTIVITY_CATEGORY)
    }

    /**
     * Opens the address in R.string.link_line_lugent_pay with whatever app handles ACTION_VIEW;
     * nothing is awaited on return.
     */
    fun startLineLugentPayActivity(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.link_line_lugent_pay))))
    }

    fun startBackupActivity(activity: Activity) {
        activity.startActivityForResult(Intent(activity, BackupActivity::class.java), RequestCode.ACTIVITY_BACKUP)
    }

    fun startBillReportActivity(activity: Activity) {
        activity.startActivityForResult(Intent(activity, BillReportActivity::class.java), RequestCode.ACTIVITY_BILL_REPORT)
    }

    fun startDataManageActivity(activity: Activity) {
        activity.startActivityForResult(Intent(activity, DataManageActivity::class.java), RequestCode.ACTIVITY_DATA_MANAGE)
    }

    /**
     * Opens the system developer options screen, which is outside the app, so no request code is
     * passed.
     */
    fun startDeveloperSettingIntent(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
    }

    /**
     * Started without a request code, so returning from the month report never reaches the
     * caller's onActivityResult.
     */
    fun startReportActivity(activity: Activity) {
        activity.startActivity(Intent(activity, MonthReportActivity::class.java))
    }

    fun startQrCodePaymentConfigActivity(activity: Activity) {
        activity.startActivityForResult(Intent(activity, QrcodePaymentConfigActivity::class.java), RequestCode.ACTIVITY_QR_CODE_PAYMENT_CONFIG)
    }

    /**
     * Unlike the LINE link, this outside view is started for a result under ACTION_VIEW_FB_GROUP,
     * so the caller's onActivityResult can be called with that code.
     */
    fun startFacebookGroupActivity(activity: Activity) {
        activity.startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.link_facebook_group))), RequestCode.ACTION_VIEW_FB_GROUP)
    }
}
