/*
 * Groups an empty view interface and an empty presenter interface for the product section.
 */
package com.dradalio.mojoposlite.ui.product

interface ProductContract {
    interface SectionView {

    }

    interface SectionPresenter {
    }
}
