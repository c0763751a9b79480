/*
 * Measures how many printer columns a string takes, for aligning receipt text: countCharForPrinter
 * counts each character except the marks in ignoreCharacter.
 */
package com.dradalio.libs.bluetoothprinter

class ThaiStringUtil {

    companion object {
        // Thai combining marks that take no column of their own on the printer
        const val ignoreCharacter =
            "\u0E38" + "\u0E39" + "\u0E36" + "\u0E31" + "\u0E4A" + " " + "\u0E35" + "\u0E49" + "\u0E47" + "\u0E48" + "\u0E4B" + "\u0E34" + "\u0E4C" + "\u0E3A" + "\u0E37"

        fun countCharForPrinter(str: String): Int {
            var count = 0
            str.toCharArray().forEach {
                val ignore =
                    ignoreCharacter.toCharArray().firstOrNull { ignoreChar -> it == ignoreChar }
                // A space is in ignoreCharacter but is still counted, because this test excludes
                // it, so " " counts 1, as does each character not in the list.
                if (!(ignore != null && it != ' ')) {
                    count++
                }
            }
            return count
        }
    }
}
