package com.dradalio.mojoposlite.statics

/**
 * Keys of the cashier keypad; value is the text Keypad appends to its entry.
 */
enum class NumPad(val value: String) {
    NUMBER_0("0"),
    NUMBER_1("1"),
    NUMBER_2("2"),
    NUMBER_3("3"),
    NUMBER_4("4"),
    NUMBER_5("5"),
    NUMBER_6("6"),
    NUMBER_7("7"),
    NUMBER_8("8"),
    NUMBER_9("9"),
    POINT("."),
    ADD("+")
}
