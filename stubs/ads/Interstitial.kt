// Stand-in for the ads SDK's interstitials (com.google.android.gms.ads.interstitial), which no
// registry serves: a load reports loaded, a show reports shown and then dismissed. It logs under
// the tag "AdsStub".
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class InterstitialAd private constructor() {
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    /**
     * A real interstitial can be shown only once; this stub shows again on every call.
     */
    fun show(activity: Activity) {
        Log.i("AdsStub", "interstitial shown")
        callback?.onAdShowedFullScreenContent()
        callback?.onAdDismissedFullScreenContent()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            Log.i("AdsStub", "interstitial loaded")
            loadCallback.onAdLoaded(InterstitialAd())
        }
    }
}
