package com.dradalio.mojoposlite.ui.paymentconfig

import android.os.Bundle
import com.google.android.gms.vision.barcode.Barcode
import com.dradalio.mojoposlite.ProductBarcodeScanActivity
import com.dradalio.mojoposlite.statics.ArgumentExtra

/**
 * The product scan screen, titled by the caller's "activity_title" and taking QR codes only; the
 * scanned text comes back as extra "code".
 */
class GeneralQrCodeScanActivity : ProductBarcodeScanActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(ArgumentExtra.ACTIVITY_TITLE)
        barcodeTypeAllow = arrayListOf(Barcode.QR_CODE)
    }
}
