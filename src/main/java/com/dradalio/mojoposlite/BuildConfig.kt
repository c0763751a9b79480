package com.dradalio.mojoposlite

/**
 * Build facts the code reads; this build is the "thai19" flavor (the flavor AppSetting inlines).
 */
object BuildConfig {
    const val FLAVOR = "thai19"
}
