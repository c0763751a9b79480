/*
 * Checks the PromptPay helpers against payloads built by hand. The generator's output must equal a
 * hand-built string with its checksum. The extractor reads the wallet id, type, company data and
 * amount back from that output. The checker decides from the digits alone whether an id is a
 * phone, a national id or an e-wallet.
 */
package com.dradalio.libs.promptpay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PromptPayTest {

    @Test
    fun checksumIsCrc16CcittFalse() {
        // the standard check value of CRC-16/CCITT-FALSE
        assertEquals("29B1", PromptPayCodeCheckSum().getChecksum("123456789"))
        // Empty input leaves the register at its start value, FFFF.
        assertEquals("FFFF", PromptPayCodeCheckSum().getChecksum(""))
    }

    @Test
    fun payloadForAPhoneWithAmountReadsBack() {
        val code = PromptPayCodeGenerator("0066812345678", "", "01", 50.0).code
        // The checksum covers the whole body, including the 6304 header of its own tag, and is
        // appended as four hex digits.
        val body = "000201010211" + "29370016A0000006770101110113" + "0066812345678" +
                "5303764" + "540550.00" + "5802TH" + "6304"
        assertEquals(body + PromptPayCodeCheckSum().getChecksum(body), code)

        val read = PromptPayExtractor(code)
        assertEquals("0066812345678", read.walletId)
        assertEquals("01", read.walletTypeCode)
        assertEquals(50.0, read.money, 0.0)
    }

    @Test
    fun zeroAmountLeavesTag54OutAndCompanyDataIsKept() {
        val code = PromptPayCodeGenerator("004000000000000", "0012345", "03").code
        // With no amount given, tag 54 is left out, so 5405 never appears and the extractor reads
        // 0.0.
        assertFalse(code.contains("5405"))
        val read = PromptPayExtractor(code)
        assertEquals("03", read.walletTypeCode)
        assertEquals("K Plus", read.companyName)
        assertEquals("0012345", read.companyData)
        assertEquals(0.0, read.money, 0.0)
    }

    @Test(expected = NoSuchFieldException::class)
    fun aCodeWithoutChecksumTagIsRefused() {
        // The input has no tag 63, so the extractor throws NoSuchFieldException instead of
        // returning.
        PromptPayExtractor("000201010211")
    }

    @Test
    fun checkerTakesPhoneIdCardAndEWalletByLength() {
        // A 10-digit number starting 08 becomes 0066 plus the number without its leading 0, with
        // type 01.
        PromptPayChecker("0812345678").let {
            assertTrue(it.checkResult); assertEquals("0066812345678", it.promptPayID); assertEquals("01", it.walletType)
        }
        // The checker refuses this 10-digit number although it has the same length as the accepted
        // one.
        assertFalse(PromptPayChecker("0212345678").checkResult)
        PromptPayChecker("1234567890123").let {
            assertTrue(it.checkResult); assertEquals("02", it.walletType)
        }
        // A 13-digit id starting with 0 is refused while one starting with 1 is taken; 15 digits
        // give type 03, and 5 digits match no length.
        assertFalse(PromptPayChecker("0234567890123").checkResult)
        PromptPayChecker("004000000000000").let {
            assertTrue(it.checkResult); assertEquals("03", it.walletType)
        }
        assertFalse(PromptPayChecker("12345").checkResult)
    }
}
