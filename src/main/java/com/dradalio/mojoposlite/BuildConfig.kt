package com.dradalio.mojoposlite

/**
 * Build facts the code reads; this build is the "thai19" flavor.
 */
object BuildConfig {
    const val FLAVOR = "thai19"
}
