/*
 * Launches the app through its manifest launcher with native graphics, checks the ad manager, the
 * first open count and the five menu buttons, then renders the window into a PNG.
 */
package com.belveren.quavetro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app from its launcher, as the README's start command does, and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun launcherOpensMainMenuWithItsFiveButtons() {
        val menu = startLauncher()

        val app = menu.application as MainTTSApplication
        assertNotNull(app.adManager)
        // Robolectric starts each test with empty preferences, so this first launch takes
        // OPENCOUNT from 0 to 1.
        assertEquals(1, app.sharedPreferences.getInt("OPENCOUNT", 0))
        for (id in listOf(R.id.iv_play, R.id.ivRate, R.id.ivMoreApps, R.id.ivShareMe, R.id.ivRemoveAds)) {
            val button = menu.findViewById<ImageView>(id)
            assertEquals(View.VISIBLE, button.visibility)
            assertNotNull(button.drawable)
        }

        val root = menu.window.decorView
        // Native graphics mode makes draw paint real pixels; the bitmap takes the decor view's
        // laid-out size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/main_menu.png")
        file.parentFile.mkdirs()
        // use closes the stream even if compress throws; PNG is lossless, so the quality 100 is
        // ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
