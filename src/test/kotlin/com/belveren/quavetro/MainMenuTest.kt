/*
 * Covers the main menu's buttons, the remove-ads purchase through the billing stub, the rating
 * dialog on the fourth online start, and the back path through MoreApplicationsDialogue. Within
 * one test the application and its preferences carry over between startLauncher calls, so open
 * counts build up. BillingClient.purchasedProductId is static state in the stub, which is why the
 * @After method clears it.
 */
package com.belveren.quavetro

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainTTSApplication
    private val storeLink = "https://play.google.com/store/apps/details?id=com.example.quavetro"
    /**
     * The product the app sells; making the stub own it turns a purchase flow from cancelled into
     * bought.
     */
    private val removeAdsProduct = "com.example.quavetro.removeads"

    @After
    fun nothingBought() {
        // The stub keeps this in its companion object across tests, so it must be cleared after
        // each.
        BillingClient.purchasedProductId = null
    }

    /**
     * True if any message under the tag matches exactly.
     */
    private fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg == message }

    private fun ratingDialogOnStart(): Pair<MainMenu, Dialog> {
        // OPENCOUNT 3 before launch makes this start the fourth, which asks for a rating when
        // online.
        app.sharedPreferencesEditor.putInt("OPENCOUNT", 3).commit()
        val menu = startLauncher()
        // If the start showed no dialog, this returns the last dialog shown earlier, which the
        // offline check relies on.
        return menu to ShadowDialog.getLatestDialog()
    }

    @Test
    fun playOpensTheInstrument() {
        val menu = startLauncher()
        menu.findViewById<View>(R.id.iv_play).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
    }

    @Test
    fun rateAndMoreAppsOpenStorePagesAndShareOpensAChooser() {
        val menu = startLauncher()
        menu.findViewById<View>(R.id.ivRate).performClick()
        val rate = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(storeLink, rate.dataString)

        menu.findViewById<View>(R.id.ivMoreApps).performClick()
        val moreApps = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, moreApps.action)
        // More apps opens a developer page; only its prefix is checked.
        assertTrue(moreApps.dataString!!.startsWith("https://play.google.com/store/apps/dev?id="))

        menu.findViewById<View>(R.id.ivShareMe).performClick()
        val chooser = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share wraps an ACTION_SEND in a chooser, whose text starts with the app name and ends
        // with the store link.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(menu.getString(R.string.tts_app_name)) && text.endsWith(storeLink))
    }

    @Test
    fun removeAdsUnpaidKeepsAdsAndAPurchaseGrantsPremiumForGood() {
        val menu = startLauncher()
        assertTrue(logged("BillingStub", "connected"))
        val removeAds = menu.findViewById<View>(R.id.ivRemoveAds)
        // Nothing is owned, so the stub ends the flow as cancelled: ads stay on and the button
        // stays visible.
        removeAds.performClick()
        assertTrue(app.isAdsEnabled)
        assertEquals(View.VISIBLE, removeAds.visibility)

        // Now the product is owned: the flow reports it, the app acknowledges it, thanks the user,
        // stores PremiumKey false and hides the button.
        BillingClient.purchasedProductId = removeAdsProduct
        removeAds.performClick()
        assertTrue(logged("BillingStub", "acknowledged"))
        assertEquals("Thank you for upgrading to Premium Version!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(app.isAdsEnabled)
        assertFalse(app.sharedPreferences.getBoolean("PremiumKey", true))
        assertEquals(View.GONE, removeAds.visibility)

        // Clearing the log lets the next launch prove that a premium start neither connects
        // billing nor loads an interstitial.
        ShadowLog.clear()
        val next = startLauncher()
        assertEquals(View.GONE, next.findViewById<View>(R.id.ivRemoveAds).visibility)
        assertTrue(ShadowLog.getLogsForTag("BillingStub").isEmpty())
        assertFalse(logged("AdsStub", "interstitial loaded"))
    }

    @Test
    fun purchaseOwnedAtStartIsFoundAndGrantsPremium() {
        // Owned before launch: the purchase query at start grants premium without any click.
        BillingClient.purchasedProductId = removeAdsProduct
        val menu = startLauncher()
        assertFalse(app.isAdsEnabled)
        assertFalse(app.sharedPreferences.getBoolean("PremiumKey", true))
        assertEquals(View.GONE, menu.findViewById<View>(R.id.ivRemoveAds).visibility)
    }

    @Test
    fun fourthOnlineStartAsksForARatingAndAHighOneOpensTheStore() {
        repeat(3) { startLauncher() }
        // Starts one to three ask nothing.
        assertNull(ShadowDialog.getLatestDialog())
        val menu = startLauncher()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(4, app.sharedPreferences.getInt("OPENCOUNT", 0))
        // The width is (widthPixels * 0.9).toInt(), so on a 320-pixel-wide screen the dialog is
        // 288 pixels wide.
        assertEquals((menu.resources.displayMetrics.widthPixels * 0.9).toInt(), dialog.window!!.attributes.width)

        // Submitting with no star chosen shows a toast and keeps the dialog open.
        dialog.findViewById<View>(R.id.btnExit).performClick()
        assertEquals("Please select stars to rate!", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // Tapping star 3 fills stars 1 to 3 and empties stars 4 and 5.
        dialog.findViewById<View>(R.id.ivStar3).performClick()
        val stars = listOf(R.id.ivStar1, R.id.ivStar2, R.id.ivStar3, R.id.ivStar4, R.id.ivStar5)
            .map { shadowOf(dialog.findViewById<ImageView>(it).drawable).createdFromResId }
        assertEquals(List(3) { R.drawable.star_full } + List(2) { R.drawable.star_empty }, stars)
        dialog.findViewById<View>(R.id.btnExit).performClick()
        // Three stars counts as high: the store page opens and OPENCOUNT is set to 99999, which
        // ends the prompts.
        assertFalse(dialog.isShowing)
        val store = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=" + menu.packageName, store.dataString)
        assertEquals(99999, app.sharedPreferences.getInt("OPENCOUNT", 0))

        // Later starts leave OPENCOUNT at 99999 and show no new dialog.
        startLauncher()
        assertEquals(99999, app.sharedPreferences.getInt("OPENCOUNT", 0))
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun lowRatingAndCancelOpenNothingAndOfflineAsksNothing() {
        val (menu, low) = ratingDialogOnStart()
        // Two stars closes the dialog without opening the store but still sets 99999, so a low
        // rating also ends the prompts.
        low.findViewById<View>(R.id.ivStar2).performClick()
        low.findViewById<View>(R.id.btnExit).performClick()
        assertFalse(low.isShowing)
        assertNull(shadowOf(menu).nextStartedActivity)
        assertEquals(99999, app.sharedPreferences.getInt("OPENCOUNT", 0))

        val (_, cancelled) = ratingDialogOnStart()
        // Cancel sets OPENCOUNT to 0 rather than 99999, so the prompts are not turned off.
        cancelled.findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(cancelled.isShowing)
        assertEquals(0, app.sharedPreferences.getInt("OPENCOUNT", 0))

        // Offline the count still rises to 4, but no dialog appears and the latest is still the
        // cancelled one.
        goOffline()
        ratingDialogOnStart()
        assertEquals(cancelled, ShadowDialog.getLatestDialog())
        assertEquals(4, app.sharedPreferences.getInt("OPENCOUNT", 0))
    }

    @Test
    fun backOpensMoreAppsDialogueAndOnlyExitFinishesTheMenu() {
        val menu = startLauncher()
        menu.onBackPressedDispatcher.onBackPressed()
        // Back starts MoreApplicationsDialogue for a result, passing the connectivity state as
        // OFFLINE.
        val cancelled = shadowOf(menu).nextStartedActivityForResult.intent
        assertEquals(MoreApplicationsDialogue::class.java.name, cancelled.component!!.className)
        assertFalse(cancelled.getBooleanExtra("OFFLINE", true))
        // Result code 556 is cancel, so the menu stays open.
        shadowOf(menu).receiveResult(cancelled, 556, Intent())
        assertFalse(menu.isFinishing)

        goOffline()
        menu.onBackPressedDispatcher.onBackPressed()
        val exited = shadowOf(menu).nextStartedActivityForResult.intent
        assertTrue(exited.getBooleanExtra("OFFLINE", false))
        // Result code 555 is exit, so the menu finishes.
        shadowOf(menu).receiveResult(exited, 555, Intent())
        assertTrue(menu.isFinishing)
    }
}
