/*
 * Declares a presenter that keeps a mutable reference to the given section view and adds no
 * members to the interface it implements.
 */
package com.dradalio.mojoposlite.ui.checkout

import com.dradalio.mojoposlite.ui.cashier.SaleProductManageContract

class CheckoutPresenter(var view: SaleProductManageContract.SectionView)
    : SaleProductManageContract.SectionPresenter {
}
