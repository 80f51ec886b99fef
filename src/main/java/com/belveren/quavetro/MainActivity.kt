/*
 * Runs a single-screen sound pad: choosing an instrument pad or one of the seven sound buttons
 * loads a raw sample into a SoundPool. Each of the eight key buttons then replays the latest
 * sample at its own playback rate, while a copy of the selected icon fades out beside that key.
 * The seven group buttons swap the sound buttons' icons and shift which block of seven table
 * entries those buttons index. The selection state is held in selectedSound, soundGroup, soundId
 * and ivLastSelected; onClick sets it through selectPad, selectSoundButton and onSoundButtonClick,
 * and the keys read it. A BannerAdDialog handles the exit prompt and the ad lifecycle, and the
 * system bars are hidden on resume and whenever that dialog appears.
 */
package com.belveren.quavetro

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import app.quavetro.ui.BannerAdDialog
import app.quavetro.ui.DialogCallback

/**
 * Implements View.OnClickListener so that one onClick serves all pads, sound buttons, group
 * buttons and keys; DialogCallback receives the exit dialog's events.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener, DialogCallback {

    /**
     * Instrument pads; selectPad parses each tag as a number and uses it directly as an index into
     * soundIds.
     */
    private lateinit var ivDrum: ImageView
    private lateinit var ivCymbal: ImageView
    private lateinit var ivTrumpet: ImageView
    private lateinit var ivPiano: ImageView
    private lateinit var ivViolin: ImageView
    private lateinit var ivXylophone: ImageView
    private lateinit var ivHandBell: ImageView
    private lateinit var ivManjira: ImageView

    /**
     * Group buttons; each tag is parsed as the group number passed to setSoundGroup, which acts
     * only on 1 to 7.
     */
    private lateinit var ivBtn1: ImageView
    private lateinit var ivBtn2: ImageView
    private lateinit var ivBtn3: ImageView
    private lateinit var ivBtn4: ImageView
    private lateinit var ivBtn5: ImageView
    private lateinit var ivBtn6: ImageView
    private lateinit var ivBtn7: ImageView

    /**
     * Sound buttons; their icons change with the group, and each tag plus seven times soundGroup
     * gives their soundIds index.
     */
    private lateinit var ivBtnSound1: ImageView
    private lateinit var ivBtnSound2: ImageView
    private lateinit var ivBtnSound3: ImageView
    private lateinit var ivBtnSound4: ImageView
    private lateinit var ivBtnSound5: ImageView
    private lateinit var ivBtnSound6: ImageView
    private lateinit var ivBtnSound7: ImageView

    /**
     * Keys that play the loaded sample; their position and width also place and size the fading
     * icon copy.
     */
    private lateinit var bBtn1: Button
    private lateinit var bBtn2: Button
    private lateinit var bBtn3: Button
    private lateinit var bBtn4: Button
    private lateinit var bBtn5: Button
    private lateinit var bBtn6: Button
    private lateinit var bBtn7: Button
    private lateinit var bBtn8: Button

    /**
     * The one pad or sound button currently highlighted; its drawable is also the image the keys
     * animate, so it must be assigned before the first highlightLastSelected call.
     */
    private lateinit var ivLastSelected: ImageView

    /**
     * Music-stream volume is read once in onCreate. volumeRatio is current over max (6 of 15 gives
     * 0.4) and is used for both channels on every play, without being refreshed if the user
     * changes the volume later.
     */
    private var currentVolume: Float = 0f
    private var maxVolume: Float = 0f
    private var volumeRatio: Float = 0f

    /**
     * Built in onCreate and released in onDestroy.
     */
    private lateinit var soundPool: SoundPool
    /**
     * Pool ID returned by the most recent load; this is what every key plays.
     */
    private var soundId = 0
    private var streamId = 0

    /**
     * Index into soundIds, set by either a pad or a sound button; the latest choice wins.
     */
    private var selectedSound = 0
    /**
     * Set by the load-complete listener and never reset here, so once the first load finishes it
     * stays true for every later selection.
     */
    private var soundLoaded = false

    private lateinit var audioManager: AudioManager
    private lateinit var appObject: MainTTSApplication

    private lateinit var llKeys: FrameLayout
    private lateinit var dlgClose: BannerAdDialog

    /**
     * Raw resource IDs, filled for indices 0 to 56 in onCreate; index 57 keeps its default of 0.
     */
    private var soundIds = IntArray(58)
    /**
     * Current group, 1 to 7; selectSoundButton multiplies it by seven to find that group's block
     * of entries.
     */
    private var soundGroup = 1

    /**
     * Enabled from the start, so every back press opens the exit dialog instead of closing the
     * activity; the activity finishes only in onExitConfirmed.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The cast assumes the running application object is a MainTTSApplication; its adManager
        // and isAdsEnabled are used below.
        appObject = this.applicationContext as MainTTSApplication

        ivDrum = findViewById(R.id.btn_drum)
        ivCymbal = findViewById(R.id.btn_cymbal)
        ivTrumpet = findViewById(R.id.btn_trumpet)
        ivPiano = findViewById(R.id.btn_piano)
        ivViolin = findViewById(R.id.btn_violin)
        ivXylophone = findViewById(R.id.btn_xylophone)
        ivHandBell = findViewById(R.id.btn_handbell)
        ivManjira = findViewById(R.id.btn_manjira)

        ivBtn1 = findViewById(R.id.btn_1)
        ivBtn2 = findViewById(R.id.btn_2)
        ivBtn3 = findViewById(R.id.btn_3)
        ivBtn4 = findViewById(R.id.btn_4)
        ivBtn5 = findViewById(R.id.btn_5)
        ivBtn6 = findViewById(R.id.btn_6)
        ivBtn7 = findViewById(R.id.btn_7)

        ivBtnSound1 = findViewById(R.id.btn_sound_1)
        ivBtnSound2 = findViewById(R.id.btn_sound_2)
        ivBtnSound3 = findViewById(R.id.btn_sound_3)
        ivBtnSound4 = findViewById(R.id.btn_sound_4)
        ivBtnSound5 = findViewById(R.id.btn_sound_5)
        ivBtnSound6 = findViewById(R.id.btn_sound_6)
        ivBtnSound7 = findViewById(R.id.btn_sound_7)

        ivDrum.setOnClickListener(this)
        ivCymbal.setOnClickListener(this)
        ivTrumpet.setOnClickListener(this)
        ivPiano.setOnClickListener(this)
        ivViolin.setOnClickListener(this)
        ivXylophone.setOnClickListener(this)
        ivHandBell.setOnClickListener(this)
        ivManjira.setOnClickListener(this)

        ivBtn1.setOnClickListener(this)
        ivBtn2.setOnClickListener(this)
        ivBtn3.setOnClickListener(this)
        ivBtn4.setOnClickListener(this)
        ivBtn5.setOnClickListener(this)
        ivBtn6.setOnClickListener(this)
        ivBtn7.setOnClickListener(this)

        ivBtnSound1.setOnClickListener(this)
        ivBtnSound2.setOnClickListener(this)
        ivBtnSound3.setOnClickListener(this)
        ivBtnSound4.setOnClickListener(this)
        ivBtnSound5.setOnClickListener(this)
        ivBtnSound6.setOnClickListener(this)
        ivBtnSound7.setOnClickListener(this)

        // selectPad uses a pad tag directly as an index here, and selectSoundButton uses tag plus
        // group times seven, so both kinds of index must fall within 0 to 56.
        soundIds[0] = R.raw.sound_0
        soundIds[1] = R.raw.sound_1
        soundIds[2] = R.raw.sound_2
        soundIds[3] = R.raw.sound_3
        soundIds[4] = R.raw.sound_4
        soundIds[5] = R.raw.sound_5
        soundIds[6] = R.raw.sound_6
        soundIds[7] = R.raw.sound_7
        soundIds[8] = R.raw.sound_8
        soundIds[9] = R.raw.sound_9
        soundIds[10] = R.raw.sound_10
        soundIds[11] = R.raw.sound_11
        soundIds[12] = R.raw.sound_12
        soundIds[13] = R.raw.sound_13
        soundIds[14] = R.raw.sound_14
        soundIds[15] = R.raw.sound_15
        soundIds[16] = R.raw.sound_16
        soundIds[17] = R.raw.sound_17
        soundIds[18] = R.raw.sound_18
        soundIds[19] = R.raw.sound_19
        soundIds[20] = R.raw.sound_20
        soundIds[21] = R.raw.sound_21
        soundIds[22] = R.raw.sound_22
        soundIds[23] = R.raw.sound_23
        soundIds[24] = R.raw.sound_24
        soundIds[25] = R.raw.sound_25
        soundIds[26] = R.raw.sound_26
        soundIds[27] = R.raw.sound_27
        soundIds[28] = R.raw.sound_28
        soundIds[29] = R.raw.sound_29
        soundIds[30] = R.raw.sound_30
        soundIds[31] = R.raw.sound_31
        soundIds[32] = R.raw.sound_32
        soundIds[33] = R.raw.sound_33
        soundIds[34] = R.raw.sound_34
        soundIds[35] = R.raw.sound_35
        soundIds[36] = R.raw.sound_36
        soundIds[37] = R.raw.sound_37
        soundIds[38] = R.raw.sound_38
        soundIds[39] = R.raw.sound_39
        soundIds[40] = R.raw.sound_40
        soundIds[41] = R.raw.sound_41
        soundIds[42] = R.raw.sound_42
        soundIds[43] = R.raw.sound_43
        soundIds[44] = R.raw.sound_44
        soundIds[45] = R.raw.sound_45
        soundIds[46] = R.raw.sound_46
        soundIds[47] = R.raw.sound_47
        soundIds[48] = R.raw.sound_48
        soundIds[49] = R.raw.sound_49
        soundIds[50] = R.raw.sound_50
        soundIds[51] = R.raw.sound_51
        soundIds[52] = R.raw.sound_52
        soundIds[53] = R.raw.sound_53
        soundIds[54] = R.raw.sound_54
        soundIds[55] = R.raw.sound_55
        soundIds[56] = R.raw.sound_56

        llKeys = findViewById(R.id.ll_keys)
        bBtn1 = findViewById(R.id.btn1)
        bBtn2 = findViewById(R.id.btn2)
        bBtn3 = findViewById(R.id.btn3)
        bBtn4 = findViewById(R.id.btn4)
        bBtn5 = findViewById(R.id.btn5)
        bBtn6 = findViewById(R.id.btn6)
        bBtn7 = findViewById(R.id.btn7)
        bBtn8 = findViewById(R.id.btn8)

        bBtn1.setOnClickListener(this)
        bBtn2.setOnClickListener(this)
        bBtn3.setOnClickListener(this)
        bBtn4.setOnClickListener(this)
        bBtn5.setOnClickListener(this)
        bBtn6.setOnClickListener(this)
        bBtn7.setOnClickListener(this)
        bBtn8.setOnClickListener(this)

        ivDrum.setOnClickListener(this)
        ivCymbal.setOnClickListener(this)
        ivTrumpet.setOnClickListener(this)
        ivPiano.setOnClickListener(this)
        ivViolin.setOnClickListener(this)
        ivXylophone.setOnClickListener(this)
        ivHandBell.setOnClickListener(this)
        ivManjira.setOnClickListener(this)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Reads the music stream because setVolumeControlStream below ties the hardware volume
        // keys to that same stream.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()

        volumeRatio = currentVolume / maxVolume

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC)

        // Up to ten samples can sound at once; when more are started, SoundPool stops an existing
        // stream to make room.
        soundPool = SoundPool.Builder()
            .setMaxStreams(10)
            .build()

        // Fires for each completed load; the sample ID and status arguments are ignored, so any
        // completed load sets the flag, whatever its status.
        soundPool.setOnLoadCompleteListener { _, _, _ ->

            soundLoaded = true
        }
        // highlightLastSelected reads this lateinit field, so it must be set before
        // selectSoundButton runs below; starting on ivBtnSound1 means the first call clears and
        // then re-highlights the same view.
        ivLastSelected = ivBtnSound1
        // Created here so that onResume, onPause and onDestroy can use it; the last argument
        // passes the application's ads flag.
        dlgClose = BannerAdDialog(this,this,false,appObject.isAdsEnabled)
        // Shows the group 1 icons, then selects the first sound button, which loads the sample at
        // its tag plus 7, so the keys work as soon as that load completes.
        setSoundGroup(1)
        selectSoundButton(this.ivBtnSound1)
        // Passing this activity as the lifecycle owner ties the callback to the activity's
        // lifecycle.
        onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override
    /**
     * Release frees every loaded sample, so soundPool must not be used after this point.
     */
    fun onDestroy() {
        super.onDestroy()
        dlgClose.destroyAd()
        soundPool.release()
    }

    override
    /**
     * Pauses the banner ad while the activity is in the background; onResume resumes it.
     */
    fun onPause() {
        super.onPause()
        dlgClose.pauseAd()
    }

    override
    /**
     * Hides the bars again each time the activity returns to the foreground.
     */
    fun onResume() {
        super.onResume()
        dlgClose.resumeAd()

        hideSystemBars()
    }

   /**
    * Dispatches on view ID. Keys play at rates from 0.5 for btn1 to 1.8 for btn8, within
    * SoundPool's 0.5 to 2.0 range; btn6 at 1.5 plays half again as fast as normal. The animation
    * copies ivLastSelected, so it shows whichever pad or sound button was chosen last.
    */
   override fun onClick(v: View) {

        val id = v.id
        if (id == R.id.btn1) {
            animateNoteDrop(ivLastSelected, bBtn1)
            playCurrentSound(0.5f)
        } else if (id == R.id.btn2) {
            animateNoteDrop(ivLastSelected, bBtn2)
            playCurrentSound(0.7f)
        } else if (id == R.id.btn3) {
            animateNoteDrop(ivLastSelected, bBtn3)
            playCurrentSound(0.9f)
        } else if (id == R.id.btn4) {
            animateNoteDrop(ivLastSelected, bBtn4)
            playCurrentSound(1.1f)
        } else if (id == R.id.btn5) {
            animateNoteDrop(ivLastSelected, bBtn5)
            playCurrentSound(1.3f)
        } else if (id == R.id.btn6) {
            animateNoteDrop(ivLastSelected, bBtn6)
            playCurrentSound(1.5f)
        } else if (id == R.id.btn7) {
            animateNoteDrop(ivLastSelected, bBtn7)
            playCurrentSound(1.6f)
        } else if (id == R.id.btn8) {
            animateNoteDrop(ivLastSelected, bBtn8)
            playCurrentSound(1.8f)
        } else if (id == R.id.btn_drum || id == R.id.btn_cymbal || id == R.id.btn_piano || id == R.id.btn_violin || id == R.id.btn_xylophone || id == R.id.btn_handbell || id == R.id.btn_manjira || id == R.id.btn_trumpet) {
            // Pads and sound buttons both end in highlightLastSelected, so only one view of either
            // kind is highlighted at a time.
            selectPad(v)
        } else if (id == R.id.btn_sound_1 || id == R.id.btn_sound_2 || id == R.id.btn_sound_3 || id == R.id.btn_sound_4 || id == R.id.btn_sound_5 || id == R.id.btn_sound_6 || id == R.id.btn_sound_7) {
            selectSoundButton(v)
        } else if (id == R.id.btn_1 || id == R.id.btn_2 || id == R.id.btn_3 || id == R.id.btn_4 || id == R.id.btn_5 || id == R.id.btn_6 || id == R.id.btn_7) {
            // Group buttons change the group and reset the selection to the first sound button.
            onSoundButtonClick(v)
        }
    }

    /**
     * Runs the ad counter before switching. A non-numeric tag makes toInt throw
     * NumberFormatException. A tag outside 1 to 7 leaves the group unchanged in setSoundGroup, but
     * the first sound button is still reselected within the old group.
     */
    private fun onSoundButtonClick(v: View) {
            appObject.adManager?.countAndShowAd(this)
            setSoundGroup(v.tag.toString().toInt())
            selectSoundButton(this.ivBtnSound1)
    }

    private fun handleBackPressed() {
        // Reached only through backPressCallback.
        showExitDialog()
    }

    override
    fun onDialogOpened() {

    }
    override
    fun onDialogShown() {
        // Re-hides the system bars once the dialog is on screen, so the activity stays fullscreen
        // around it.
        hideSystemBars()
    }
    override
    fun onDialogDismissed() {

    }
    override
    fun onExitConfirmed() {
        // Shows an ad when adManager exists; finish runs either way.
        appObject.adManager?.showAd(this)
        finish()
    }

    private fun showExitDialog() {

        // The user's answer comes back asynchronously through the DialogCallback methods rather
        // than as a return value.
        dlgClose.showDialog("","","Yes","No","","EXIT")
    }

    private fun hideSystemBars() {
        // On API 30 and above, setDecorFitsSystemWindows(false) lets content draw into the bar
        // area, and the transient-by-swipe behavior shows the bars briefly on a swipe before they
        // hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            controller?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Below API 30 the fullscreen and navigation flags hide both bars. Sticky immersive
            // mode re-hides them after a swipe.
            val decorView = window.decorView
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Uses the pad tag as the soundIds index with no group offset, so pads ignore soundGroup.
     * String.format turns a null tag into the text null, which then fails in toInt.
     */
    private fun selectPad(v: View) {
        this.selectedSound = String.format("%s", v.tag).toInt()
        loadSelectedSound()
        val iv = v as ImageView
        highlightLastSelected(iv)
    }

    /**
     * Example: a sound button tagged 2 while group 3 is active loads index 2 + 21 = 23. Group 7
     * starts at 49, so with the table filled up to 56 the tags in use must keep the sum at 56 or
     * below.
     */
    private fun selectSoundButton(v: View) {
        // Each sound group occupies a block of seven entries in the sound table
        selectedSound = v.tag.toString().toInt() + soundGroup * 7
        loadSelectedSound()
        val iv = v as ImageView
        highlightLastSelected(iv)
    }

    /**
     * Plays only after some load has completed, with the same volume ratio on both channels,
     * priority 1, no looping (0) and the given rate; the returned stream ID is stored in streamId.
     */
    private fun playCurrentSound(rate:Float) {
        if (soundLoaded) {
            streamId = soundPool.play(soundId, volumeRatio, volumeRatio, 1, 0, rate)
        }
    }

    /**
     * Sets soundGroup and the seven sound-button icons for groups 1 to 7, and any other value
     * returns early with both left untouched. No sample is reloaded here, so callers reselect a
     * sound button afterwards, as onSoundButtonClick does.
     */
    private fun setSoundGroup(group: Int) {
        var resourceId: Int

        when (group) {
            1 -> {
                this.soundGroup=1
                setIconResource(this.ivBtnSound1, R.drawable.ic_group1_sound1)
                setIconResource(this.ivBtnSound2, R.drawable.ic_group1_sound2)
                setIconResource(this.ivBtnSound3, R.drawable.ic_group1_sound3)
                setIconResource(this.ivBtnSound4, R.drawable.ic_group1_sound4)
                setIconResource(this.ivBtnSound5, R.drawable.ic_group1_sound5)
                setIconResource(this.ivBtnSound6, R.drawable.ic_group1_sound6)
                resourceId = R.drawable.ic_group1_sound7
            }

            2 -> {
                this.soundGroup=2
                setIconResource(this.ivBtnSound1, R.drawable.ic_group2_sound1)
                setIconResource(this.ivBtnSound2, R.drawable.ic_group2_sound2)
                setIconResource(this.ivBtnSound3, R.drawable.ic_group2_sound3)
                setIconResource(this.ivBtnSound4, R.drawable.ic_group2_sound4)
                setIconResource(this.ivBtnSound5, R.drawable.ic_group2_sound5)
                setIconResource(this.ivBtnSound6, R.drawable.ic_group2_sound6)
                resourceId = R.drawable.ic_group2_sound7
            }

            3 -> {
                this.soundGroup=3
                setIconResource(this.ivBtnSound1, R.drawable.ic_group3_sound1)
                setIconResource(this.ivBtnSound2, R.drawable.ic_group3_sound2)
                setIconResource(this.ivBtnSound3, R.drawable.ic_group3_sound3)
                setIconResource(this.ivBtnSound4, R.drawable.ic_group3_sound4)
                setIconResource(this.ivBtnSound5, R.drawable.ic_group3_sound5)
                setIconResource(this.ivBtnSound6, R.drawable.ic_group3_sound6)
                resourceId = R.drawable.ic_group3_sound7
            }

            4 -> {
                this.soundGroup=4
                setIconResource(this.ivBtnSound1, R.drawable.ic_group4_sound1)
                setIconResource(this.ivBtnSound2, R.drawable.ic_group4_sound2)
                setIconResource(this.ivBtnSound3, R.drawable.ic_group4_sound3)
                setIconResource(this.ivBtnSound4, R.drawable.ic_group4_sound4)
                setIconResource(this.ivBtnSound5, R.drawable.ic_group4_sound5)
                setIconResource(this.ivBtnSound6, R.drawable.ic_group4_sound6)
                resourceId = R.drawable.ic_group4_sound7
            }

            5 -> {
                this.soundGroup=5
                setIconResource(this.ivBtnSound1, R.drawable.ic_group5_sound1)
                setIconResource(this.ivBtnSound2, R.drawable.ic_group5_sound2)
                setIconResource(this.ivBtnSound3, R.drawable.ic_group5_sound3)
                setIconResource(this.ivBtnSound4, R.drawable.ic_group5_sound4)
                setIconResource(this.ivBtnSound5, R.drawable.ic_group5_sound5)
                setIconResource(this.ivBtnSound6, R.drawable.ic_group5_sound6)
                resourceId = R.drawable.ic_group5_sound7
            }

            6 -> {
                this.soundGroup=6
                setIconResource(this.ivBtnSound1, R.drawable.ic_group6_sound1)
                setIconResource(this.ivBtnSound2, R.drawable.ic_group6_sound2)
                setIconResource(this.ivBtnSound3, R.drawable.ic_group6_sound3)
                setIconResource(this.ivBtnSound4, R.drawable.ic_group6_sound4)
                setIconResource(this.ivBtnSound5, R.drawable.ic_group6_sound5)
                setIconResource(this.ivBtnSound6, R.drawable.ic_group6_sound6)
                resourceId = R.drawable.ic_group6_sound7
            }

            7 -> {
                this.soundGroup=7
                setIconResource(this.ivBtnSound1, R.drawable.ic_group7_sound1)
                setIconResource(this.ivBtnSound2, R.drawable.ic_group7_sound2)
                setIconResource(this.ivBtnSound3, R.drawable.ic_group7_sound3)
                setIconResource(this.ivBtnSound4, R.drawable.ic_group7_sound4)
                setIconResource(this.ivBtnSound5, R.drawable.ic_group7_sound5)
                setIconResource(this.ivBtnSound6, R.drawable.ic_group7_sound6)
                resourceId = R.drawable.ic_group7_sound7
            }

            else -> return
        }

        // Shared last step for whichever branch ran; the else branch has already returned, so
        // resourceId is always assigned by this point.
        setIconResource(this.ivBtnSound7, resourceId)


    }
    private fun setIconResource(iv: ImageView, resourceId: Int) {
        iv.setImageResource(resourceId)
    }

    /**
     * Clears the previous view's background before marking the new one; because the set comes
     * after the clear, selecting the same view twice leaves it highlighted.
     */
    private fun highlightLastSelected(iv: ImageView) {

        this.ivLastSelected.setBackgroundColor(Color.TRANSPARENT)

        iv.setBackgroundResource(R.drawable.bg_selected)
        this.ivLastSelected = iv
    }

    /**
     * SoundPool.load is asynchronous: it returns an ID at once, but playing that ID works only
     * after loading finishes. Each call adds another sample to the pool.
     */
    private fun loadSelectedSound() {
        this.soundId = soundPool.load(this, this.soundIds[this.selectedSound], 1)
    }

    /**
     * Builds a temporary ImageView from the current selection's drawable, sizes it square to the
     * key's width and places it at the key's x just below the key's bottom edge, then adds it to
     * llKeys. The key's x and y are in its own parent's coordinates, so the copy lines up only as
     * far as that parent's coordinates match llKeys.
     */
    private fun animateNoteDrop(startImageView: ImageView, endButton: Button) {
        val animatedImageView = ImageView(this)
        animatedImageView.setImageDrawable(startImageView.drawable)

        val startX = endButton.x
        val startY = endButton.y + endButton.height
        animatedImageView.x = startX
        animatedImageView.y = startY

        val layoutParams = ViewGroup.LayoutParams(endButton.width, endButton.width)
        animatedImageView.layoutParams = layoutParams
        llKeys.addView(animatedImageView)

        // Given only an end value, the animator takes its start value from the view's current
        // translationY.
        val animatorY = ObjectAnimator.ofFloat(animatedImageView, "translationY", 0f)
        animatorY.duration = 1000

        // The alpha animator likewise starts from the view's current alpha, which is 1 for a new
        // view.
        val animatorAlphaBack = ObjectAnimator.ofFloat(animatedImageView, "alpha", 0f)
        animatorAlphaBack.duration = 1000

        val animatorSet = AnimatorSet()
        // Fades the copy from fully visible to invisible over one second, then removes it.
        animatorSet.play(animatorAlphaBack).with(animatorY)
        // Removing the copy when the set ends keeps llKeys from collecting one leftover view per
        // key press.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                llKeys.removeView(animatedImageView)
            }
        })
        animatorSet.start()
    }
}
