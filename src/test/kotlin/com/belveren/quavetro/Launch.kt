/*
 * Helpers for the app's tests: launching the app as the system does, cutting the network, and
 * pumping the main looper while real threads finish background work.
 */
package com.belveren.quavetro

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the activity that the manifest names as launcher, as the host does. */
fun startLauncher(): MainMenu {
    val context = RuntimeEnvironment.getApplication()
    // Finds the MAIN/LAUNCHER activity declared in the manifest; the !! fails the test if none is
    // declared.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<out Activity>
    // The cast fails if the launcher is not MainMenu.
    return Robolectric.buildActivity(launcher, intent).setup().get() as MainMenu
}

/** Takes the active network away, so the app's isOnline is false. */
fun goOffline() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
    .setActiveNetworkInfo(null)

/**
 * Runs the main looper, and the clock by 10 ms a step, until [done] holds or [millis] pass, while
 * background work goes on.
 */
fun idleUntil(millis: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    // Advances both the looper's fake clock and real time, since background threads run in real
    // time while callbacks they post wait on the main looper; at the timeout it just returns,
    // leaving the caller's assertion to fail.
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
