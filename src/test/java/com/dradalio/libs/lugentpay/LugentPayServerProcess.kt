package com.dradalio.libs.lugentpay

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Runs stubs/lugentpay-server as a subprocess on a free loopback port, with a self-signed key made
 * for this run, and points this JVM at it: LugentPayService reads "lugentpay.url", and OkHttp trusts
 * the key through the javax.net.ssl trust store properties (read when each client is built).
 */
class LugentPayServerProcess : Closeable {
    val url: String
    val log: MutableList<String> = CopyOnWriteArrayList()
    private val process: Process

    init {
        val bin = System.getProperty("java.home") + File.separator + "bin" + File.separator
        val keyStore = Files.createTempDirectory("lugentpay").resolve("lugentpay.p12").toString()
        val keytool = ProcessBuilder(bin + "keytool", "-genkeypair", "-alias", "lugentpay", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", PASSWORD).redirectErrorStream(true).start()
        check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
        process = ProcessBuilder(bin + "java", "stubs/lugentpay-server/LugentPayServer.java", "0", keyStore, PASSWORD)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader()
        val first = output.readLine() ?: error("the LugentPay stand-in did not start")
        url = first.substring(first.indexOf("https://"))
        thread(isDaemon = true) { output.forEachLine { log.add(it) } }
        System.setProperty("javax.net.ssl.trustStore", keyStore)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("lugentpay.url", url)
    }

    /** The payer's side: marks a transaction paid, as `curl -k -X POST <url>payer/pay?transactionId=...` does. */
    fun pay(transactionId: String): Int =
        OkHttpClient().newCall(Request.Builder().url(url + "payer/pay?transactionId=" + transactionId)
            .post(RequestBody.create(null, ByteArray(0))).build()).execute().use { it.code() }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        private const val PASSWORD = "lugentpay"

        /** How long a test waits for the server's answers to reach the app. */
        const val ANSWER_TIMEOUT_MILLIS = 120000L
    }
}
