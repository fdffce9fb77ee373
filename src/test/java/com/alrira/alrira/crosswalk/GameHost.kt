/*
 * Drives MainActivity as a host app would under Robolectric. launchIntent builds the extras, and
 * startGame starts the activity and pumps the main looper until a page other than the caching page
 * is loaded. The other helpers read back what the activity did: key events at its window,
 * XWalkView log lines, served resources, bundled assets and the file API object. Tests call
 * startGame first, then recordKeys before any input so no event is missed.
 */
package com.alrira.alrira.crosswalk

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.Window
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** A host app's part: the launch intent for a game folder, with the gamepad's settings. */
fun launchIntent(
    folder: File,
    type: String,
    id: String = "game1",
    keys: IntArray = intArrayOf(
        KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_Z,
        KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C
    ),
    scale: Int = 100
): Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    .putExtra("id", id)
    .putExtra("gameFolder", folder.absolutePath)
    .putExtra("type", type)
    .putExtra("execFile", "")
    .putExtra("uselocalsaves", true)
    .putExtra("webgl", true)
    .putExtra("btnScale", scale)
    .putExtra("btnOpacity", 100)
    .putExtra("xKeyCode", keys[0])
    .putExtra("yKeyCode", keys[1])
    .putExtra("zKeyCode", keys[2])
    .putExtra("aKeyCode", keys[3])
    .putExtra("bKeyCode", keys[4])
    .putExtra("cKeyCode", keys[5])

/** Starts MainActivity from the intent, focused, and waits until the game page is loaded. */
fun startGame(intent: Intent): MainActivity {
    // setup takes the activity through create, start and resume, and the focus change follows so
    // the window takes input.
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        .windowFocusChanged(true).get()
    // Gives up after ten seconds and returns the activity whatever page it shows.
    val deadline = System.currentTimeMillis() + 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(activity.webview).lastLoadDataWithBaseURL?.baseUrl
        // The caching page loads first, so a base URL ending with caching.html means the game page
        // is still to come.
        if (page != null && !page.endsWith("caching.html")) break
        Thread.sleep(10)
    } while (System.currentTimeMillis() < deadline)
    return activity
}

/** Records the key events that reach the activity's window, as "down CODE" and "up CODE". */
fun recordKeys(activity: MainActivity): MutableList<String> {
    val events = ArrayList<String>()
    // The previous callback is kept so the wrapper can delegate every other call to it.
    val window: Window.Callback = activity.window.callback
    activity.window.callback = object : Window.Callback by window {
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Any action other than ACTION_DOWN is written as "up".
            events.add((if (event.action == KeyEvent.ACTION_DOWN) "down " else "up ") + event.keyCode)
            // Passing the event on leaves the activity's own key handling unchanged.
            return window.dispatchKeyEvent(event)
        }
    }
    return events
}

/** What the XWalkView stand-in logged after the prefix ("loaded " or "evaluate "), in order. */
fun webviewLog(prefix: String): List<String> = ShadowLog.getLogsForTag("XWalkView").map { it.msg }
    .filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }

/** What the activity's resource client serves to the web view for the URL. */
fun served(activity: MainActivity, url: String): ByteArray =
    activity.webview.resourceClient!!.shouldInterceptLoadRequest(activity.webview, url)!!.data.readBytes()

/** A bundled asset's content, as text. */
fun MainActivity.asset(name: String) = String(assets.open(name).readBytes())

/** The file API object that the activity hands to its web view as NWJSApi. */
fun MainActivity.api() = shadowOf(webview).getJavascriptInterface("NWJSApi") as CWAPI

/** The game's own files folder, kept under its id ("game1" in launchIntent). */
fun MainActivity.idFolder() = File(getExternalFilesDir(null), "game1")
