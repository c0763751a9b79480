/*
 * Wraps one AdMob rewarded video instance. Building the object starts loading an ad and attaches a
 * listener, and callers register reward, close and load callbacks that the listener forwards to.
 * show() plays the ad when one is loaded and otherwise runs the reward callback at once, so the
 * caller's reward path runs either way. Closing an ad starts loading the next one, a granted
 * reward destroys the instance, and closeAndInt destroys it and reloads after one second.
 */
package com.dradalio.mojoposlite.admanager

import android.content.Context
import android.os.Handler
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.dradalio.mojoposlite.R

class RewardVideoAds(var context: Context) {
    /**
     * Obtained once per object; every load, show and destroy below goes through this same
     * instance.
     */
    var mRewardedVideoAd: RewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context)
    var rewardedAction: (() -> Unit)? = null
    var closedAction: (() -> Unit)? = null
    var videoLoadedAction: (() -> Unit)? = null


    /**
     * Loading starts as soon as the object is built, so a load callback registered after the ad
     * has already loaded is not invoked for that load.
     */
    init {
        initAds()
    }

    fun onRewardedAction(function : () -> Unit) {
        this.rewardedAction = function
    }

    fun onClosedAction(function : () -> Unit) {
        this.closedAction = function
    }

    fun onVideoLoadedAction(function : () -> Unit) {
        this.videoLoadedAction = function
    }

    fun initAds() {
        mRewardedVideoAd.loadAd(context.getString(R.string.admob_unit_id_rewarded_video), AdRequest.Builder().build())
        assignListener()
    }

    fun assignListener() {
        mRewardedVideoAd.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdClosed() {
                // The close callback runs before the next load request is made, so it sees the
                // instance before reloading.
                closedAction?.invoke()
                // Preload the next video once the current one is closed
                mRewardedVideoAd.loadAd(context.getString(R.string.admob_unit_id_rewarded_video), AdRequest.Builder().build())
                Log.d("mojodebug","onRewardedVideoAdClosed")
            }

            override fun onRewardedVideoAdLeftApplication() {
                Log.d("mojodebug","onRewardedVideoAdLeftApplication")
            }

            override fun onRewardedVideoAdLoaded() {
                videoLoadedAction?.invoke()
                Log.d("mojodebug","onRewardedVideoAdLoaded")
            }

            override fun onRewardedVideoAdOpened() {
                Log.d("mojodebug","onRewardedVideoAdOpened")
            }

            override fun onRewardedVideoCompleted() {
                Log.d("mojodebug","onRewardedVideoCompleted")
            }

            override fun onRewarded(reward: RewardItem?) {
                Log.d("mojodebug","onRewarded")
                if(reward != null) {
                    // Only a non-null reward runs the callback, and the ad instance is then
                    // destroyed.
                    rewardedAction?.invoke()
                    mRewardedVideoAd.destroy(context)
                }
            }

            override fun onRewardedVideoStarted() {
                Log.d("mojodebug","onRewardedVideoStarted")
            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                Log.d("mojodebug","onRewardedVideoAdFailedToLoad")
            }

        }
    }

    fun show() {
        if(mRewardedVideoAd.isLoaded) {
            mRewardedVideoAd.show()
        }else {
            // No video available: grant the reward directly
            rewardedAction?.invoke()
        }

    }

    fun canShowAds(): Boolean {
        // Reports only whether an ad is loaded right now; show() still grants the reward when this
        // is false.
        return mRewardedVideoAd.isLoaded
    }

    fun close() {
        mRewardedVideoAd.destroy(context)
    }

    fun closeAndInt() {
        close()
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one; the reload runs 1000 ms after the destroy.
        Handler().postDelayed({
            initAds()
        }, 1000)
    }

}
