/*
 * Empty presenter and view interfaces that pair the category screen's presenter with its view.
 */
package com.dradalio.mojoposlite.ui.category

interface CategoryContract {
    interface SectionPresenter {
    }

    interface SectionView {
    }
}
