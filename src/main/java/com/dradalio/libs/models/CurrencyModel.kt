/*
 * Holds a currency's code, symbol, decimal flag and digit count, with two presets that are built
 * anew on each access.
 */
package com.dradalio.libs.models

class CurrencyModel {
    val code:String
    val symbol:String
    val useDecimal:Boolean
    val digit:Int
    constructor(code:String, symbol:String, useDecimal:Boolean, digit:Int){
        this.code = code
        this.symbol = symbol
        this.useDecimal = useDecimal
        this.digit = digit
    }
    companion object {

        /**
         * Any code other than "LAK", including an empty or lowercase one, returns thaiBath.
         */
        fun getByCode(code:String): CurrencyModel{
            return when(code){
                "LAK" -> laoKip
                else -> thaiBath
            }
        }

        val thaiBath: CurrencyModel
            get() = CurrencyModel("THB", "฿", true, 7)

        val laoKip: CurrencyModel
            get() = CurrencyModel("LAK", "₭", false, 10)

    }
}
