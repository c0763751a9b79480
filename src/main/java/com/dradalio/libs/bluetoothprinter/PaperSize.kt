/*
 * Per-paper constants giving the line width in characters, the image width in pixels and the font
 * size.
 */
package com.dradalio.libs.bluetoothprinter

object PaperSize {

    const val PAPER_58_CHAR_LENGTH = 42
    const val PAPER_58_PIXEL_SIZE  = 390
    const val PAPER_58_FONT_SIZE   = 20

    const val PAPER_80_CHAR_LENGTH = 48
    const val PAPER_80_PIXEL_SIZE  = 528
    const val PAPER_80_FONT_SIZE   = 18
}
