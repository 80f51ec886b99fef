/*
 * Shows a non-cancelable alert dialog whose buttons report back through DialogCallback, and can
 * place one banner AdView inside the dialog's custom layout. The ad unit is chosen at
 * construction, and when showInline is set the banner is requested once there. Every showDialog
 * call resumes the same AdView and moves it into the newly inflated layout. Callers drive the
 * AdView lifecycle through pauseAd, resumeAd and destroyAd.
 */
package app.quavetro.ui

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class BannerAdDialog(private val callback: DialogCallback, private val context: Context, largeUnit: Boolean, private val showInline: Boolean) {
    /**
     * One AdView exists per instance and is reused by every dialog this object shows.
     */
    private val adView: AdView = AdView(context)
    /**
     * Set by applyLayout on the first successful load and never reset, so later load events leave
     * the layout params alone.
     */
    private var adLoaded = false

    /**
     * Always LARGE_BANNER, whichever ad unit was selected in init.
     */
    private val adSize: AdSize
        get() {
            return AdSize.LARGE_BANNER
        }

    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        adView.setAdSize(adSize)
        adView.loadAd(adRequest)
    }

    private fun applyLayout() {
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        adView.layoutParams = params
        adLoaded = true
    }

    private fun setupAdListener() {
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Only the first onAdLoaded applies layout params; any reload afterwards skips
                // this because adLoaded stays true.
                if (!isAdLoaded()) applyLayout()
            }

            override fun onAdOpened() {
            }

            override fun onAdClosed() {
            }

            override fun onAdClicked() {
            }
        }
    }

    fun destroyAd() {
        adView.destroy()
    }

    fun pauseAd() {
        adView.pause()
    }

    fun resumeAd() {
        adView.resume()
    }

    private fun isAdLoaded(): Boolean = adLoaded

    /**
     * A messageType of "EXIT" routes both buttons to the exit callbacks and shows the exit_message
     * resource instead of strMessage. Any other value uses the generic positive and negative
     * callbacks and shows strMessage. An empty title or message is left unset, and an empty
     * decline leaves out the negative button.
     */
    fun showDialog(title: String, message: String, accept: String?, decline: String, strMessage: String, messageType: String) {
        // The shared AdView is resumed on every show because the same view is reused across
        // dialogs.
        resumeAd()
        val dialogBuilder = AlertDialog.Builder(context)
        if (title.isNotEmpty()) dialogBuilder.setTitle(title)
        if (message.isNotEmpty()) dialogBuilder.setMessage(message)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(accept) { _, _ ->
            if (messageType == "EXIT") callback.onExitConfirmed() else callback.onPositiveButtonClicked()
        }
        if (decline.isNotEmpty()) {
            dialogBuilder.setNegativeButton(decline) { _, _ ->
                if (messageType == "EXIT") callback.onExitCancelled() else callback.onNegativeButtonClicked()
            }
        }
        val dialogView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.bannerads_exit_app, null)
        dialogBuilder.setView(dialogView)
        val messageTextView = dialogView.findViewById<TextView>(R.id.txt_message)
        if (messageType == "EXIT") messageTextView.text = context.resources.getString(R.string.exit_message) else messageTextView.text = strMessage
        TextViewCompat.setAutoSizeTextTypeWithDefaults(messageTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        if (showInline) {
            val linearLayoutAdExit = dialogView.findViewById<LinearLayout>(R.id.ll_ads)
            // the ad view can only be attached to one parent at a time
            if (adView.parent != null) {
                (adView.parent as ViewGroup).removeAllViews()
            }
            // Clears the freshly inflated container so the ad is its only child.
            linearLayoutAdExit.removeAllViews()
            linearLayoutAdExit.addView(adView)
        }
        dialogBuilder.create().show()
        // Runs after show(), so the dialog is already displayed when the callback fires.
        callback.onDialogShown()
    }

    init {
        // largeUnit only picks which ad unit string resource is used. Without showInline no ad is
        // requested here.
        adView.adUnitId = context.getString(if (largeUnit) R.string.banner_bottom_large else R.string.banner_bottom)
        setupAdListener()
        if (showInline) loadAd()
    }
}
