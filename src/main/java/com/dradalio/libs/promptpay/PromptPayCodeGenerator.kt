/*
 * Builds a PromptPay payment string during construction. Each field is written as a two-digit tag,
 * a two-digit length and a value, in the fixed order 00, 01, 29, optional 31, 53, optional 54, 58
 * and 63. The companion helpers build the length-prefixed bodies of tags 29, 31 and 54, and
 * makeCode joins them with the constant fields. The checksum is appended last, so code is complete
 * once construction ends.
 */
package com.dradalio.libs.promptpay

import com.dradalio.libs.NumberFormatter

/**
 * ## Prompt Pay Code Generator Class
 *
 * @property walletTypeCode: String
 * @property code: String The formatted code for Promptpay
 * @param walletId: String National ID, Mobile phone number, E-Wallet id
 * @param field31Data: String
 */
class PromptPayCodeGenerator {

    companion object {
        @JvmStatic
        private fun makeField29Merchant (_static29QrCodeType: String, _walletId: String, _walletTypeCode: String): String {
            // Sub-field 00 holds the app ID, and walletTypeCode serves as the inner tag of the
            // wallet id. For example, a 13-character id gets the length "13".
            val field29field00Merchant = "00" + _static29QrCodeType.length.toString().padStart(2, '0') + _static29QrCodeType

            val field29field01Merchant = _walletTypeCode + _walletId.length.toString().padStart(2, '0') + _walletId
            val field29Merchant = field29field00Merchant + field29field01Merchant

            // The outer length counts both sub-fields. For example, 20 + 17 characters gives "37".
            // Lengths are padded to two digits, so the two-digit form holds only for bodies up to
            // 99 characters.
            return  field29Merchant.length.toString().padStart(2, '0') + field29field00Merchant + field29field01Merchant
        }

        @JvmStatic
        private fun makeField54Money(_money: Double): String {
            // An amount of exactly 0.0 leaves tag 54 out. Otherwise the prefix is the length of
            // the formatted text, for example "05" for five characters.
            return if (_money != 0.0) {
                val money = NumberFormatter.doFormat(_money, "#.00")
                String.format("%02d%s", money.length, money)
            } else {
                ""
            }
        }

        @JvmStatic
        private fun makeField31CompanyData(_field31Data: String): String {
            // An empty input returns an empty string, which makeCode uses as the signal to omit
            // tag 31.
            return if (_field31Data != "") {
                _field31Data.length.toString().padStart(2, '0') + _field31Data
            } else {
                ""
            }
        }
    }

    /**
     * Prompt Pay app ID
     */
    private var static29QrCodeType = "A000000677010111"
    // static field
    private var field00Version = "0201"
    private var field01Type = "0211"
    private var field29Merchant = ""

    private var field31CompanyData = ""

    private var field53Currency = "03764"
    private var field54Money = ""
    private var field58Country = "02TH"
    private var field63CheckSum = "04"


    var walletTypeCode: String = ""
    var code: String = ""

    constructor(walletId: String, field31Data: String, walletTypeCode: String, money:Double) {
        this.walletTypeCode = walletTypeCode
        field29Merchant = makeField29Merchant (static29QrCodeType, walletId, this.walletTypeCode)
        field54Money = makeField54Money (money)
        field31CompanyData = makeField31CompanyData(field31Data)
        code = makeCode()
    }

    /**
     * Passes 0.0 as the amount, so the code carries no tag 54.
     */
    constructor(walletId: String, field31Data: String, walletTypeCode: String) : this(walletId, field31Data, walletTypeCode, 0.0)


    private fun makeCode(): String {
        var _code = "00" + field00Version + "01" + field01Type + "29" + field29Merchant

        if (field31CompanyData != "") {
            _code += "31" + field31CompanyData
        }

        _code += "53" + field53Currency

        if (field54Money != "") {
            _code += "54" + field54Money
        }

        _code += "58" + field58Country + "63" + field63CheckSum

        // The checksum covers everything up to and including "6304", so the tag and length of the
        // checksum field are themselves part of the checked data.
        return _code + PromptPayCodeCheckSum().getChecksum(_code)
    }

}
