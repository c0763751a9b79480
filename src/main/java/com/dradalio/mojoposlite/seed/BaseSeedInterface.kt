/*
 * Single entry point that each seeder implements to start its work.
 */
package com.dradalio.mojoposlite.seed

interface BaseSeedInterface {
    fun run()
}
