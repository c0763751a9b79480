/*
 * Key strings shared by the code that puts and reads argument extras, so both sides use the same
 * names.
 */
package com.dradalio.mojoposlite.statics

object ArgumentExtra {
    const val DATA = "data"
    const val ROW = "row"
    const val ACTIVITY_TITLE = "activity_title"
    const val CART = "cart"
    const val BILL = "bill"
    const val RESULT_MESSAGE = "result_message"
    const val RESULT_PAY = "result_pay"
    const val CODE = "code"
}
