/*
 * Presenter for the bill report section that holds a reference to its view.
 */
package com.dradalio.mojoposlite.ui.billreport

class BillReportPresenter(var view: BillReportContract.SectionView): BillReportContract.SectionPresenter {
}
