/*
 * Turns one Bill into a receipt image. makeHtml lays the bill out as an HTML page, and getBitmap
 * renders that page with Html2Bitmap at the paper width and hands the result to a callback. The
 * page holds a centered shop name, a detail block (header, creation date, desc), a line-item table
 * and a totals table, split by horizontal rules. Money values pass through NumberFormatter with
 * the currency model and no sign. The pixel font size is applied to the detail block and both
 * tables but not to the title.
 */
package com.dradalio.libs.bluetoothprinter

import android.content.Context
import android.graphics.Bitmap

import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.models.CurrencyModel
import com.dradalio.mojoposlite.database.Bill

class ReceiptBitmapBuilder {

    /**
     * The callback runs once, inside this call, before it returns. paperSize is the bitmap width
     * in pixels and is also the width of the fallback image.
     */
    fun getBitmap(context: Context, shopName : String, header: String, row: Bill, currencyModel: CurrencyModel, paperSize: Int,fontSize: Int, function: (Bitmap) -> (Unit)) {
        val htmlString = makeHtml(shopName, header, row, currencyModel,fontSize)

        val html2Bitmap = Html2Bitmap.Builder().setContext(context).setBitmapWidth(paperSize).setContent(WebViewContent.html(htmlString)).build()
        // If rendering yields no bitmap, the callback still gets a blank paperSize × 100 ARGB_8888
        // bitmap, so it is never handed null.
        function(html2Bitmap.getBitmap() ?: Bitmap.createBitmap(paperSize, 100, Bitmap.Config.ARGB_8888))
    }

    private fun makeHtml(shopName: String, header: String, row: Bill, currencyModel: CurrencyModel, fontSize: Int): String {
        // The style fragments below share this font rule; for example, fontSize 12 gives
        // "font-size:12px;", which is inlined into the detail div, both tables and the item-table
        // head row.
        val class_s = "font-size:${fontSize}px;"
        val s_no_border = "style=\"width:100%;${class_s}\""
        val s_bill_part2 = "style=\"width:80%;${class_s}\""
        val s_table_head_style = "style=\"${class_s} font-weight: bold;\""
        val s_fontstyle = "style=\"${class_s}\""
        val s_text_right = " style=\"text-align: right;\""
        val s_border = "style=\"border: 1px solid #000000;\""
        val separator = "<hr ${s_border} />"
        //*************************shop name
        val shopName = "<h2 style=\"text-align: center;\">${shopName}</h2>"

        //*************************shop detail
        val shopDetail = mutableListOf<String>()
        // Entries are joined with newlines, which HTML renders as spaces, so header and date run
        // together unless header carries its own markup. Only the </br> entry puts desc on a line
        // of its own.
        shopDetail.add(header)
        shopDetail.add("วันที่ : ${DateTimeUtils.toHumanDateTime(row.created_at)}")
        shopDetail.add("</br>")
        shopDetail.add(row.desc)
        val shopDetailStr = shopDetail.joinToString(
            separator = "\n",
            prefix = "<div ${s_fontstyle} >",
            postfix = "</div>"
        )

        //*************************bill detail
        val headRow = "รายการ"
        val headPrice = "ราคา"
        val headQty = "จำนวน"
        val headAmount = "รวม"

        // There are five columns: item, price, quantity, a spacer of six non-breaking spaces that
        // keeps quantity and total apart, and total. The three numeric heads are right-aligned
        // like their data cells.
        val billHeadStr =
            "<tr ${s_table_head_style} ><td>${headRow}</td>" +
                    "<td  style=\"text-align: right;\" >${headPrice}</td>" +
                    "<td  style=\"text-align: right;\"  >${headQty}</td>" +
                    "<td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
                    "<td  style=\"text-align: right;\" >${headAmount}</td></tr>"

        // In this data row template, the four %s slots take name, price, qty and amount in that
        // order, and the fourth cell stays empty under the spacer head.
        val s_row =
            "<tr><td>%s</td><td " + s_text_right + "  >%s</td><td " + s_text_right + "  >%s</td><td></td><td " + s_text_right + "  >%s</td></tr>"
        val rows = mutableListOf<String>()
        //data
        row.cart.cartItems.forEach {
            val name = it.name
            val price =
                NumberFormatter.doFormatByCurrencyModel(it.price, currencyModel, isShowSign = false)
            val qty = it.qtyText
            val amount = NumberFormatter.doFormatByCurrencyModel(
                it.amount,
                currencyModel,
                isShowSign = false
            )
            // For example, the arguments "Tea", "20.00", "2", "40.00" give a row reading Tea |
            // 20.00 | 2 | (blank) | 40.00. Because the name is an argument and not part of the
            // format, a % in it is not read as a format code.
            rows.add(String.format(s_row, name, price, qty, amount))
        }
        val billDetailStr = rows.joinToString(
            separator = "\n"
        )

        //*************************shop result
        var pReult = "<table ${s_no_border} >${billHeadStr}${billDetailStr}</table>"
        // This is the two-cell template for the totals table: a label on the left and a
        // right-aligned amount on the right.
        val s_row2 = "<tr><td>%s</td>" +
                "<td " + s_text_right + "  >%s</td>" +
                "</tr>"
        val rows2 = mutableListOf<String>()
        //data
        val totalPrice = arrayOf(
            "มูลค่าสินค้า",
            NumberFormatter.doFormatByCurrencyModel(
                row.money_total,
                currencyModel,
                isShowSign = false
            )
        )
        // The spread passes the label and the formatted amount as the two %s arguments. The five
        // totals rows keep a fixed order: money_total, money_discount, money_income,
        // money_receive, money_change.
        rows2.add(String.format(s_row2, *totalPrice))
        val discount = arrayOf(
            "ส่วนลด",
            NumberFormatter.doFormatByCurrencyModel(
                row.money_discount,
                currencyModel,
                isShowSign = false
            )
        )
        rows2.add(String.format(s_row2, *discount))
        val income = arrayOf(
            "ยอดเงินรวม",
            NumberFormatter.doFormatByCurrencyModel(
                row.money_income,
                currencyModel,
                isShowSign = false
            )
        )
        rows2.add(String.format(s_row2, *income))
        val receive = arrayOf(
            "รับเงินสด",
            NumberFormatter.doFormatByCurrencyModel(
                row.money_receive,
                currencyModel,
                isShowSign = false
            )
        )
        rows2.add(String.format(s_row2, *receive))
        val change = arrayOf(
            "เงินทอน",
            NumberFormatter.doFormatByCurrencyModel(
                row.money_change,
                currencyModel,
                isShowSign = false
            )
        )
        rows2.add(String.format(s_row2, *change))

        val resultStr = rows2.joinToString(
            separator = "\n",
            prefix = "<table ${s_bill_part2}  >",
            postfix = "</table>"
        )


        // On the page the order is title, detail block, rule, item table, rule, totals table.
        val bodyStr = shopName + shopDetailStr + separator + pReult + separator + resultStr

        return "<html><body>${bodyStr}</body></html>"
    }
}
