/*
 * Declares view and presenter interfaces for sale product management, both without members.
 */
package com.dradalio.mojoposlite.ui.cashier

interface SaleProductManageContract {
    interface SectionView { }
    interface SectionPresenter { }
}
