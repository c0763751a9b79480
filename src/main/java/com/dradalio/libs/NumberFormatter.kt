/*
 * Formats doubles with DecimalFormat patterns and can append a currency symbol from a
 * CurrencyModel, choosing two decimals or none from its useDecimal flag.
 */
package com.dradalio.libs

import com.dradalio.libs.models.CurrencyModel

import java.text.DecimalFormat

class NumberFormatter {
    companion object {
        /**
         * For 1234.56, NORMAL gives "1,234.56", COMMA_ONLY gives "1,235" and POINT_ONLY gives
         * "1234.56".
         */
        const val NORMAL = "#,###.00"
        const val COMMA_ONLY = "#,###"
        const val POINT_ONLY = "#.00"
        fun doFormat(data: Double, format: String): String {
            // Below one, "#,###.00" alone gives ".00" or "-.50", so a zero goes before the point:
            // "0.00", "-0.50".
            val result = DecimalFormat(format).format(data)
            return if (!result.removePrefix("-").startsWith(".")) {
                result
            } else {
                result.replaceFirst(".", "0.")
            }
        }

        fun doFormatByCurrencyModel(number: Double, currencyModel: CurrencyModel) = doFormatByCurrencyModel(number, currencyModel, true)
        /**
         * With isShowSign, the symbol follows after a space: 1500.0 with useDecimal and symbol "$"
         * gives "1,500.00 $". The two-argument overload passes true.
         */
        fun doFormatByCurrencyModel(number: Double, currencyModel: CurrencyModel, isShowSign: Boolean): String {
            var useFormat = if (currencyModel.useDecimal) NORMAL else COMMA_ONLY
            var result = doFormat(number, useFormat)
            if (isShowSign) {
                result += " " + currencyModel.symbol
            }

            return result
        }

    }

}
