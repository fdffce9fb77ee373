/*
 * Exercises the gamepad overlay inside a started MainActivity: touches and clicks are dispatched
 * on its views, and the key events reaching the window, recorded by recordKeys, show what each
 * control sends. After every input the main looper is idled so posted work runs before assertions.
 * Settings tests drive the MaterialDialog's spinners and check that saved values carry over into a
 * second start with the same id.
 */
package com.alrira.joipad

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.alrira.crosswalk.MainActivity
import com.alrira.alrira.crosswalk.launchIntent
import com.alrira.alrira.crosswalk.recordKeys
import com.alrira.alrira.crosswalk.startGame
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeyNamesShadow::class])
class JoiPadTest {
    /**
     * index.html sits at the folder root whatever the game type.
     */
    private val folder = Files.createTempDirectory("game").toFile()
        .also { File(it, "index.html").writeText("<html></html>") }

    private fun start(type: String = "rpgmmv") = startGame(launchIntent(folder, type))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f) {
        // A fresh event with down and event time 0 and no meta state, landing at x, y in the
        // view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    private fun press(view: View) {
        touch(view, MotionEvent.ACTION_DOWN)
        touch(view, MotionEvent.ACTION_UP)
    }

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * downUp(1, 2) gives down 1, up 1, down 2, up 2, the order recordKeys logs for a press and
     * release of each.
     */
    private fun downUp(vararg codes: Int) = codes.flatMap { listOf("down $it", "up $it") }

    private val actionButtons = listOf(R.id.xBtn, R.id.yBtn, R.id.zBtn, R.id.aBtn, R.id.bBtn, R.id.cBtn)

    /** Opens the settings, picks each given spinner's item and saves. */
    private fun saveSettings(activity: MainActivity, choices: Map<Int, String>) {
        click(activity, R.id.settingsBtn)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        for ((id, item) in choices) {
            val spinner = dialog.getCustomView().findViewById<MaterialSpinner>(id)
            // Selects by the item's position in the spinner's list, so the text must match an item
            // exactly.
            spinner.selectedIndex = spinner.getItems<String>().indexOf(item)
        }
        dialog.getCustomView().findViewById<View>(R.id.saveBtn).performClick()
        idle()
        // Saving closes the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun padButtonShowsAndHidesThePad() {
        val activity = start()
        val pad = activity.findViewById<View>(R.id.joiLay)
        assertEquals(View.INVISIBLE, pad.visibility)
        click(activity, R.id.joiBtn)
        assertEquals(View.VISIBLE, pad.visibility)
        click(activity, R.id.joiBtn)
        assertEquals(View.INVISIBLE, pad.visibility)
    }

    @Test
    fun arrowPadHoldsOneDirectionAtATime() {
        val activity = start()
        val keys = recordKeys(activity)
        val arrows = activity.findViewById<View>(R.id.joiArrowLay)
        val centre = arrows.width / 2f
        // Starts near the top centre, pressing up; the small move right stays in up's sector.
        touch(arrows, MotionEvent.ACTION_DOWN, centre, 5f)
        touch(arrows, MotionEvent.ACTION_MOVE, centre + 5f, 10f)
        assertTrue(activity.findViewById<View>(R.id.upBtn).isPressed)
        // Moving to the right edge releases up before pressing right, so only one direction is
        // ever held.
        touch(arrows, MotionEvent.ACTION_MOVE, arrows.width - 5f, centre)
        assertFalse(activity.findViewById<View>(R.id.upBtn).isPressed)
        touch(arrows, MotionEvent.ACTION_MOVE, centre, arrows.height - 5f)
        touch(arrows, MotionEvent.ACTION_MOVE, 5f, centre)
        // Lifting the finger releases the last direction, left.
        touch(arrows, MotionEvent.ACTION_UP, 5f, centre)
        assertFalse(activity.findViewById<View>(R.id.leftBtn).isPressed)
        assertEquals(
            downUp(
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT
            ), keys)
    }

    @Test
    fun arrowPadDiagonalsFallInTheSectorOfTheirDegree() {
        val activity = start()
        val keys = recordKeys(activity)
        val arrows = activity.findViewById<View>(R.id.joiArrowLay)
        // near and far are a quarter and three quarters of the width, so each pair is a diagonal
        // from the centre.
        val near = arrows.width / 4f
        val far = arrows.width * 3 / 4f
        // 45 degrees is left, 135 up, 225 right, 315 down
        for ((x, y) in listOf(near to near, far to near, far to far, near to far)) {
            touch(arrows, MotionEvent.ACTION_DOWN, x, y)
            touch(arrows, MotionEvent.ACTION_UP, x, y)
        }
        assertEquals(
            downUp(
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN
            ), keys)
    }

    @Test
    fun actionButtonsShowAndSendTheKeysOfTheExtras() {
        val codes = intArrayOf(
            KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ESCAPE
        )
        // Each action button takes its key from the matching xKeyCode to cKeyCode extra.
        val activity = startGame(launchIntent(folder, "rpgmmv", keys = codes))
        val keys = recordKeys(activity)
        val buttons = actionButtons.map { activity.findViewById<Button>(it) }
        // Labels are the key names without KEYCODE_.
        assertEquals(
            listOf("Q", "W", "E", "ENTER", "SPACE", "ESCAPE"),
            buttons.map { it.text.toString() })
        buttons.forEach { press(it) }
        assertEquals(downUp(*codes), keys)
    }

    @Test
    fun keyboardButtonSwapsThePadForTheKeyboard() {
        val activity = start()
        val keys = recordKeys(activity)
        val shown = listOf(R.id.keyboardLay, R.id.actionLay, R.id.joiArrowLay)
            .map { activity.findViewById<View>(it) }
        click(activity, R.id.keyboardBtn)
        // The keyboard shows while the action buttons and arrows hide, and a second click reverses
        // both.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), shown.map { it.visibility })
        // Child 1 is the keyboard's second row, QWERTYUIOP, and its first button is Q.
        val q = ((shown[0] as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0) as Button
        assertEquals("Q", q.text.toString())
        press(q)
        assertEquals(downUp(KeyEvent.KEYCODE_Q), keys)
        click(activity, R.id.keyboardBtn)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.VISIBLE), shown.map { it.visibility })
    }

    @Test
    fun extraButtonSendsKey1ForMvAndRenpyGamesOnly() {
        for (type in listOf("rpgmmv", "renpy")) {
            val activity = start(type)
            val keys = recordKeys(activity)
            val misc = activity.findViewById<ViewGroup>(R.id.miscLay)
            // MV and Ren'Py games get a fifth misc button that sends the 1 key; plain HTML games
            // have four.
            assertEquals(5, misc.childCount)
            misc.getChildAt(4).performClick()
            idle()
            // The type is the failure message, naming which game failed.
            assertEquals(type, downUp(KeyEvent.KEYCODE_1), keys)
        }
        assertEquals(4, start("html").findViewById<ViewGroup>(R.id.miscLay).childCount)
    }

    @Test
    fun closeButtonClosesTheGameOnlyWhenConfirmed() {
        val activity = start()
        // Cancelling keeps the game running; confirming finishes the activity and destroys its web
        // view.
        click(activity, R.id.closeBtn)
        (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.isFinishing)
        assertFalse(shadowOf(activity.webview).wasDestroyCalled())
        click(activity, R.id.closeBtn)
        (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(activity.webview).wasDestroyCalled())
    }

    @Test
    fun rotateButtonFlipsLandscapeAndPortrait() {
        val activity = start()
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // From landscape the button asks for sensor portrait, and from there for sensor landscape.
        click(activity, R.id.rotateBtn)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        click(activity, R.id.rotateBtn)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun settingsShowTheValuesAndSaveThemForTheGamesId() {
        val activity = start()
        val action = activity.findViewById<View>(R.id.actionLay)
        val width = action.layoutParams.width
        click(activity, R.id.settingsBtn)
        val view = (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
        // Before any save, the dialog shows the extras' scale, opacity and six keys.
        assertEquals(
            listOf("100", "100", "X", "Y", "Z", "A", "B", "C"),
            listOf(
                R.id.btnScaleSpinner, R.id.btnOpSpinner, R.id.xKeyCodeSpinner, R.id.yKeyCodeSpinner,
                R.id.zKeyCodeSpinner, R.id.aKeyCodeSpinner, R.id.bKeyCodeSpinner, R.id.cKeyCodeSpinner
            ).map { view.findViewById<MaterialSpinner>(it).text.toString() })

        saveSettings(activity, mapOf(
            R.id.btnScaleSpinner to "150", R.id.btnOpSpinner to "50", R.id.xKeyCodeSpinner to "ENTER"))
        // the next start with this id takes the saved values, not the extras
        for (game in listOf(activity, start())) {
            val keys = recordKeys(game)
            val x = game.findViewById<Button>(R.id.xBtn)
            assertEquals("ENTER", x.text.toString())
            press(x)
            assertEquals(downUp(KeyEvent.KEYCODE_ENTER), keys)
            val pad = game.findViewById<View>(R.id.actionLay)
            // Scale 150 makes the action pad 1.5 times as wide, so 200 becomes 300.
            assertEquals(width * 3 / 2, pad.layoutParams.width)
            // Opacity 50 gives alpha 0.5.
            assertEquals(0.5f, pad.alpha)
        }
    }

    @Test
    fun eachResizeScalesFromTheLastScale() {
        val activity = start()
        val sizes = { actionButtons.map { activity.findViewById<View>(it).layoutParams.width } }
        val before = sizes()
        saveSettings(activity, mapOf(R.id.btnScaleSpinner to "150"))
        saveSettings(activity, mapOf(R.id.btnScaleSpinner to "75"))
        // Scaling is relative to the last saved scale: a button 200 wide becomes 300 at 150, then
        // 300 * 75 / 150 = 150, which is 200 * 3 / 4 and not 75% of 300.
        assertEquals(before.map { it * 3 / 4 }, sizes())
    }
}
