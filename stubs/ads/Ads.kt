// Stand-in for the ads SDK (com.google.android.gms.ads), which no registry serves: only the members
// the app calls. It shows no ads: a banner is a plain View, and every load reports loaded at once.
// It logs what it does under the tag "AdsStub".
package com.google.android.gms.ads

import android.content.Context
import android.util.Log
import android.view.View

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdClicked() {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(p0: AdError) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        @JvmField val LARGE_BANNER = AdSize()
    }
}

class AdView(context: Context) : View(context) {
    var adListener: AdListener? = null
    var adUnitId: String? = null

    /**
     * The size is ignored here, whereas the real AdView needs a size set before loadAd.
     */
    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {
        Log.i("AdsStub", "banner loaded")
        adListener?.onAdLoaded()
    }

    fun pause() = Log.i("AdsStub", "banner paused")

    fun resume() = Log.i("AdsStub", "banner resumed")

    fun destroy() = Log.i("AdsStub", "banner destroyed")
}

class RequestConfiguration private constructor() {
    class Builder {
        fun setTestDeviceIds(ids: List<String>) = this

        fun build() = RequestConfiguration()
    }
}

object MobileAds {
    /**
     * Does nothing here; the real call starts the SDK.
     */
    @JvmStatic fun initialize(context: Context) {}

    @JvmStatic fun setRequestConfiguration(configuration: RequestConfiguration) {}
}
