/*
 * Stores the list of open bills as one string in the app settings, with one "name|color" record
 * per bill joined by "||". It rebuilds bills from that string with fresh empty carts, so only name
 * and color survive the round trip.
 */
package com.dradalio.mojoposlite.components

import android.util.Log
import com.dradalio.mojoposlite.AppSetting

class QueueRecord(var appSetting: AppSetting) {

    val TAG = "QueueRecord"

    fun save(shopBills: ArrayList<ShopBill>) {
        val listOrderName = ArrayList<String>()
        for (shopBill in shopBills) {
//            [name]|[color]
            val record = String.format("%s|%d", shopBill.name, shopBill.color)
            listOrderName.add(record)
        }
        // For bills "A" with color 5 and "B" with color 7 this stores "A|5||B|7", which
        // getShopBills splits back into two records.
        appSetting.queueRecord = listOrderName.joinToString("||")
    }

    fun getShopBills(): ArrayList<ShopBill> {
        if (appSetting.queueRecord == "") return ArrayList()
        return appSetting.queueRecord.split("||").map {
            val recordShop = it.split("|")
            Log.d(TAG, recordShop.toString())
            ShopBill(recordShop[0], recordShop[1].toInt())
        }.toCollection(ArrayList())

    }
}
