/*
 * Opens MoreApplicationsDialogue through the main menu's back press and checks its grid offline,
 * online against a local test server, and with nothing answering, plus its exit, cancel and back
 * handling. Online requests are steered to the local port through the JVM's http proxy properties,
 * which the @After method clears so they cannot reach other tests.
 */
package com.belveren.quavetro

import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import java.net.ServerSocket
import java.nio.file.Path
import moreapps.MoreAppsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MoreAppsTest {
    @After
    fun noProxy() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    private fun useProxy(port: Int) {
        // Plain http requests then go to this port on the local machine instead of their real
        // host.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
    }

    /** Back on the main menu, as a user opens the dialogue; Picasso's provider is installed as on a device. */
    private fun openDialogue(offline: Boolean): MoreApplicationsDialogue {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val menu = startLauncher()
        // Going offline after launch but before back makes the dialogue's OFFLINE extra true.
        if (offline) goOffline()
        menu.onBackPressedDispatcher.onBackPressed()
        val intent = shadowOf(menu).nextStartedActivity
        return Robolectric.buildActivity(MoreApplicationsDialogue::class.java, intent).setup().get()
    }

    private fun MoreApplicationsDialogue.grid() = findViewById<GridView>(R.id.gvMoreApps)

    /**
     * No recycled view is passed, so each call inflates a fresh item view.
     */
    private fun GridView.itemView(position: Int) = adapter.getView(position, null, this)

    private fun GridView.titles() = (0 until adapter.count).map { itemView(it).findViewById<TextView>(R.id.tvAppName).text.toString() }

    @Test
    fun offlineListsTheBundledAppsAndAClickShowsNoInternet() {
        val dialogue = openDialogue(offline = true)
        val grid = dialogue.grid()
        // The list is filled by background work, so the test waits for the adapter to have items.
        idleUntil { grid.adapter.count > 0 }
        assertEquals(listOf("Drum Pads", "Tiny Piano", "Hand Bells"), grid.titles())
        val item = grid.itemView(0)
        // Offline items show bundled drawables; the first is app_drums.
        assertEquals(R.drawable.app_drums, shadowOf(item.findViewById<ImageView>(R.id.ivAppIcon).drawable).createdFromResId)

        grid.performItemClick(item, 0, 0)
        // With no connection a click shows a No Internet alert and starts nothing.
        assertEquals("No Internet!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(null, shadowOf(dialogue).nextStartedActivity)
    }

    @Test
    fun onlineFetchesTheListFromTheServerAndAClickOpensTheStoreLink() {
        // Port 0 lets the system pick a free port; the server is rooted at stubs/moreapps-server.
        val server = MoreAppsServer.start(0, Path.of("stubs/moreapps-server"))
        try {
            useProxy(server.address.port)
            val dialogue = openDialogue(offline = false)
            val grid = dialogue.grid()
            idleUntil { grid.adapter.count > 0 }
            assertEquals(listOf("Pocket Guitar", "Magic Flute"), grid.titles())
            val item = grid.itemView(1)
            val icon = item.findViewById<ImageView>(R.id.ivAppIcon)
            // Icons load asynchronously through Picasso, so the test waits for the drawable.
            idleUntil { icon.drawable != null }
            assertNotNull(icon.drawable)

            grid.performItemClick(item, 1, 1)
            val store = shadowOf(dialogue).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("https://play.google.com/store/apps/details?id=com.example.magicflute", store.dataString)
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun onlineWithNothingAnsweringLeavesTheGridEmpty() {
        // Opens and closes a socket on a free port, so the proxy points at a port where nothing
        // listens.
        useProxy(ServerSocket(0).use { it.localPort })
        val grid = openDialogue(offline = false).grid()
        // Waits only 1 s; the count staying 0 shows that a failed fetch leaves the grid empty.
        idleUntil(1000) { grid.adapter.count > 0 }
        assertEquals(0, grid.adapter.count)
    }

    @Test
    fun exitAndCancelReturnTheirCodesAndBackDoesNothing() {
        val dialogue = openDialogue(offline = true)
        dialogue.onBackPressedDispatcher.onBackPressed()
        assertFalse(dialogue.isFinishing)
        dialogue.findViewById<View>(R.id.btnCancel).performClick()
        // Cancel returns 556 and Exit returns 555, the codes MainMenu reads.
        assertEquals(556, shadowOf(dialogue).resultCode)
        assertTrue(dialogue.isFinishing)

        val exiting = openDialogue(offline = true)
        exiting.findViewById<View>(R.id.btnExit).performClick()
        assertEquals(555, shadowOf(exiting).resultCode)
        assertTrue(exiting.isFinishing)
    }
}
