/*
 * Main menu screen that routes five image buttons through one click handler to start the play
 * screen, open store pages, share the app or start a purchase. On create it reads the stored ads
 * flag from the application's shared preferences. When ads are on, it loads an interstitial and
 * connects a BillingManager, whose grant and revoke callbacks flip the flag, save it, and show or
 * hide the remove-ads button. It also counts launches to decide when to offer a rating dialog.
 * Back presses open MoreApplicationsDialogue through a result launcher that onCreate registers.
 */
package com.belveren.quavetro

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import app.quavetro.ui.BillingListener
import app.quavetro.ui.BillingManager
import app.quavetro.ui.RatingDialogHelper

class MainMenu : AppCompatActivity(), OnClickListener, BillingListener {
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Preference key for the ads-enabled flag; true means ads are shown and no purchase is
     * recorded.
     */
    private var premiumKey = "PremiumKey"
    private lateinit var ivPlay: ImageView
    private lateinit var ivMoreApps: ImageView
    private lateinit var ivShareMe: ImageView
    private lateinit var ivRate: ImageView
    private lateinit var ivRemoveAds: ImageView
    private lateinit var appObject: MainTTSApplication
    /**
     * Stays null when ads are already off or when construction throws, so each use checks for null
     * first.
     */
    private var billingHelper: BillingManager? = null

    /**
     * Reads the stored launch count and, while online, shows the rating dialog once that count
     * exceeds 2, then saves the count plus one. Example: stored 2 gives no dialog and saves 3;
     * stored 3 shows the dialog and saves 4.
     */
    private fun countAppOpen() {
        val count = appObject.sharedPreferences.getInt("OPENCOUNT", 0)

        if (appObject.isOnline) {
            if (count != 99999 && count > 2) {
                RatingDialogHelper().show(this)
            }
        }
        // 99999 freezes the counter
        var newCount = count
        if (newCount != 99999) {
            newCount++
        }
        // apply() writes in the background; any exception from this method is caught and printed
        // by onCreate.
        appObject.sharedPreferencesEditor.putInt("OPENCOUNT", newCount).apply()
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        // Android 11 and later use WindowInsetsController; older versions fall back to the
        // deprecated systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            // Without an insets controller nothing is hidden.
            val controller = window.insetsController ?: return
            controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            // Hidden bars come back briefly on an edge swipe and then hide again.
            controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        }
    }

    private fun handleBackPressImpl() {
        val intent = Intent(this@MainMenu, MoreApplicationsDialogue::class.java)
        // Tells the dialogue whether the device is offline; its result reaches the launcher
        // registered in onCreate.
        intent.putExtra("OFFLINE", !appObject.isOnline)
        activityResultLauncher.launch(intent)
    }

    private fun shareApp() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val shareText = (resources.getString(R.string.tts_app_name) + " -> https://play.google.com/store/apps/details?id=com.example.quavetro")

        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.tts_app_name))
        intent.putExtra(Intent.EXTRA_TEXT, shareText)

        // The chooser makes the system show the app picker each time instead of a remembered
        // default.
        startActivity(Intent.createChooser(intent, ""))
    }

    /**
     * Stores the current ads flag under premiumKey. The local editor and appObject's editor are
     * the same object, so the put is included in the commit. commit() writes synchronously before
     * the button visibility changes.
     */
    private fun saveRemoveAdsState() {
        val sharedPreferencesEditor = appObject.sharedPreferencesEditor
        sharedPreferencesEditor.putBoolean(premiumKey, appObject.isAdsEnabled)
        appObject.sharedPreferencesEditor.commit()
    }

    /**
     * Billing callback: ads come back on, the flag is saved, and the remove-ads button is shown
     * again.
     */
    override fun onPremiumRevoked() {
        appObject.isAdsEnabled = true
        saveRemoveAdsState()
        ivRemoveAds.visibility =
           View.VISIBLE
    }

    /**
     * Billing callback: ads go off, the flag is saved, and the remove-ads button is hidden.
     */
    override fun onPremiumGranted() {
        appObject.isAdsEnabled = false
        saveRemoveAdsState()
        ivRemoveAds.visibility =
            View.GONE
    }

    override fun onClick(v: View) {
        // intent is left null only on branches that return, so startActivity always gets an intent.
        var intent: Intent? = null
        if (v.id == R.id.iv_play) {
            intent = Intent(this, MainActivity::class.java)
        } else if (v.id == R.id.ivRate) {
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.quavetro")

        } else if (v.id == R.id.ivMoreApps) {
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")
        } else if (v.id == R.id.ivShareMe) {
            shareApp()
            return
        } else if (v.id == R.id.ivRemoveAds) {
            // A failed purchase start is only printed; the screen changes only when a billing
            // callback arrives.
            try {
                if (billingHelper != null)
                    billingHelper!!.launchPurchaseFlow()
            }
            catch (e: Exception) {
                println("Billing Library Purchase:" + e.message)
            }
            return
        } else {
            return
        }

        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_menu)

        // The cast throws ClassCastException unless the manifest's application class is
        // MainTTSApplication.
        appObject = applicationContext as MainTTSApplication

        ivPlay = findViewById(R.id.iv_play)
        ivMoreApps = findViewById(R.id.ivMoreApps)
        ivShareMe = findViewById(R.id.ivShareMe)
        ivRate = findViewById(R.id.ivRate)
        ivRemoveAds = findViewById(R.id.ivRemoveAds)

        ivPlay.setOnClickListener(this)
        ivMoreApps.setOnClickListener(this)
        ivShareMe.setOnClickListener(this)
        ivRate.setOnClickListener(this)
        ivRemoveAds.setOnClickListener(this)

        // Defaults to true, so a fresh install shows ads until a purchase is granted.
        appObject.isAdsEnabled = appObject.sharedPreferences.getBoolean(premiumKey, true)
        // Billing is connected only while ads are on; otherwise the button is hidden and
        // billingHelper stays null.
        if (appObject.isAdsEnabled) {
            appObject.showInterstitial()
            try {
                billingHelper = BillingManager(this, this, "com.example.quavetro.removeads")
                billingHelper!!.connect()
            }
            catch (e: Exception) {
                println("Billing Library Init:" + e.message)
            }
        } else
            ivRemoveAds.visibility = View.GONE

        try {
            // Errors from the launch counter or rating dialog are printed and do not stop the
            // screen from starting.
            countAppOpen()
        }
        catch (e: Exception) {
            println("Rate Library:" + e.message)
        }

        // Result code 555 from the dialogue closes the menu
        activityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if(result.resultCode == 555) {
                    finish()
                }
            }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Replaces the default back action, so back never closes the menu directly; only
                // the dialogue's result can finish it.
                override fun handleOnBackPressed() {
                    handleBackPressImpl()
                }
            })

    }


    override fun onDestroy() {
        super.onDestroy()
        try {
            // Disconnects only when billing was created; failures are just printed.
            if (billingHelper != null)
                billingHelper!!.disconnect()
        }
        catch (e: Exception) {
            println("Billing Library Destroy:" + e.message)
        }
    }

    public override fun onResume() {
        super.onResume()
        // Runs on every resume, so the bars are hidden again each time the screen returns.
        hideSystemBars()
    }
}
