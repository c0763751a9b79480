/*
 * Extension that delegates to ThaiStringUtil to measure a string's width for column padding.
 */
package com.dradalio.libs.bluetoothprinter

fun String.countCharForPrinter() = ThaiStringUtil.countCharForPrinter(this)
