/*
 * Declares the cashier section's view and presenter contracts for the bill header: title with
 * color, item count and sum.
 */
package com.dradalio.mojoposlite.ui.cashier

interface CashierContract {


    interface SectionView {

        fun vShowTitle(billName: String, color: Int)
        fun vShowItemCount(itemCount: Int)
        fun vShowSumText(sum: Double)


    }

    interface SectionPresenter {

        fun updateUi()

    }
}
