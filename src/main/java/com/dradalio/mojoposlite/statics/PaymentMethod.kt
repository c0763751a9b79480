/*
 * String codes for payment methods; BillSeed stores CASH on every seeded bill.
 */
package com.dradalio.mojoposlite.statics

object PaymentMethod {
    const val CASH = "cash"
    const val LUGENT_PAY = "lugent_pay"
    const val PROMPT_PAY = "prompt_pay"
}
