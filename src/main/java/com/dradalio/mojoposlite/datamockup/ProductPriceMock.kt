/*
 * Starts a MockWebServer on a background thread as soon as the object is built, and stopServer
 * shuts it down; mockServer stays null until that background start has run.
 */
package com.dradalio.mojoposlite.datamockup

import android.content.Context
import okhttp3.mockwebserver.MockWebServer
import org.jetbrains.anko.doAsync
import org.junit.After

class ProductPriceMock (val context: Context) {
    var mockServer: MockWebServer? = null

    init {
        initMockServer()
    }

    fun initMockServer() {
        doAsync {
            mockServer = MockWebServer()
            mockServer!!.start()
        }
    }

    @After
    @Throws(Exception::class)
    fun stopServer() {
        mockServer!!.shutdown()
    }


}
