// A plain stand-in written for this project, not the Google Mobile Ads SDK: no ads are fetched or
// shown. It only lets the app's ad code run: a banner reports loaded after loadAd.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    /** Nothing to set up in this stand-in. */
    fun initialize(context: Context, appId: String) {}

    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    abstract fun onAdLoaded()
    abstract fun onAdFailedToLoad(errorCode: Int)
    abstract fun onAdOpened()
    abstract fun onAdClicked()
    abstract fun onAdLeftApplication()
    abstract fun onAdClosed()
}

/** An empty view in the banner's place. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    /** Shows no banner, so it takes no room. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(0, 0)

    /** Reports loaded from the UI thread, so a listener set right after loadAd hears it. */
    fun loadAd(request: AdRequest) {
        post { adListener?.onAdLoaded() }
    }

    /** A destroyed banner reports nothing more. */
    fun destroy() {
        adListener = null
    }
}
