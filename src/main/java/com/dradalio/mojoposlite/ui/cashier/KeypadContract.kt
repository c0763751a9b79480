/*
 * Declares the keypad section's view and presenter contracts: normal and error key-press feedback,
 * a hook for a rejected decimal point, and UI refreshes.
 */
package com.dradalio.mojoposlite.ui.cashier

interface KeypadContract {


    interface SectionView {

        fun onKeyPressNormal()
        fun onKeyPressError()

        fun updateKeyPadUi()
        fun updateMainUi()
    }

    interface SectionPresenter {

        fun onKeyPressNormal()
        fun onKeyPressError()
        fun onCannotAddPoint()

        fun updateUi()

    }
}
