/*
 * Manages several open customer bills at once and tracks which one is current. Reading currentBill
 * when none is set creates a first bill if the list is empty, then falls back to the first bill.
 * New bills get a generated name, a resource prefix plus the next free number, and a colour taken
 * from unused presets before falling back to a random one. clearOtherBills keeps only the current
 * bill.
 */
package com.dradalio.mojoposlite.components

import android.content.Context
import android.graphics.Color
import com.dradalio.mojoposlite.R
import java.util.Random

class FrontShop(val context : Context, var shopBills : ArrayList<ShopBill>) {

    var currentBill: ShopBill? = null
        get() {
            if (field == null){
                if (shopBills.size == 0) {
                    addBill()
                }
                return shopBills.first()
            }
            return field
        }
    private val colorPreset: ArrayList<Int> = arrayListOf(
        Color.parseColor("#e6261f"),
        Color.parseColor("#eb7532"),
        Color.parseColor("#f7d038"),
        Color.parseColor("#a3e048"),
        Color.parseColor("#49da9a"),
        Color.parseColor("#34bbe6"),
        Color.parseColor("#4355db"),
        Color.parseColor("#d23be7"))

    constructor(context : Context) : this(context, ArrayList<ShopBill>())


    fun selectBill(billIndex: Int) {
        // Throws IndexOutOfBoundsException for an index outside shopBills.
        currentBill = shopBills[billIndex]
    }

    private fun addBill() {
        shopBills.add(ShopBill(getNextName(), randomColor()))
        selectBill(shopBills.lastIndex)
    }

    fun addBill(name : String, color : Int) {
        shopBills.add(ShopBill(name, color))
        selectBill(shopBills.lastIndex)
    }

    fun randomColor() : Int{
        // Prefer a preset colour that no bill uses yet
        val color = colorPreset.firstOrNull {
            // A preset is chosen only if no bill has exactly that colour; once all eight are in
            // use, a random opaque colour is returned, which may repeat an existing one.
            shopBills.firstOrNull { bill -> bill.color == it } == null
        }
        if(color != null){
            return color
        }
        return Color.argb(255, Random().nextInt(256), Random().nextInt(256), Random().nextInt(256))
    }

    fun removeBillAt(billIndex: Int) {
        // currentBill is left unchanged here, so it can still refer to the removed bill.
        shopBills.removeAt(billIndex)
    }

    fun clearOtherBills() {
        // If the current bill is not in the list, nothing is cleared.
        val bill = shopBills.firstOrNull {
            it == currentBill
        }
        if(bill != null){
            shopBills.clear()
            shopBills.add(bill)
            if(bill.name == ""){
                // The name is computed after clearing, so numbering sees only the kept bill.
                shopBills.last().name = getNextName()
            }
        }
    }

    fun getNextName() : String {
        var maxNum = 0
        val prefix = context.getString(R.string.prefix_next_customer) + " "
        // Find the highest number used after the prefix; non-matching names are skipped
        for (bill in shopBills) {
            try {
                // Only the characters past the prefix length are parsed and the start of the name
                // is not checked, e.g. with prefix "P ", names "P 2" and "P 5" give maxNum 5 and
                // the next name "P 6"; names that are null, too short or not numeric throw and are
                // skipped.
                val num = bill.name!!.substring(prefix.length).trim().toInt()
                if (num > maxNum)
                    maxNum = num
            } catch (e: Exception) {
            }
        }
        maxNum++
        return prefix + maxNum
    }

    fun canCheckOut() : Boolean {
        // The !! relies on the currentBill getter always returning a bill, which it does by
        // creating one when the list is empty.
        return currentBill!!.getItemCount() > 0
    }
}
