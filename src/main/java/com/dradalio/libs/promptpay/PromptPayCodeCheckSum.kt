/*
 * Computes a 16-bit CRC of a string and returns it as four uppercase hex digits, which the
 * generator appends as the value of tag 63.
 */
package com.dradalio.libs.promptpay

class PromptPayCodeCheckSum {
    // CRC-16/CCITT-FALSE over the UTF-8 bytes of the input
    fun getChecksum(input:String): String {
        val data = input.toByteArray()
        // The register starts at 0xFFFF, so an empty input returns "FFFF".
        var crc = 0xFFFF
        for (i in data.indices) {
            // Bits are fed most significant first. When the outgoing bit 15 differs from the data
            // bit, the shifted register is XORed with 0x1021.
            var bit = data[i] shr 7 and 1 == 1
            var c15 = crc shr 15 and 1 == 1
            crc = crc shl 1
            if (c15 xor bit) crc = crc xor 0x1021

            bit = data[i] shr 6 and 1 == 1
            c15 = crc shr 15 and 1 == 1
            crc = crc shl 1
            if (c15 xor bit) crc = crc xor 0x1021

            bit = data[i] shr 5 and 1 == 1
            c15 = crc shr 15 and 1 == 1
            crc = crc shl 1
            if (c15 xor bit) crc = crc xor 0x1021

            bit = data[i] shr 4 and 1 == 1
            c15 = crc shr 15 and 1 == 1
            crc = crc shl 1
            if (c15 xor bit) crc = crc xor 0x1021

            bit = data[i] shr 3 and 1 == 1
            c15 = crc shr 15 and 1 == 1
            crc = crc shl 1
            if (c15 xor bit) crc = crc xor 0x1021

            bit = data[i] shr 2 and 1 == 1
            c15 = crc shr 15 and 1 == 1
            crc = crc shl 1
            if (c15 xor bit) crc = crc xor 0x1021

            bit = data[i] shr 1 and 1 == 1
            c15 = crc shr 15 and 1 == 1
            crc = crc shl 1
            if (c15 xor bit) crc = crc xor 0x1021

            bit = data[i] shr 0 and 1 == 1
            c15 = crc shr 15 and 1 == 1
            crc = crc shl 1
            if (c15 xor bit) crc = crc xor 0x1021
        }
        // Bits shifted above bit 15 stay in the Int during the loop but never move back down to
        // bit 15, and this mask drops them.
        return String.format("%04x", crc and 0xffff).toUpperCase()
    }

    /**
     * Lets Byte values be shifted as Int. Sign extension of negative bytes touches only bits above
     * 7, which the loop never reads.
     */
    private infix fun Number.shr(shift: Int): Int {
        return this.toInt() shr shift
    }
}
