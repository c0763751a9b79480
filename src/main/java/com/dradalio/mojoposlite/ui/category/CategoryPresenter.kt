/*
 * Implements the empty presenter interface and holds a reassignable SectionView reference.
 */
package com.dradalio.mojoposlite.ui.category

class CategoryPresenter(var view: CategoryContract.SectionView) : CategoryContract.SectionPresenter {
}
