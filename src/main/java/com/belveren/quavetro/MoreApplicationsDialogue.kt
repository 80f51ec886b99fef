/*
 * Shows a grid of other apps in a window sized like a dialog, loaded either from a bundled JSON
 * asset or from a URL that onCreate decrypts from a stored Base64 string using a key assembled
 * from parts on the application object. onCreate decrypts the URL, reads the OFFLINE extra,
 * connects the grid, adapter and buttons, sizes the window, starts the background load and then
 * blocks the back key. The load task produces JSON text in the background, and onPostExecute
 * parses it into the item list the adapter shares before refreshing the grid. Tapping an item
 * opens its store link when the app is online and otherwise shows a dialog. The Exit and Cancel
 * buttons finish the activity with different result codes.
 */
package com.belveren.quavetro

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import app.quavetro.ui.BackgroundTask
import app.quavetro.ui.MoreAppItem
import app.quavetro.ui.MoreAppsAdapter

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONException

/**
 * The activity implements OnItemClickListener itself so that onCreate can register it as the
 * grid's click handler.
 */
class MoreApplicationsDialogue : AppCompatActivity(), AdapterView.OnItemClickListener {

    private lateinit var moreAppsGridView: GridView
    private lateinit var moreAppsAdapter: MoreAppsAdapter
    /**
     * The adapter reads this same list, so after onPostExecute appends items it must notify the
     * adapter before the grid shows them.
     */
    private val moreAppsItems = ArrayList<MoreAppItem>()
    private lateinit var exitButton: Button
    private lateinit var cancelButton: Button
    private lateinit var titleImage: ImageView
    private lateinit var appObject: MainTTSApplication

    /**
     * This is Base64 text of AES ciphertext, and decrypt in onCreate turns it into moreAppsUrl.
     */
    private var encryptedUrl =
        "sHkPlLLiGfSPY7C1Z0wknsxCYdaDPXwYHNlieVGc4TvkDW8QjyjA9tfrzQquJvK9kNVgQYKtDjtUftOrurY+aQ=="
    private var moreAppsUrl: String? = ""
    /**
     * onCreate overwrites this from the OFFLINE extra, which also defaults to true, so the network
     * path runs only when the caller passes false.
     */
    private var offlineMode = true
    /**
     * Both failed reads return this value, and onPostExecute treats it like any other result, so
     * only a non-empty string reaches the JSON parser.
     */
    private var fallbackData = ""

    /**
     * The callback is enabled and its handler does nothing, so once registered the back key
     * neither finishes the activity nor passes the press on. The user can leave only through Exit
     * or Cancel.
     */
    private class BackPressCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // do nothing to block back key
        }
    }

    private val backPressCallback: OnBackPressedCallback = BackPressCallback()

    /**
     * doInBackground produces the JSON text, and onPostExecute receives that value and fills the
     * grid.
     */
    private fun loadMoreApps(url: String?) {

        class LoadAppsTask : BackgroundTask() {

            override fun doInBackground(vararg params: Any?): Any {
                // In offline mode the url argument is ignored and the bundled asset is read
                // instead.
                if (offlineMode) {
                    return readOfflineJson()
                }
                try {
                    val urlConnection = URL(url).openConnection() as HttpURLConnection
                    val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                    val result = StringBuilder()
                    var line: String?

                    try {
                        // readLine drops line terminators, so the lines are joined with no
                        // separators, which JSON parsing tolerates.
                        while (bufferedReader.readLine().also { line = it } != null) {
                            result.append(line)
                        }
                    } finally {
                        // Closing in finally releases the reader and the connection even when a
                        // read throws, and the exception still reaches the outer catch.
                        bufferedReader.close()
                        urlConnection.disconnect()
                    }
                    return result.toString().trim()
                } catch (e: Exception) {
                    // Any connection or read failure gives fallbackData, which onPostExecute treats
                    // like any other input.
                    return fallbackData
                }
            }

            override fun onPostExecute(inputData: Any?) {
                // A result that is empty or not a String skips both parsing and the adapter
                // refresh.
                if (inputData is String && inputData.isNotEmpty()) {
                    try {
                        val moreApps = JSONArray(inputData)
                        for (j in 0 until moreApps.length()) {
                            val moreApp = MoreAppItem()
                            val moreAppObj = moreApps.getJSONObject(j)
                            // Each element must be an object with string fields img, title and
                            // playstore. A missing key throws JSONException, which ends the loop
                            // but keeps the items already added.
                            var imgLink = moreAppObj.getString("img")
                            // This strips every backslash left after JSON unescaping, so for
                            // example a\b becomes ab.
                            imgLink = imgLink.replace("\\", "")
                            moreApp.setImage(imgLink)
                            val title = moreAppObj.getString("title")
                            moreApp.setTitle(title)
                            val playStoreLink = moreAppObj.getString("playstore")
                            moreApp.setPlayStore(playStoreLink)
                            moreApp.setOffline(offlineMode)
                            moreAppsItems.add(moreApp)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // This still runs after a JSONException, so a partial list is shown.
                    moreAppsAdapter.notifyDataSetChanged()
                    moreAppsGridView.invalidateViews()
                }
            }
        }

        LoadAppsTask().start()

    }

    /**
     * Result code 555 marks Exit, distinct from Cancel's 556, and both send an empty Intent.
     */
    private fun onExitClicked(v: View) {
        val result = Intent()
        this.setResult(555, result)
        this.finish()
    }

    private fun onCancelClicked(v: View) {
        val result = Intent()
        this.setResult(556, result)
        this.finish()
    }

    /**
     * The whole asset is read in one call into a buffer sized by available() and decoded as UTF-8.
     * An IOException returns fallbackData instead.
     */
    fun readOfflineJson() : String {
        try {
            val inputStream: InputStream = this.assets.open("offline_moreapps.json")

            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()

            return String(buffer, StandardCharsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return fallbackData
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_apps_dialogue)
        // The cast throws ClassCastException unless the application class is MainTTSApplication.
        appObject = applicationContext as MainTTSApplication
        // The sixteen parts are joined in this fixed order, so changing the order or any part
        // changes the AES key, and decrypt then fails or yields different text.
        val keyStr =
            appObject.keyPart10 + appObject.keyPart6 + appObject.keyPart9 +
                    appObject.keyPart11 + appObject.keyPart8 + appObject.keyPart2 +
                    appObject.keyPart14 + appObject.keyPart3 + appObject.keyPart4 +
                    appObject.keyPart16 + appObject.keyPart7 + appObject.keyPart12 +
                    appObject.keyPart5 + appObject.keyPart13 + appObject.keyPart1 +
                    appObject.keyPart15
        // decrypt returns null on any error. With a null URL, only the online path fails, inside
        // the try, and it returns fallbackData.
        moreAppsUrl = decrypt(keyStr, encryptedUrl)
        offlineMode = intent.getBooleanExtra("OFFLINE", true)

        // Create MoreApps GridView
        moreAppsGridView = findViewById(R.id.gvMoreApps)
        // The adapter must exist before loadMoreApps runs, because onPostExecute calls it and an unset
        // lateinit would throw.
        moreAppsAdapter = MoreAppsAdapter(this, R.layout.more_apps_grid_item, moreAppsItems)
        moreAppsGridView.adapter = moreAppsAdapter
        moreAppsGridView.onItemClickListener = this
        titleImage = findViewById(R.id.iv_title)
        exitButton = findViewById(R.id.btnExit)
        exitButton.setOnClickListener(this::onExitClicked)
        cancelButton = findViewById(R.id.btnCancel)
        cancelButton.setOnClickListener(this::onCancelClicked)

        val height = resources.displayMetrics.heightPixels
        val width = resources.displayMetrics.widthPixels
        // The window is sized to 95% of screen width and 90% of height, so a 1080x2400 screen
        // gives 1026x2160.
        window.setLayout((width * 0.95).toInt(), (height * 0.90).toInt())
        // Loading starts only after the grid and adapter are set, because onPostExecute uses both.
        loadMoreApps(moreAppsUrl)
        // Registering with this activity as owner ties the callback to the activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // isOnline is checked at click time and not when the list was loaded.
        if (appObject.isOnline) {
            // Clicked on a MoreApp
            val moreAppItem = moreAppsGridView.adapter.getItem(position) as MoreAppItem

            // Trigger Google Play Store
            val goToMarket = Intent(Intent.ACTION_VIEW).setData(Uri.parse(moreAppItem.playStoreUrl))
            // ACTION_VIEW on the playstore value throws ActivityNotFoundException if no installed
            // app handles the URI.
            startActivity(goToMarket)
        } else {
            // Show no net dialog
            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
            dialogBuilder.setTitle("No Internet!")
            dialogBuilder.setIcon(R.drawable.no_internet)
            dialogBuilder.setMessage("You are not connected to internet.")
            dialogBuilder.setPositiveButton("OK", null)
            // The dialog is not cancelable, so only OK closes it.
            dialogBuilder.setCancelable(false)
            val noNetDialog: AlertDialog = dialogBuilder.create()
            noNetDialog.show()
        }
    }

    companion object {
        /**
         * Decrypts Base64 input with AES keyed by the UTF-8 bytes of seed, using the default
         * transformation for "AES". The seed must give 16, 24 or 32 bytes, and any failure in
         * decoding, key setup or decryption returns null instead of throwing.
         */
        fun decrypt(seed: String, input: String?): String? {
            try {
                val keyBytes = seed.toByteArray(Charsets.UTF_8)
                val secretKey = SecretKeySpec(keyBytes, "AES")
                val cipher = Cipher.getInstance("AES")
                cipher.init(Cipher.DECRYPT_MODE, secretKey)
                val decodedBytes = Base64.decode(input, Base64.DEFAULT)
                val decryptedBytes = cipher.doFinal(decodedBytes)
                return String(decryptedBytes, StandardCharsets.UTF_8)
            } catch (e: Exception) {
                return null
            }
        }
    }
}
