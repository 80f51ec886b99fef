/*
 * Drives MainActivity, the instrument screen opened by the main menu's Play button, and checks its
 * pads, sound groups, sound buttons, keys, ad counter and exit dialog. Each test reads the private
 * soundPool by reflection to reach Robolectric's ShadowSoundPool and calls notifyResourceLoaded by
 * hand, which fires the pool's load listener, because the app plays a sound only after its load
 * completes. Ad behaviour is checked by counting the messages the ads stub logs under AdsStub.
 */
package com.belveren.quavetro

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.SoundPool
import android.os.Looper
import android.view.View
import android.view.WindowInsets.Type.navigationBars
import android.view.WindowInsets.Type.statusBars
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSoundPool

@RunWith(RobolectricTestRunner::class)
class InstrumentTest {
    /**
     * A getter rather than a stored value, so it always reads the application Robolectric made for
     * the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainTTSApplication
    /**
     * Ordered btn1 to btn8, the order in which the key test expects playback rates to rise.
     */
    private val keys = listOf(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8)

    /** The main menu's Play, as a user opens the instrument. */
    private fun openInstrument(): ActivityController<MainActivity> {
        val menu = startLauncher()
        menu.findViewById<View>(R.id.iv_play).performClick()
        // Builds the activity from the intent the Play click started; setup runs create, start,
        // post-create, resume and visible, so the screen is fully up.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(menu).nextStartedActivity).setup()
    }

    private fun MainActivity.soundPool(): ShadowSoundPool {
        // soundPool is private in MainActivity, so reflection reads it; renaming that field breaks
        // every test here.
        val field = MainActivity::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
        return shadowOf(field.get(this) as SoundPool)
    }

    /**
     * Looks resource names up at run time so ids such as btn_sound_3 or sound_22 can be built from
     * numbers; an unknown name gives 0.
     */
    private fun res(name: String, type: String) = app.resources.getIdentifier(name, type, app.packageName)

    /**
     * Pads use sound_0 to sound_7 by their index, and sound n of group g is sound_(n + g*7), so
     * group 3's second sound is sound_23 and the default, group 1's first, is sound_8.
     */
    private fun sound(index: Int) = res("sound_$index", "raw")

    /**
     * The drawable resource the view's image was created from, which tells which icon is on
     * screen.
     */
    private fun ImageView.resource() = shadowOf(drawable).createdFromResId

    /**
     * Counts exact matches, so a test can tell how many times a banner or interstitial acted.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("AdsStub").count { it.msg == message }

    @Test
    fun padsLoadTheirSoundAndMoveTheHighlight() {
        val instrument = openInstrument().get()
        val pool = instrument.soundPool()
        val pads = listOf(R.id.btn_drum, R.id.btn_cymbal, R.id.btn_trumpet, R.id.btn_piano,
            R.id.btn_violin, R.id.btn_xylophone, R.id.btn_handbell, R.id.btn_manjira)
        var last = instrument.findViewById<ImageView>(R.id.btn_sound_1)
        // tag is the pad's position in the list, which is also the number of the sound it loads.
        pads.forEachIndexed { tag, id ->
            val pad = instrument.findViewById<ImageView>(id)
            pad.performClick()
            pool.notifyResourceLoaded(sound(tag), true)
            // btn4 is just some key; the assertion only needs the pad's sound to have played.
            instrument.findViewById<View>(R.id.btn4).performClick()
            assertTrue(pool.wasResourcePlayed(sound(tag)))
            assertEquals(R.drawable.bg_selected, shadowOf(pad.background).createdFromResId)
            // The previous selection goes back to a transparent background; on the first pass that
            // is sound button 1, which starts selected.
            assertEquals(Color.TRANSPARENT, (last.background as ColorDrawable).color)
            last = pad
        }
    }

    @Test
    fun groupsSwitchIconsReselectSoundOneAndTickTheAdCounter() {
        val instrument = openInstrument().get()
        val pool = instrument.soundPool()
        val sounds = (1..7).map { instrument.findViewById<ImageView>(res("btn_sound_$it", "id")) }
        // Selecting sound 4 first shows that a group switch moves the selection back to sound 1.
        sounds[3].performClick()
        for (group in 1..7) {
            instrument.findViewById<View>(res("btn_$group", "id")).performClick()
            // Switching to group g replaces all seven icons with ic_group{g}_sound1 to
            // ic_group{g}_sound7.
            assertEquals((1..7).map { res("ic_group${group}_sound$it", "drawable") }, sounds.map { it.resource() })
            assertEquals(R.drawable.bg_selected, shadowOf(sounds[0].background).createdFromResId)
            pool.notifyResourceLoaded(sound(1 + group * 7), true)
            instrument.findViewById<View>(R.id.btn1).performClick()
            assertTrue(pool.wasResourcePlayed(sound(1 + group * 7)))
            // Each group switch ticks app.counter; the sixth brings it to 6, which resets it to 0
            // and shows one interstitial, so group 7 leaves it at 1.
            assertEquals(if (group < 6) group else group - 6, app.counter)
            assertEquals(if (group < 6) 0 else 1, logged("interstitial shown"))
        }
    }

    @Test
    fun soundButtonsLoadTheirSoundInTheGroupAndHighlight() {
        val instrument = openInstrument().get()
        val pool = instrument.soundPool()
        // Group 3 maps sound buttons 1 to 7 onto sound_22 to sound_28.
        instrument.findViewById<View>(R.id.btn_3).performClick()
        for (tag in 1..7) {
            val button = instrument.findViewById<ImageView>(res("btn_sound_$tag", "id"))
            button.performClick()
            pool.notifyResourceLoaded(sound(tag + 3 * 7), true)
            instrument.findViewById<View>(R.id.btn8).performClick()
            assertTrue(pool.wasResourcePlayed(sound(tag + 3 * 7)))
            assertEquals(R.drawable.bg_selected, shadowOf(button.background).createdFromResId)
        }
    }

    @Test
    fun keysPlayTheLoadedSoundAtTheirRatesOnlyOnceLoadedAndDropTheIcon() {
        val instrument = openInstrument().get()
        val pool = instrument.soundPool()
        val llKeys = instrument.findViewById<FrameLayout>(R.id.ll_keys)
        val children = llKeys.childCount
        instrument.findViewById<View>(R.id.btn1).performClick()
        // Nothing has been marked loaded yet, so this press of btn1 plays nothing.
        assertTrue(pool.getResourcePlaybacks(sound(8)).isEmpty())

        pool.notifyResourceLoaded(sound(8), true)
        keys.forEach { instrument.findViewById<View>(it).performClick() }
        // Every key plays the same loaded sound, each at its own rate, from 0.5 for btn1 up to 1.8
        // for btn8.
        assertEquals(listOf(0.5f, 0.7f, 0.9f, 1.1f, 1.3f, 1.5f, 1.6f, 1.8f), pool.getResourcePlaybacks(sound(8)).map { it.rate })
        // Every press adds one image to ll_keys, loaded or not: eight from the loop plus the one
        // from the early press gives 9.
        assertEquals(children + 9, llKeys.childCount)
        val drop = llKeys.getChildAt(llKeys.childCount - 1) as ImageView
        // The added image shares the drawable of the selected sound button.
        assertSame(instrument.findViewById<ImageView>(R.id.btn_sound_1).drawable, drop.drawable)
        // After 1.1 s of main-looper time every added image has been removed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(children, llKeys.childCount)
    }

    @Test
    fun backShowsTheExitDialogWithBannerNoStaysYesShowsTheAdAndFinishes() {
        val controller = openInstrument()
        val instrument = controller.get()
        val bars = instrument.window.insetsController!!
        // A zero bit means the status bar was requested hidden when the instrument started.
        assertEquals(0, bars.requestedVisibleTypes and statusBars())
        assertEquals(1, logged("banner resumed"))
        // Shows both bars again so the next step can prove the exit dialog hides them.
        bars.show(statusBars() or navigationBars())

        // Back goes through the dispatcher, as the system back gesture does, and opens the exit
        // dialog.
        instrument.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(instrument.getString(R.string.exit_message), dialog.findViewById<TextView>(R.id.txt_message).text)
        // When ads are on, the dialog's ll_ads holds a banner as its first child.
        assertTrue(dialog.findViewById<LinearLayout>(R.id.ll_ads).getChildAt(0) is AdView)
        assertEquals(0, bars.requestedVisibleTypes and (statusBars() or navigationBars()))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The negative button cancels: once the looper has run the activity is still open.
        assertFalse(instrument.isFinishing)

        instrument.onBackPressedDispatcher.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, logged("interstitial shown"))
        // The positive button shows one interstitial and then finishes the activity.
        assertTrue(instrument.isFinishing)
        // Running out the lifecycle checks that the banner is paused once and destroyed once.
        controller.pause().stop().destroy()
        assertEquals(1, logged("banner paused"))
        assertEquals(1, logged("banner destroyed"))
    }

    @Test
    fun withPremiumNothingTicksAndTheExitDialogHasNoBanner() {
        // PremiumKey false means premium; the purchase tests show the app itself storing false
        // after a purchase.
        app.sharedPreferencesEditor.putBoolean("PremiumKey", false).commit()
        val instrument = openInstrument().get()
        // Without premium, six group switches would show an interstitial; with it the counter
        // never moves from 0.
        repeat(6) { instrument.findViewById<View>(R.id.btn_2).performClick() }
        assertEquals(0, app.counter)

        instrument.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A premium user's exit dialog gets no banner.
        assertEquals(0, dialog.findViewById<LinearLayout>(R.id.ll_ads).childCount)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, logged("interstitial shown"))
        assertTrue(instrument.isFinishing)
    }
}
