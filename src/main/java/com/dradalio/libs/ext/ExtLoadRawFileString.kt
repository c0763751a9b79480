/*
 * Reads a raw resource into a String using the platform default charset, and returns null when
 * reading throws IOException.
 */
package com.dradalio.libs.ext

import android.content.Context

import java.io.IOException
import java.io.InputStream

fun Context.loadRawFileString(resource_id: Int): String? {
    try {
        val inp: InputStream = resources.openRawResource(resource_id)
        val b = ByteArray(inp.available())
        inp.read(b)
        inp.close()
        return String(b)
    } catch (e: IOException) {
        e.printStackTrace()
        return null
    }
}
