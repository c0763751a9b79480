/*
 * Integer request codes grouped in ranges: 901–902 for permission prompts, 201–206 for external
 * actions such as picking images or documents, and 10–26 for screens. Every value is distinct, so
 * one code names one request.
 */
package com.dradalio.mojoposlite.statics

object RequestCode {
    const val ASK_MULTIPLE_PERMISSIONS = 901
    const val ASK_PERMISSIONS = 902
    const val ACTION_GET_GALLERY_IMAGE = 201
    const val ACTION_GET_CAMERA_IMAGE = 202
    const val ACTION_CREATE_DOCUMENT = 203
    const val ACTION_GET_CONTENT = 205
    const val ACTION_VIEW_FB_GROUP = 206

    const val ACTIVITY_SETTING = 10
    const val ACTIVITY_CHECKOUT = 11
    const val ACTIVITY_PRODUCT = 12
    const val ACTIVITY_CATEGORY = 13
    const val ACTIVITY_CART = 14
    const val ACTIVITY_QUEUE = 15
    const val ACTIVITY_BILL_REPORT = 16
    const val ACTIVITY_BACKUP = 17
    const val ACTIVITY_CATEGORY_INPUT = 18
    const val ACTIVITY_PRODUCT_INPUT = 19
    const val ACTIVITY_SCAN_BARCODE = 20
    const val ACTIVITY_GENERAL_QR_CODE_SCAN = 21
    const val ACTIVITY_PRODUCT_BARCODE_SCAN = 22
    const val ACTIVITY_BILL_DETAIL_REPORT = 23
    const val ACTIVITY_QR_CODE_PAYMENT_CONFIG = 24
    const val ACTIVITY_DATA_MANAGE = 25

    /**
     * ACTIVITY_COIN continues the screen sequence after ACTIVITY_DATA_MANAGE at 25.
     */
    const val ACTIVITY_COIN = 26

}
