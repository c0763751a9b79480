/*
 * Parses a PromptPay payment string during construction. CodeExtractor splits it into
 * tag-length-value fields, and each field is printed. The string is accepted only if a tag 63
 * field exists; otherwise NoSuchFieldException is thrown. On success, the inner fields of tag 29,
 * read by a second CodeExtractor, set the wallet type and id. Tag 54 sets money, and for wallets
 * using sub-tag 03, tag 31 fills companyData.
 */
package com.dradalio.libs.promptpay

import com.dradalio.libs.WalletType

class PromptPayExtractor {
    var code = ""
    var walletType = ""
    var walletTypeCode = ""
    var walletId = ""
    var companyName = ""
    var companyData = ""
    var money = 0.0
    private var isHaveCompanyField = false
    private var extractResult: CodeExtractor
    
    constructor(code: String) {
        this.code = code
        extractResult = CodeExtractor(this.code)
        extractResult.fields.forEach {
            it.printOut()
        }
        if (checkValid()) {
            println("checkValid: pass")
            // companyName keeps this default unless tag 29 carries sub-tag 03.
            companyName = "Not Company"
            setWalletId()
            setMoney()
        } else {
            throw NoSuchFieldException()
        }

    }

    private fun setMoney () {
        if (extractResult.fields.firstOrNull {
                    it.fieldName == "54"
                } != null) {
            money = extractResult.fields.first { it.fieldName == "54" }.fieldValue.toDouble()
        }

    }


    private fun checkValid(): Boolean {
        return (extractResult.fields.firstOrNull {
            it.fieldName == "63"
        } != null)
    }

    private fun setWalletId()  {
        // This is null when tag 29 is absent. In that case no branch below runs and walletId stays
        // empty.
        val field29Child = extractResult.fields.firstOrNull { it.fieldName == "29" }?.fieldValue?.let { CodeExtractor(it) }

        // Sub-tags are tried in the order 01, 02, 03. The first one present wins, so a value
        // carrying several of them uses only the earliest.
        if (field29Child?.fields?.firstOrNull { it.fieldName == "01" } != null) {
            walletType = "MOBILE_PHONE"
            walletTypeCode = WalletType.MOBILE_PHONE
            walletId = field29Child.fields.first { it.fieldName == "01" }.fieldValue
        } else if (field29Child?.fields?.firstOrNull { it.fieldName == "02" } != null) {
            walletType = "ID_CARD"
            walletTypeCode = WalletType.ID_CARD
            walletId = field29Child.fields.first { it.fieldName == "02" }.fieldValue
        } else if (field29Child?.fields?.firstOrNull { it.fieldName == "03" } != null) {
            walletType = "OTHER_TYPE"
            walletTypeCode = WalletType.OTHER_TYPE
            walletId = field29Child.fields.first { it.fieldName == "03" }.fieldValue
            companyName = detectCompanyName(walletId)

            if (extractResult.fields.firstOrNull {
                    it.fieldName == "31"
                } != null) {
                setCompanyData(extractResult.fields.first {
                    it.fieldName == "31"
                })
                isHaveCompanyField = true
            }
        }
    }

    private fun setCompanyData(value:PromptPayField) {
        companyData = value.fieldValue
    }

    private fun detectCompanyName(walletId: String): String {
        var companyName = ""
        // Only the first four characters are matched, against a single known prefix. Any other
        // prefix, or an id shorter than four characters, gives "can not detect".
        val bankCode = walletId.take(4)
        when(bankCode) {
            "0040" -> {companyName = "K Plus"}
            else -> companyName = "can not detect"
        }
        return companyName
    }

    /**
     * Reads fields one after another, with cursorIndex as the shared read position. fields keeps
     * them in input order, duplicates included.
     */
    class CodeExtractor {
        var code = ""
        var fields = ArrayList<PromptPayField>()
        var strIndex = 0
        var cursorIndex = 0
        constructor(code: String) {
            this.code = code
            this.extractFields()
        }

        private fun extractFields() {
            println("code.length : " + code.length)
            // Reading continues only while at least eight characters remain, so a trailing field
            // shorter than eight characters is never read. The final tag 63 with its four-digit
            // value is exactly eight characters. An empty string yields no fields.
            while (cursorIndex <= (code.length - 8)) {
                extractField()
            }
        }

        private fun extractField() {
            var fieldNameChars = ""
            var fieldValueChars = ""
            var charCount = 0
            var fieldName = ""
            strIndex = cursorIndex
            // 2-char field id followed by 2-char value length
            for (i in strIndex..(strIndex + 3)) {
                fieldNameChars += code[i]
                ++cursorIndex
            }
            // For example, the header "0016" gives tag "00" and length 16. A negative length such
            // as "-1" also parses, which is why it is checked for.
            val parsedCount = ("" + fieldNameChars[2].toString() + fieldNameChars[3]).toIntOrNull()
            if (parsedCount == null || parsedCount < 0 || cursorIndex + parsedCount > code.length) {
                // malformed length: stop reading further fields
                cursorIndex = code.length
                return
            }
            charCount = parsedCount
            fieldName = "" + fieldNameChars[0].toString() + fieldNameChars[1]

            strIndex = cursorIndex
            // A zero length gives an empty range, so the field is stored with an empty value.
            for (i in strIndex..(strIndex + charCount - 1)) {
                fieldValueChars += code[i]
                ++cursorIndex
            }

            // The stored cursorIndex is the position just past this field's value.
            fields.add(PromptPayField(fieldName, charCount, fieldValueChars, cursorIndex))
        }
    }

    /**
     * Holds one parsed field. The extractor's constructor calls printOut on every top-level field,
     * which writes to standard output.
     */
    class PromptPayField(fieldName:String, charCount:Int, fieldValue:String, cursorIndex: Int) {
        var fieldName = ""
        var charCount = 0
        var fieldValue = ""
        var cursorIndex = 0
        init {
            this.fieldName = fieldName
            this.charCount = charCount
            this.fieldValue = fieldValue
            this.cursorIndex = cursorIndex

        }
        fun printOut() {
            println("================================")
            println("Field Name : " + fieldName)
            println("Char Count : " + charCount)
            println("Field Value : " + fieldValue)
            println("Cursor Index : " + cursorIndex)
        }
    }
}
