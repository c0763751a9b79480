/*
 * Passes Keypad callbacks on to the fragment. A refused point counts as a key error. updateUi
 * refreshes the keypad first, then the activity.
 */
package com.dradalio.mojoposlite.ui.cashier

class KeypadPresenter(var view: KeypadFragment): KeypadContract.SectionPresenter {
    override fun onKeyPressError() { this.view.onKeyPressError() }
    override fun onKeyPressNormal() { this.view.onKeyPressNormal() }
    override fun onCannotAddPoint() { this.view.onKeyPressError() }
    override fun updateUi() {
        this.view.updateKeyPadUi()
        this.view.updateMainUi()
    }

}
