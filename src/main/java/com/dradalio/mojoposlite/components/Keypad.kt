/*
 * Builds an entry of amounts joined by "+" from key presses and checks each press. Each press is
 * reported to the presenter either as an error or as a normal press followed by a UI refresh.
 * summaryText holds the entry between calls. getAndClear sums its parts into one Double and
 * empties it, and getSummaryTextForShow adds the currency suffix for display.
 */
package com.dradalio.mojoposlite.components

import com.dradalio.mojoposlite.statics.NumPad
import com.dradalio.mojoposlite.ui.cashier.KeypadContract

class Keypad(var presenter: KeypadContract.SectionPresenter, val currencySuffix: String) {
    var summaryText = ""


    fun addNumber(numPad: NumPad) {
        /* if user key '.' (point), then validate only 1 point in each number */
        if (numPad == NumPad.POINT) {
            if (summaryText.endsWith(".")) {
                presenter.onKeyPressError()
                alertCannotAddPoint()
                return
            }
            if (checkAddPointError()) {
                alertCannotAddPoint()
                return
            }
        }
        // A lone "0" is dropped before the key is appended, so the next key replaces it rather
        // than following it.
        if (summaryText == "0") {
            summaryText = ""
        }
        when {
            // A "+" is refused when the entry is empty, is just ".", or already ends in "+", so a
            // plus sign never starts the entry or follows another.
            numPad == NumPad.ADD && (summaryText == "" || summaryText == "." || summaryText.endsWith("+"))
            -> {
                presenter.onKeyPressError()
                return
            }
            // At most two digits after the point of the number being keyed; "+" may still follow.
            numPad != NumPad.ADD && summaryText.split("+").last().substringAfter(".", "").length == 2  ->{
                presenter.onKeyPressError()
                return
            }
            summaryText.length > 50 -> {
                /* limit the keypad text length */
                presenter.onKeyPressError()
                return
            }
            else -> summaryText += numPad.value
        }
        presenter.onKeyPressNormal()
        presenter.updateUi()
    }

    /**
     * Counts points only in the number after the last "+": for "12.5+3" that part is "3", so a
     * point is allowed, while "12.5+3.1" returns true.
     */
    fun checkAddPointError(): Boolean {
        var countPoint = 0
        val numberLast = summaryText.split("+").last()
        for (w in numberLast.toCharArray()) {
            if (w == '.')
                countPoint++
        }
        return countPoint >= 1
    }

    private fun alertCannotAddPoint() {
        presenter.onCannotAddPoint()
    }

    fun deleteNumber() {
        summaryText = summaryText.dropLast(1)
        presenter.onKeyPressNormal()
        presenter.updateUi()
    }

    fun resetNumber() {
        summaryText = ""
        presenter.onKeyPressNormal()
        presenter.updateUi()
    }

    fun getAndClear(): Double {
        val sum2Double = calSummaryTextToPrice()
        summaryText = ""
        presenter.onKeyPressNormal()
        presenter.updateUi()
        return sum2Double
    }

    /**
     * Parts that do not parse count as 0.0, so "12.5+3" gives 15.5, "5+" gives 5.0 and an empty
     * entry gives 0.0.
     */
    fun calSummaryTextToPrice(): Double {
        val numbers = summaryText.split("+").map {
            try {
                it.toDouble()
            } catch (e: Exception) {
                0.0
            }
        }
        return numbers.sum()

    }

    fun getSummaryTextForShow(): String {
        return "$summaryText $currencySuffix"
    }


}
