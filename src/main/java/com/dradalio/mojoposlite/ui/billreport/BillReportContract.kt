/*
 * Groups the section view and section presenter interfaces for the bill report screen.
 */
package com.dradalio.mojoposlite.ui.billreport

interface BillReportContract {
    interface SectionView {

    }
    interface SectionPresenter {

    }
}
