/*
 * Declares an empty contract nesting empty section view and presenter interfaces.
 */
package com.dradalio.mojoposlite.ui.checkout

interface CheckoutContract {
    interface SectionView {
    }

    interface SectionPresenter {
    }
}
