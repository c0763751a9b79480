/*
 * Pushes the current bill's name, color, item count and cart total to the cashier view each time
 * updateUi is called.
 */
package com.dradalio.mojoposlite.ui.cashier

import com.dradalio.mojoposlite.components.FrontShop

class CashierPresenter(var view: CashierContract.SectionView, private val frontShop: FrontShop) : CashierContract.SectionPresenter {

    override fun updateUi() {

        // Every read asserts currentBill is non-null, so updateUi must run only after a bill has
        // been selected.
        view.vShowTitle(frontShop.currentBill!!.name, frontShop.currentBill!!.color)
        view.vShowItemCount(frontShop.currentBill!!.getItemCount())

        view.vShowSumText(frontShop.currentBill!!.cart.total)

    }

}
