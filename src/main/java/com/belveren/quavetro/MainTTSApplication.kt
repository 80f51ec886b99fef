/*
 * Application class holding state that the activities share: the default shared preferences with
 * one long-lived editor, the ads-enabled flag, and the full-screen ad manager. onCreate sets up
 * preferences first and then initialises Mobile Ads, so these fields exist before any activity
 * reads them. isOnline checks the active network on every read. showInterstitial loads an ad only
 * while ads are enabled and the manager exists.
 */
package com.belveren.quavetro

import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

import app.quavetro.ui.FullScreenAdManager

class MainTTSApplication : MultiDexApplication() {
    lateinit var sharedPreferences: SharedPreferences
    /**
     * One editor shared app-wide; callers put values into it and then apply or commit through it.
     */
    lateinit var sharedPreferencesEditor: SharedPreferences.Editor

    var counter: Int = 0

    var isAdsEnabled = true
    /**
     * Set only by initMobileAds; null until onCreate has run.
     */
    var adManager: FullScreenAdManager? = null
        private set

    private fun initMobileAds() {
        MobileAds.initialize(this)
        // Ad requests from these device IDs are treated as test requests.
        val testDevices =
            listOf("529447CBFC56449ABD3485687A14C6B6",
                "3393448A7B07F89228694BFD2C0BEE12",
                "62C9D87BE6B992B329A968D1196CF462")
        val requestConfiguration =
            RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices)
                .build()
        MobileAds.setRequestConfiguration(requestConfiguration)
        adManager = FullScreenAdManager(this)
    }

    /**
     * Computed on each read, not cached. Wi-Fi, cellular or Ethernet counts as online; any other
     * transport gives false. Only the transport type is checked.
     */
    val isOnline: Boolean
        get() {
            val connectivityManager = baseContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            var result = false

            // API 23 and later use NetworkCapabilities; earlier versions use the deprecated
            // NetworkInfo type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With no active network or no capabilities, the device is reported offline.
                val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
                result = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            } else {
                val activeNetwork = connectivityManager.activeNetworkInfo ?: return false

                result = when (activeNetwork.type) {
                    ConnectivityManager.TYPE_WIFI -> true
                    ConnectivityManager.TYPE_MOBILE -> true
                    else -> false
                }
            }

            return result
        }

    val keyPart1 = "a"
    val keyPart2 = "B"
    val keyPart3 = "N"
    val keyPart4 = "r"
    val keyPart5 = "K"
    val keyPart6 = "E"
    val keyPart7 = "s"
    val keyPart8 = "a"
    val keyPart9 = "E"
    val keyPart10 = "g"
    val keyPart11 = "t"
    val keyPart12 = "i"
    val keyPart13 = "L"
    val keyPart14 = "E"
    val keyPart15 = "L"
    val keyPart16 = "A"

    /**
     * Does nothing when ads are disabled or before initMobileAds has created the manager.
     */
    fun showInterstitial() {
        if (isAdsEnabled) {
            if (adManager != null)
                adManager!!.loadInterstitialAd()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The preferences and editor must exist before initMobileAds runs and before any activity
        // reads them.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        sharedPreferencesEditor = sharedPreferences.edit()
        initMobileAds()

    }


}
