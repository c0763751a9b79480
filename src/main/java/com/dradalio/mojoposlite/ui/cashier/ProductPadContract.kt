/*
 * Declares the view and presenter pair for the product pad screen.
 */
package com.dradalio.mojoposlite.ui.cashier

interface ProductPadContract {
    interface SectionView { fun showSummary() }
    interface SectionPresenter { fun pstUpdateUi() }
}
