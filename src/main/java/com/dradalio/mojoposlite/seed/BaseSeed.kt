/*
 * Base for seeders, holding a Context and a callback for when seeding finishes.
 */
package com.dradalio.mojoposlite.seed

import android.content.Context

open class BaseSeed(open var context: Context, open var onSeedDone: OnSeedDone) {
    interface OnSeedDone {
        fun doWhenDone()
    }
}
