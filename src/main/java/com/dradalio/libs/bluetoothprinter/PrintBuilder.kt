/*
 * Turns a Bill into receipt output on a BluetoothPrinterManager, either as padded text lines or as
 * a single bitmap. makePrintCommand picks the path by mode. The text path prints the shop name,
 * header, date, an item table, a payment summary and optional item counts, then cuts the paper and
 * runs the callback. The bitmap path hands rendering to ReceiptBitmapBuilder and queues the image
 * once it is delivered. Column layout measures text with countCharForPrinter rather than String
 * length, so padding follows printed width.
 */
package com.dradalio.libs.bluetoothprinter

import android.content.Context

import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.models.CurrencyModel
import com.dradalio.mojoposlite.database.Bill

class PrintBuilder {

    companion object {

        /**
         * Prints the QR code centred, then strBottom after setX2, and cuts the paper.
         */
        fun applyPrintQrCodeJob(strBottom: String, qrCode: String, printer: BluetoothPrinterManager) {
            printer.setCenter()
            printer.addQrCode(qrCode)
            printer.setX2()
            printer.addLine(strBottom)
            printer.cutPaper()
        }

        fun makePrintCommand(
            context: Context,
            shopName: String,
            header: String,
            printer: BluetoothPrinterManager,
            row: Bill,
            receiptSummaryItem: Boolean,
            currencyModel: CurrencyModel,
            mode: String,
            function: () -> Unit
        ) {
            // Any mode other than exactly "text", including an empty one, takes the bitmap path.
            if (mode == "text") {
                applyPrintBillJob(shopName, header, printer, row, receiptSummaryItem, currencyModel, function)
            } else {
                applyPrintBillJobBitmap(context, shopName, header, printer, row, receiptSummaryItem, currencyModel, function)
            }
        }

        /**
         * Alignment and bold are switched around each block in order. The function callback runs
         * only after cutPaper has been called.
         */
        private fun applyPrintBillJob(
            shopName: String,
            header: String,
            printer: BluetoothPrinterManager,
            row: Bill,
            receiptSummaryItem: Boolean,
            currencyModel: CurrencyModel,
            function: () -> Unit
        ) {

            printer.setCenter()
            printer.turnOnBold()
            printer.addLine(shopName)
            printer.turnOffBold()

            // header
            if (header != "") {
                // An empty header is skipped. Otherwise "A\nB" prints as two centred lines, and a
                // trailing newline adds an empty line.
                val headText = header.split("\n")
                for (i in headText.indices) {
                    printer.addLine(headText[i])
                }
            }

            // body
            printer.setLeft()

            printer.addLine("วันที่ : " + DateTimeUtils.toHumanDateTime(row.created_at))
            printer.addLine(row.desc)

            printer.turnOnBold()
            // The heading row goes through the same layout as item rows, so its labels line up
            // with the item columns.
            addProduct(printer, "รายการ", "ราคา", "จำนวน", "รวม")
            printer.turnOffBold()

            // This is the sum of item.qty and is used only by the optional summary line.
            var qty: Double = 0.0
            for (item in row.cart.cartItems) {
                addProduct(
                        printer, item.name,
                        NumberFormatter.doFormatByCurrencyModel(item.price, currencyModel, false),
                        item.qtyText,
                        NumberFormatter.doFormatByCurrencyModel(item.amount, currencyModel, false)
                )
                qty += item.qty
            }

            // summary
            printer.setRight()
            addSummary(printer, "มูลค่าสินค้า", NumberFormatter.doFormatByCurrencyModel(row.money_total, currencyModel, false))
            addSummary(printer, "ส่วนลด", NumberFormatter.doFormatByCurrencyModel(row.money_discount, currencyModel, false))

            // Only payment_method "cash" prints the total, cash received and change. Every other
            // value prints a single bold QR Code line for money_receive.
            if (row.payment_method == "cash") {
                printer.turnOnBold()
                addSummary(printer, "ยอดเงินรวม", NumberFormatter.doFormatByCurrencyModel(row.money_income, currencyModel, false))
                printer.turnOffBold()
                addSummary(printer, "รับเงินสด", NumberFormatter.doFormatByCurrencyModel(row.money_receive, currencyModel, false))
                addSummary(printer, "เงินทอน", NumberFormatter.doFormatByCurrencyModel(row.money_change, currencyModel, false))
            } else {
                printer.turnOnBold()
                addSummary(printer, "รับเงิน QR Code", NumberFormatter.doFormatByCurrencyModel(row.money_receive, currencyModel, false))
                printer.turnOffBold()
            }

            printer.setLeft()

            if (receiptSummaryItem) {
                printer.addDivider("-")
                // Whole totals print without a decimal: 3.0 becomes "3", while 2.5 stays "2.5".
                val qtyString = if (qty.toInt().toDouble() == qty) "${qty.toInt()}" else "$qty"
                // The item count is the number of cart entries, not the quantity sum, so two
                // entries with qty 3 and 1 print 2 items and 4 pieces.
                printer.addLine("สินค้า %s รายการ | จำนวน %s ชิ้น".format(row.cart.cartItems.size, qtyString))
            }
            printer.addDivider(" ")
            printer.cutPaper()

            // This runs only after every printer call above has returned.
            function()
        }

        /**
         * Builds a 35-column summary row from a 20-column label and a 15-column right-aligned
         * amount. For example, a desc of width 6 gets 14 trailing spaces, and "1,250.00" (width 8)
         * gets 7 leading spaces. A desc wider than 20 or an amount wider than 15 gives a negative
         * pad length, and padEnd or padStart then throws IllegalArgumentException.
         */
        private fun addSummary(printer: BluetoothPrinterManager, desc: String, amount: String) {
            val label1 = desc + "".padEnd(20 - desc.countCharForPrinter(), ' ')
            val label2 = "".padStart(15 - amount.countCharForPrinter(), ' ') + amount
            printer.addLine(label1 + label2)
        }

        /**
         * Lays out one item as wrapped name lines. The last line also carries the price, quantity
         * and amount columns of 11, 7 and 12 characters. The name column is getPaperMaxChar() - 30
         * wide, so if that returns 42 the name gets 12 columns, and 12 + 11 + 7 + 12 fills the
         * line exactly.
         */
        private fun addProduct(printer: BluetoothPrinterManager, desc: String, price: String, qty: String, amount: String) {

            // set padding space
            val productNameLength = printer.getPaperMaxChar() - 30
            // padStart leaves longer values unchanged, so an oversized number pushes the columns
            // after it to the right.
            val label1 = qty.padStart(7, ' ')
            val label2 = price.padStart(11, ' ')
            val label3 = amount.padStart(12, ' ')

            // product name section
            val lines = PrinterLineCreator.createLine(desc, productNameLength - 1).map { s ->
                val textWidth = s.countCharForPrinter()
                // createLine is given productNameLength - 1, which leaves at least one space
                // before the price when the returned lines respect that width. Padding counts
                // printed width, so a line wider than the column would make padEnd throw.
                val padLength = productNameLength - textWidth
                s + "".padEnd(padLength, ' ')
            }

            for (i in lines.indices) {
                var line = lines[i]
                // Only the final wrapped line gets the numeric columns, in the order price,
                // quantity, amount. If createLine returns no lines, nothing is printed for the
                // item.
                if ((lines.size - 1) == i) {
                    line = lines[i] + label2 + label1 + label3
                }
                printer.addLine(line)
            }
        }

        /**
         * Rendering happens in ReceiptBitmapBuilder at the printer's pixel width and font size.
         */
        private fun applyPrintBillJobBitmap(
            context: Context,
            shopName: String,
            header: String,
            printer: BluetoothPrinterManager,
            row: Bill,
            receiptSummaryItem: Boolean,
            currencyModel: CurrencyModel,
            function: () -> Unit
        ) {
            val builder = ReceiptBitmapBuilder()
            // Printing, the cut and the callback all happen inside the builder's completion
            // lambda, so function runs only once the bitmap has been delivered.
            builder.getBitmap(context, shopName, header, row, currencyModel, printer.getPaperPixelSize(), printer.getPaperFontSize()) { bitmap ->
                printer.addBitmap(bitmap)
                printer.addDivider(" ")
                printer.cutPaper()
                function()
            }
        }
    }
}
