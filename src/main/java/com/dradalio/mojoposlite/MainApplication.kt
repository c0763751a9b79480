package com.dradalio.mojoposlite

import android.app.Application
import android.content.Context
import com.dradalio.mojoposlite.components.FrontShop

/**
 * Holds what the screens share for the life of the process: the one FrontShop (open bills and
 * their carts) and the category the product pad last showed.
 */
class MainApplication : Application() {
    private var frontShop: FrontShop? = null
    private var categoryPosition = 0

    val lastCategoryPosition: Int
        get() = categoryPosition

    fun getFrontShopVariable(context: Context): FrontShop =
        frontShop ?: FrontShop(context.applicationContext).also { frontShop = it }

    fun setLastCategoryPosition(position: Int) {
        categoryPosition = position
    }
}
