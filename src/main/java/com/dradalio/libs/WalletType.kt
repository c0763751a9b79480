/*
 * Three two-digit string codes, one per wallet identifier type.
 */
package com.dradalio.libs

object WalletType {

    const val MOBILE_PHONE = "01"
    const val ID_CARD = "02"
    const val OTHER_TYPE = "03"
}
