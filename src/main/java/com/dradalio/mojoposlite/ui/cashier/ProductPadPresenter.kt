/*
 * On each update, shows the product pad summary, then asks the cashier activity's presenter to
 * refresh.
 */
package com.dradalio.mojoposlite.ui.cashier

import com.dradalio.mojoposlite.CashierActivity

class ProductPadPresenter(var view: ProductPadFragment, var parentActivity: CashierActivity): ProductPadContract.SectionPresenter {
    override fun pstUpdateUi() {
        view.showSummary()
        parentActivity.presenter.updateUi()
    }

}
