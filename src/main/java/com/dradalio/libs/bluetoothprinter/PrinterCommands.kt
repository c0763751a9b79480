package com.dradalio.libs.bluetoothprinter

/**
 * Raw ESC/POS byte sequences; each array is meant to be written to the printer unchanged.
 */
object PrinterCommands {

    /**
     * Single control bytes; the setters are private, so these can only be read from outside the
     * object.
     */
    var HT = 0x9.toByte() // Horizontal Tab
        private set

    var LF = 0x0A.toByte() // Line Feed(เลื่อนบรรทัด)
        private set
    var CR = 0x0D.toByte() // Carriage Return
        private set

    var ESC = 0x1B.toByte() // ESC Escape
        private set

    var DLE = 0x10.toByte() // Data Link Escape
        private set

    var GS = 0x1D.toByte() // Group Separator
        private set

    var FS = 0x1C.toByte()
        private set

    var STX = 0x02.toByte()
        private set

    var US = 0x1F.toByte() // Unit Separator
        private set

    var CAN = 0x18.toByte() // Cancel
        private set

    var CLR = 0x0C.toByte() // Clear
        private set

    var EOT = 0x04.toByte() // End of Transmission
        private set

    /*  ESC/POS Commands
    * ESC = 1B
    * GS = 1D
    * DC = 12
    * FS = 1C
    * DLE = 10
    * */


    // Initialized printer (Reset)  ESC @
    val INIT = byteArrayOf(0x1B, 0x40)


    // Print and Feed Paper
    var FEED_LINE = byteArrayOf(10)


    // Font Type A Reset Font  , line-feed
    var SELECT_FONT_A = byteArrayOf(0x1B, 0x21, 0x00)


    //ESC ! 1 --> Font B
    var SELECT_FONT_B = byteArrayOf(0x1B, 0x21, 0x01)


    /* Effect Print */

    // Normal Print Size   GS !n --> n = 0 Cancel double
    var SIZE_X1 = byteArrayOf(0x1D, 0x21, 0x00)


    //GS n = 17 [23] --> 2 times of print
    var SIZE_X2 = byteArrayOf(0x1D, 0x21, 0x11)

    var TURN_OFF_BOLD = byteArrayOf(0x1B, 0x45, 0x00)

    var TURN_ON_BOLD = byteArrayOf(0x1B, 0x45, 0x01)


    /*  Barcode  */

    //GS h n     n --> Barcode Height unit is dot
    var SET_BAR_CODE_HEIGHT = byteArrayOf(0x1D, 0x68, 100)

    //GS k m d1...dk NUL    GS k m n d1...dn    --> m = barcode type
    var PRINT_BAR_CODE_1 = byteArrayOf(0x1D, 0x6B, 0x02)

    /**
     * Terminates barcode data sent after PRINT_BAR_CODE_1, which uses the NUL-terminated GS k
     * form.
     */
    var SEND_NULL_BYTE = byteArrayOf(0x00)


    //Sheet Printer Code ESC c x n
    var SELECT_PRINT_SHEET = byteArrayOf(0x1B, 0x63, 0x30, 0x02)


    // Feed Paper , Partial Cut
    // GS V m n
    var FEED_PAPER_AND_CUT = byteArrayOf(0x1D, 0x56, 66, 0x00)


    //ESC/POS CashDrawer command
    var CASH_DRAWER = byteArrayOf(0x1B, 0x70, 0, 0xC8.toByte(), 0xFA.toByte())

    /* Cyrillic characters */
    var SELECT_CYRILLIC_CHARACTER_CODE_TABLE = byteArrayOf(0x1B, 0x74, 0x11)

    /**
     * FS . leaves multibyte character mode, so single-byte code tables such as the Thai one apply.
     */
    val CLOSE_MULTIBYTE = byteArrayOf(0x1C, 0x2E)
    /**
     * ByteArray plus Byte gives a new three-byte array: ESC t followed by table number 21.
     */
    val SELECT_CHAR_CODE_THAI = byteArrayOf(0x1B, 0x74) + 21.toByte()


    /**
     * Select bit image mode.
     */
    val SELECT_BIT_IMAGE_MODE = byteArrayOf(0x1B, 0x2A, 33)
    /**
     * ESC 3 n sets line spacing to n motion units.
     */
    var SET_LINE_SPACING_24 = byteArrayOf(0x1B, 0x33, 24)
    var SET_LINE_SPACING_30 = byteArrayOf(0x1B, 0x33, 30)
    /**
     * DLE EOT n requests real-time status; n from 1 to 4 selects which status byte the printer
     * sends back.
     */
    var TRANSMIT_DLE_PRINTER_STATUS = byteArrayOf(0x10, 0x04, 0x01)
    var TRANSMIT_DLE_OFFLINE_PRINTER_STATUS = byteArrayOf(0x10, 0x04, 0x02)
    var TRANSMIT_DLE_ERROR_STATUS = byteArrayOf(0x10, 0x04, 0x03)
    var TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS = byteArrayOf(0x10, 0x04, 0x04)

    val ESC_FONT_COLOR_DEFAULT = byteArrayOf(0x1B, 'r'.toByte(), 0x00)
    /**
     * Sends mode 1 twice: FS ! for multibyte characters and ESC ! for single-byte ones.
     */
    val FS_FONT_ALIGN = byteArrayOf(0x1C, 0x21, 1, 0x1B, 0x21, 1)
    val ESC_ALIGN_LEFT = byteArrayOf(0x1b, 'a'.toByte(), 0x00)
    val ESC_ALIGN_RIGHT = byteArrayOf(0x1b, 'a'.toByte(), 0x02)
    val ESC_ALIGN_CENTER = byteArrayOf(0x1b, 'a'.toByte(), 0x01)
    val ESC_CANCEL_BOLD = byteArrayOf(0x1B, 0x45, 0)
    /**
     * ESC D sets tab stops at columns 20 and 28; the NUL ends the list.
     */
    val ESC_HORIZONTAL_CENTERS = byteArrayOf(0x1B, 0x44, 20, 28, 0)
    /**
     * ESC D with only NUL clears all tab stops.
     */
    val ESC_CANCLE_HORIZONTAL_CENTERS = byteArrayOf(0x1B, 0x44, 0)
    /**
     * ESC J n feeds n units once without changing line spacing; here 0x40 is 64.
     */
    val ESC_ENTER = byteArrayOf(0x1B, 0x4A, 0x40) //0x40 is amount of Feeds



    //ESC_ENTER2 not Set cutter
    val ESC_ENTER2 = byteArrayOf(0x1B, 0x64, 2) //2 line feeds (feeds paper 2 lines)
    val PRINT_TEST = byteArrayOf(0x1D, 0x28, 0x41)


}
