/*
 * Keeps at most one interstitial ad from the Google Mobile Ads SDK and shows it only while the
 * application's isAdsEnabled flag is on. showAd shows the held ad at once. countAndShowAd shows it
 * only on every sixth call, counting in a counter kept on the application object. Both request a
 * load instead when no ad is held, so the ad appears on a later call once that load finishes. A
 * shown ad clears the reference, and dismissing it starts the next load.
 */
package app.quavetro.ui

import android.app.Activity
import android.content.Context
import android.util.Log
import com.belveren.quavetro.MainTTSApplication
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class FullScreenAdManager(context: Context) {

    private var interstitialAd: InterstitialAd? = null
    private val appContext = context
    /**
     * The cast throws unless the application class is MainTTSApplication; its isAdsEnabled flag
     * gates all three public methods.
     */
    private var app =  context.applicationContext as MainTTSApplication

    fun showAd(activity: Context)
    {
        if (app.isAdsEnabled)
        {
            if (interstitialAd != null) {
                // activity must be an Activity, or the cast throws.
                interstitialAd!!.show(activity as Activity)
            } else {
                loadInterstitialAd()
            }
        }
    }

    fun countAndShowAd(activity: Context)
    {
        if (app.isAdsEnabled)
        {
            // The counter lives on the application, so every manager instance and screen shares
            // it. Starting from 0, the sixth call reaches 6, shows or loads, and resets the
            // counter to 0 either way.
            app.counter++
            if (app.counter >= 6) {
                if (interstitialAd != null) {
                    interstitialAd!!.show(activity as Activity)
                } else {
                    loadInterstitialAd()
                }
                app.counter = 0
            }
        }
    }

    fun loadInterstitialAd() {
        if (app.isAdsEnabled)
        {
            val adRequest: AdRequest =
                AdRequest.Builder().build()
            InterstitialAd.load(
                appContext, appContext.resources
                .getString(R.string.interstitial_ad_unit_id), adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d("FullScreenAdsTAG", adError.message)
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        // The callback is attached on load, so each new ad gets its own show and
                        // dismiss handling.
                        interstitialAd = ad
                        interstitialAd!!.setFullScreenContentCallback(object :
                            FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                loadInterstitialAd()
                            }

                            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Clearing the reference on show means the same ad is never shown
                                // twice; the next ad comes from the reload after dismissal.
                                interstitialAd = null
                            }
                        })
                    }
                })
        }
    }
}
