// A plain stand-in written for this project, not the Google Mobile Ads SDK: no video is fetched or
// played. A rewarded ad reports loaded after loadAd, and show() reports what a fully watched test
// ad would: opened, started, rewarded, completed, closed.
package com.google.android.gms.ads.reward

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

class RewardItem

interface RewardedVideoAdListener {
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoCompleted()
    fun onRewarded(reward: RewardItem?)
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
}

/** Events are posted to the main thread, so a listener set right after loadAd hears them. */
class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set

    fun loadAd(adUnitId: String, request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            isLoaded = true
            rewardedVideoAdListener?.onRewardedVideoAdLoaded()
        }
    }

    /** Each event goes to the listener set at that moment, so after destroy() the rest are not reported. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        Handler(Looper.getMainLooper()).post {
            rewardedVideoAdListener?.onRewardedVideoAdOpened()
            rewardedVideoAdListener?.onRewardedVideoStarted()
            rewardedVideoAdListener?.onRewarded(RewardItem())
            rewardedVideoAdListener?.onRewardedVideoCompleted()
            rewardedVideoAdListener?.onRewardedVideoAdClosed()
        }
    }

    /** Drops the loaded ad and the listener. */
    fun destroy(context: Context) {
        isLoaded = false
        rewardedVideoAdListener = null
    }
}
