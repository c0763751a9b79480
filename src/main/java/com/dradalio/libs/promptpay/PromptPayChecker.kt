/*
 * Sorts a PromptPay identifier by its length, entirely within the constructor, which sets
 * checkResult and, on success, promptPayID and walletType. Ten characters are checked as a mobile
 * number, thirteen as an ID card and fifteen as another wallet. Any other length fails and leaves
 * both fields empty.
 */
package com.dradalio.libs.promptpay

import com.dradalio.libs.WalletType

class PromptPayChecker {

    var promptPayID: String = ""
    var walletType: String = ""
    var checkResult: Boolean = false
    private val promptPayData: String

    constructor(promptPayData: String) {
        this.promptPayData = promptPayData

        checkResult = when (this.promptPayData.length) {
            10 -> checkMobilePhone()
            13 -> checkIdCard()
            15 -> checkOtherWallet()
            else -> false
        }
    }

    private fun checkOtherWallet(): Boolean {
        promptPayID = promptPayData
        walletType = WalletType.OTHER_TYPE
        return true
    }

    private fun checkIdCard(): Boolean {
        // A 13-character value that starts with 0 is rejected, and promptPayID and walletType stay
        // empty.
        if (promptPayData.startsWith("0")) {
            return false
        } else {
            promptPayID = promptPayData
            walletType = WalletType.ID_CARD
            return true
        }
    }

    private fun checkMobilePhone(): Boolean {
        // Only the prefixes 09, 08 and 06 pass. For example, "0812345678" becomes "0066812345678".
        if (promptPayData[0].toString() + promptPayData[1].toString() == "09"
                || promptPayData[0].toString() + promptPayData[1].toString() == "08"
                || promptPayData[0].toString() + promptPayData[1].toString() == "06"

        ) {
            // replace the leading 0 with the 0066 country prefix
            promptPayID = "0066" + promptPayData.substring(1)
            walletType = WalletType.MOBILE_PHONE
            return true
        } else {
            return false
        }
    }


}
