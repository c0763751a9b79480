package com.dradalio.mojoposlite.utils

import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.dradalio.mojoposlite.AppSetting

class BannerAdsManager(var appSetting: AppSetting, var adView: AdView) {
    val TAG = "BannerAdsManager"
    private lateinit var adRequest: AdRequest.Builder
    /**
     * Loads and shows the banner only while appSetting allows it; otherwise GONE collapses the
     * view so it takes no layout space.
     */
    fun intiAds() {
        if (appSetting.shouldShowAdsBanner) {
            // adRequest is lateinit and set only here, so loadAds must never run before this line.
            adRequest = AdRequest.Builder()
            loadAds()
            showAds()
        } else {
            hideAds()
        }
    }

    private fun loadAds() {
        adView.visibility = View.VISIBLE
        adView.loadAd(adRequest.build())
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() { // Code to be executed when an ad finishes loading.
                Log.d(TAG, "onAdLoaded")
            }

            override fun onAdFailedToLoad(errorCode: Int) { // Code to be executed when an ad request fails.
                Log.d(TAG, "onAdFailedToLoad")
            }

            // Opening an ad destroys the banner and counts it through plusTimeAdsBanner(1), so the
            // banner stays hidden afterwards.
            override fun onAdOpened() {
                Log.d(TAG, "onAdOpened")
                removeAds()
            }

            override fun onAdClicked() { // Code to be executed when the user clicks on an ad.
                Log.d(TAG, "onAdClicked")
            }

            override fun onAdLeftApplication() { // Code to be executed when the user has left the app.
                Log.d(TAG, "onAdLeftApplication")
            }

            override fun onAdClosed() { // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Log.d(TAG, "onAdClosed")
            }
        }
    }

    fun showAds() {
        adView.visibility = View.VISIBLE
    }

    fun hideAds() {
        adView.visibility = View.GONE
    }

    /**
     * Destroys the view before hiding it. Nothing in this class loads it again after destroy().
     */
    fun removeAds() {
        adView.destroy()
        hideAds()
        appSetting.plusTimeAdsBanner(1)
    }

}
