/*
 * Wraps the app's default SharedPreferences so that other code reads and writes each setting
 * through a typed getter or setter instead of raw keys. Each setter opens an editor, puts one
 * value and calls apply(), which updates memory at once and writes to disk asynchronously. Several
 * numeric settings are stored as strings and parsed on every read, with fallback defaults. Two
 * date-string keys gate ad display: a plus-days method pushes the next allowed date forward, and a
 * should-show property compares it with today's date string.
 */
package com.dradalio.mojoposlite

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.models.CurrencyModel

import java.util.Locale

/**
 * Needs a Context for both preferences and resources. Every instance uses the app's default
 * preferences file, so separate instances read and write the same stored values.
 */
class AppSetting(val context: Context) {
    val TAG = "AppSetting"

    private var sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Labels are read from string resources once, at construction, so a locale change after
     * creation does not update an existing instance's map.
     */
    val permissionsWantedMap = mapOf(
        "android.permission.WRITE_EXTERNAL_STORAGE" to context.getString(R.string.write_external_storage),
        "android.permission.CAMERA" to context.getString(R.string.access_camera),
        "android.permission.ACCESS_FINE_LOCATION" to context.getString(R.string.access_gps)
    )

    /**
     * Defaults to 10 when nothing has been stored.
     */
    fun getCoinNumber(): Int {
        return sharedPreferences.getInt(COIN_NUMBER, 10)
    }

    fun setCoinNumber(lastVal: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt(COIN_NUMBER, lastVal)
        editor.apply()
    }

    /**
     * Read-modify-write on the stored count with no bounds check. For example, 10 stored plus 5
     * stores 15, and a negative coinCount lowers the total.
     */
    fun addCoin(coinCount: Int) {
        setCoinNumber(getCoinNumber() + coinCount)
    }

    var longClickPayCount: Int get() {
        return sharedPreferences.getInt(KEY_LONG_CLICK_PAY_COUNT, 0)
    }

    set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putInt(KEY_LONG_CLICK_PAY_COUNT, lastVal)
        editor.apply()
    }

    /**
     * This class has no setter for this key, so it returns false until the switch_keypad key is
     * written elsewhere.
     */
    fun isSwitchKeypad(): Boolean {
        return sharedPreferences.getBoolean(KEY_SWITCH_KEYPAD, false)
    }

    /**
     * The Elvis fallback turns getString's nullable result into an empty string, so callers never
     * see null.
     */
    var promptPayWalletId: String get() {
        return sharedPreferences.getString(KEY_PP_WALLET_ID, "") ?: ""
    }

    set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putString(KEY_PP_WALLET_ID, lastVal)
        editor.apply()
    }

    var promptPayWalletTypeCode: String get() {
        return sharedPreferences.getString(KEY_PP_WALLET_TYPE_CODE, "") ?: ""
    }

    set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putString(KEY_PP_WALLET_TYPE_CODE, lastVal)
        editor.apply()
    }

    var promptPayCompanyData: String get() {
        return sharedPreferences.getString(KEY_PP_COMPANY_DATA, "") ?: ""
    }

    set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putString(KEY_PP_COMPANY_DATA, lastVal)
        editor.apply()
    }

    /**
     * Falls back to the shop_demo resource only when the key is absent. An explicitly saved empty
     * string is returned as is.
     */
    val shopName: String get() {
        return sharedPreferences.getString(KEY_SHOP_NAME, null) ?: context.getString(R.string.shop_demo)
    }

    fun setShopName(lastVal: String) {
        val editor = sharedPreferences.edit()
        editor.putString(KEY_SHOP_NAME, lastVal)
        editor.apply()
    }

    var lastBackUpAt: String set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putString(LAST_BACKUP_AT, lastVal)
        editor.apply()
    }

    get() {
        return sharedPreferences.getString(LAST_BACKUP_AT, "") ?: ""
    }

    fun setNextTimeAdsAboutThisApp(nextTimeVal: String) {
        val editor = sharedPreferences.edit()
        editor.putString(NEXT_TIME_ADS_ABOUT_THIS_APP, nextTimeVal)
        editor.apply()
    }

    /**
     * When unset, it returns today's date string, so shouldShowAdsAboutThisApp is true until
     * plusTimeAdsAboutThisApp is first called.
     */
    fun getNextTimeAdsAboutThisApp(): String {
        return sharedPreferences.getString(NEXT_TIME_ADS_ABOUT_THIS_APP, null) ?: DateTimeUtils.getAbsoluteTodayDateString()
    }

    /**
     * Replaces any earlier value with the date string that DateTimeUtils gives for days ahead; it
     * does not add to the previously stored date.
     */
    fun plusTimeAdsAboutThisApp(days: Int) {
        setNextTimeAdsAboutThisApp(DateTimeUtils.getAbsoluteNextDateString(days))
    }

    /**
     * Compares the stored date string and today's date string lexicographically. The result
     * follows date order only when both share a fixed-width, largest-unit-first format. Both log
     * calls read the values again.
     */
    val shouldShowAdsAboutThisApp: Boolean get() {
        Log.d("mojodebug", getNextTimeAdsAboutThisApp())
        Log.d("mojodebug", DateTimeUtils.getAbsoluteTodayDateString())
        return getNextTimeAdsAboutThisApp() <= DateTimeUtils.getAbsoluteTodayDateString()
    }

    /**
     * Stored as a string and parsed on every read, with a default of 3. A stored empty or
     * non-numeric value makes toInt throw NumberFormatException.
     */
    fun getProductPadColumnNumber(): Int {
        return (sharedPreferences.getString(KEY_PRODUCT_PAD_COLUMN_NUM, "3") ?: "3").toInt()
    }

    /**
     * Uses the same string-to-number parsing as the column count, with a default of 1000 and a
     * Long result.
     */
    val bufferHoldScanLimit: Long get() {
        return (sharedPreferences.getString(KEY_BUFFER_HOLD_SCAN_LIMIT, "1000") ?: "1000").toLong()
    }

    val paymentMethod: String get() = sharedPreferences.getString(KEY_PAYMENT_METHOD, "cash") ?: "cash"

    /**
     * Written as a string so that it matches the string storage that percentCost parses.
     */
    fun setPercentCost(percentCost: Int) {
        val editor = sharedPreferences.edit()
        editor.putString(KEY_PERCENT_COST, percentCost.toString())
        editor.apply()
    }

    /**
     * An empty stored string also falls back to 50, unlike the column count. For example, stored
     * "" gives 50 and stored "30" gives 30; non-numeric text still throws.
     */
    val percentCost: Int get() = (sharedPreferences.getString(KEY_PERCENT_COST, "50") ?: "50").let {
        if (it == "") {
            "50"
        } else {
            it
        }
    }.toInt()

    var queueRecord: String set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putString(QUEUE_RECORD, lastVal)
        editor.apply()
    }

    get() {
        return sharedPreferences.getString(QUEUE_RECORD, "") ?: ""
    }

    var bluetoothPrinterAddress: String set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putString(BLUETOOTH_PRINTER_ADDRESS, lastVal)
        editor.apply()
    }

    get() {
        return sharedPreferences.getString(BLUETOOTH_PRINTER_ADDRESS, "") ?: ""
    }

    var printOnPay: Boolean set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(PRINT_ON_PAY, lastVal)
        editor.apply()
    }

    get() {
        return sharedPreferences.getBoolean(PRINT_ON_PAY, false)
    }

    var useLugentPay: Boolean set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(USE_LUGENT_PAY, lastVal)
        editor.apply()
    }

    get() {
        // True only when the saved flag is set and enableLugentPay also allows it.
        return sharedPreferences.getBoolean(USE_LUGENT_PAY, false) && enableLugentPay
    }

    var validLugentPay: Boolean set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(VALID_LUGENT_PAY, lastVal)
        editor.apply()
    }

    get() {
        return sharedPreferences.getBoolean(VALID_LUGENT_PAY, false)
    }

    var lugentPay: String set(lastVal) {
        val editor = sharedPreferences.edit()
        editor.putString(LUGENT_PAY, lastVal)
        editor.apply()
    }

    get() {
        // The catch returns the same pipe-filled default for any exception from getString,
        // including ClassCastException when the key holds a non-string value.
        return try {
            sharedPreferences.getString(LUGENT_PAY, null) ?: "||||||||"
        } catch (e: Exception) {
            "||||||||"
        }
    }

    /**
     * Always true, so useLugentPay reduces to its stored flag alone.
     */
    val enableLugentPay: Boolean get() {
        return true
    }

    /**
     * True when the default locale's country is TH or the build flavor is edc. The locale is read
     * on each access, so a locale change takes effect on the same instance.
     */
    val canUsePromptPay: Boolean get() {
        val locale = Locale.getDefault()
        return locale.country == "TH" || BuildConfig.FLAVOR == "edc"
    }

    /**
     * False only for the edc flavor.
     */
    val canLinkToSocial: Boolean get() {
        return BuildConfig.FLAVOR != "edc"
    }

    /**
     * Reads no preference and returns true unconditionally.
     */
    fun isAdsMustShow(): Boolean {
        return true
    }

    /**
     * Like the about-this-app date, it defaults to today, so the banner shows until
     * plusTimeAdsBanner is called.
     */
    fun getNextTimeAdsBanner(): String {
        return sharedPreferences.getString(NEXT_TIME_ADS_BANNER, null) ?: DateTimeUtils.getAbsoluteTodayDateString()
    }

    fun setNextTimeAdsBanner(nextTimeVal: String) {
        val editor = sharedPreferences.edit()
        editor.putString(NEXT_TIME_ADS_BANNER, nextTimeVal)
        editor.apply()
    }

    fun plusTimeAdsBanner(days: Int) {
        setNextTimeAdsBanner(DateTimeUtils.getAbsoluteNextDateString(days))
    }

    val shouldShowAdsBanner: Boolean get() {
        // Same string comparison as shouldShowAdsAboutThisApp, with the same date-format
        // precondition.
        return getNextTimeAdsBanner() <= DateTimeUtils.getAbsoluteTodayDateString()
    }

    fun setReceiptHeader(lastVal: String) {
        val editor = sharedPreferences.edit()
        editor.putString(RECEIPT_HEADER, lastVal)
        editor.apply()
    }

    val receiptHeader: String get() {
        return sharedPreferences.getString(RECEIPT_HEADER, null) ?: ""
    }

    val receiptSummaryItem: Boolean get() = sharedPreferences.getBoolean(RECEIPT_SUMMARY_ITEM, false)

    fun setReceiptPrinterPaperSize(data: Int) {
        val editor = sharedPreferences.edit()
        editor.putString(RECEIPT_PRINTER_PAPER_SIZE, data.toString())
        editor.apply()
    }

    /**
     * A missing or empty value falls back to 80. Any other stored text must parse as an integer or
     * toInt throws.
     */
    fun getReceiptPrinterPaperSize(): Int = (sharedPreferences.getString(RECEIPT_PRINTER_PAPER_SIZE, "80") ?: "80").let {
        if (it == "") {
            "80"
        } else {
            it
        }
    }.toInt()

    /**
     * Only size 80 maps to 528. Any other size, for example a stored "58", gets 390.
     */
    val receiptPrinterPaperPixelSize: Int get() {
        return if (getReceiptPrinterPaperSize() == 80) {
            528
        } else {
            390
        }
    }

    /**
     * Likewise, 80 gives 18 and every other size gives 20.
     */
    val receiptPrinterPaperFontSize: Int get() {
        return if (getReceiptPrinterPaperSize() == 80) {
            18
        } else {
            20
        }
    }

    fun setReceiptPrinterPrintMode(data: String) {
        val editor = sharedPreferences.edit()
        editor.putString(RECEIPT_PRINTER_PRINTER_MODE, data)
        editor.apply()
    }

    /**
     * A missing or empty mode falls back to "text". Any other stored value is returned without
     * being checked.
     */
    fun getReceiptPrinterPrintMode(): String = (sharedPreferences.getString(RECEIPT_PRINTER_PRINTER_MODE, "text") ?: "text").let {
        if (it == "") {
            "text"
        } else {
            it
        }
    }

    /**
     * Returns "THB" when the key is missing or empty. currencyModel looks up its model by this
     * code.
     */
    fun getCurrencyCode(): String {
        return (sharedPreferences.getString(CURRENCY, "") ?: "").let {
            if (it == "") {
                "THB"
            } else {
                it
            }
        }
    }

    /**
     * Finds the currency_text entry at the index where currency_values matches the stored code, so
     * both arrays must stay in the same order and length. With no match, including when unset, the
     * first label is used. That agrees with getCurrencyCode's THB fallback only if the arrays
     * start with THB.
     */
    val currencyText: String get() {
        val keyCurrency = sharedPreferences.getString(CURRENCY, "") ?: ""
        val currencyValues = context.resources.getStringArray(R.array.currency_values)
        val currencyText = context.resources.getStringArray(R.array.currency_text)
        var keyCurrencyText = ""

        // The loop does not stop at the first match, so if a code appears twice, the later index
        // wins.
        currencyValues.forEachIndexed { idx, value ->
            if (value == keyCurrency) {
                keyCurrencyText = currencyText[idx]
            }
        }
        if (keyCurrencyText == "") {
            keyCurrencyText = currencyText.first()
        }
        return keyCurrencyText
    }

    val currencyModel: CurrencyModel get() = CurrencyModel.getByCode(getCurrencyCode())

    /**
     * Storage key names. Changing any string here leaves data saved under the old key unread.
     */
    companion object {
        private const val KEY_LONG_CLICK_PAY_COUNT = "long_click_pay_count"
        private const val KEY_SWITCH_KEYPAD = "switch_keypad"
        private const val KEY_PP_WALLET_ID = "pp_wallet_id"
        private const val KEY_PP_WALLET_TYPE_CODE = "pp_wallet_type_code"
        private const val KEY_PP_COMPANY_DATA = "pp_company_data"
        private const val KEY_SHOP_NAME = "shop_name"
        private const val COIN_NUMBER = "coin_number"
        private const val KEY_PRODUCT_PAD_COLUMN_NUM = "product_pad_column_num"
        private const val KEY_BUFFER_HOLD_SCAN_LIMIT = "buffer_hold_scan_limit"
        private const val KEY_PAYMENT_METHOD = "payment_method"
        private const val KEY_PERCENT_COST = "percent_cost"
        private const val BLUETOOTH_PRINTER_ADDRESS = "bluetooth_printer_address"
        private const val PRINT_ON_PAY = "print_on_pay"
        private const val USE_LUGENT_PAY = "use_lugent_pay"
        private const val VALID_LUGENT_PAY = "valid_lugent_pay"
        private const val LUGENT_PAY = "lugent_pay"
        private const val CURRENCY = "currency"
        private const val RECEIPT_PRINTER_PAPER_SIZE = "receipt_printer_paper_size"
        private const val RECEIPT_PRINTER_PRINTER_MODE = "receipt_printer_print_mode"
        private const val NEXT_TIME_ADS_ABOUT_THIS_APP = "next_time_ads_about_this_app"
        private const val NEXT_TIME_ADS_BANNER = "next_time_ads_banner"
        private const val QUEUE_RECORD = "queue_record"
        private const val LAST_BACKUP_AT = "last_backup_at"
        private const val RECEIPT_HEADER = "receipt_header"
        private const val RECEIPT_SUMMARY_ITEM = "receipt_summary_item"

    }
}
