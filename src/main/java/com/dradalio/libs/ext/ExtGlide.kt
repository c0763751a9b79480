/*
 * Adds a centerCrop step to a Glide request by applying the shared center-crop options.
 */
package com.dradalio.libs.ext

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions

fun <TranscodeType> RequestBuilder<TranscodeType>.centerCrop(): RequestBuilder<TranscodeType> =
    this.apply(RequestOptions.centerCropTransform())
