/*
 * Writes a debug message through Android's Log; if that call throws, it prints tag and message to
 * standard output instead.
 */
package com.dradalio.libs

import android.util.Log

class MojoLog {
    companion object {

        fun d(tag: String, message: String) {
            try {
                Log.d(tag, message)
            } catch (ex: java.lang.Exception) {
                println("$tag $message")
            }
        }

    }
}
