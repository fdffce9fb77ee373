/*
 * Holds the gamepad's fixed tables and view helpers: the on-screen keyboard rows built from label
 * strings, the scale, opacity and key-name choices as strings, and stateless functions that
 * convert sizes, animate presses and scale or fade views. Nothing here keeps state beyond these
 * fixed lists, so callers may use any function in any order.
 */
package com.alrira.joipad

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

object Utils {

    /**
     * Maps each character to its key code by offset from KEYCODE_0 or KEYCODE_A, so '7' becomes
     * KEYCODE_0 + 7 and 'Q' becomes KEYCODE_A + 16; only digits and capital letters give real
     * codes. associate keeps the string's order, which sets the key order within a row.
     */
    private fun keys(labels: String): Map<Int, String> = labels.associate {
        (if (it.isDigit()) KeyEvent.KEYCODE_0 + (it - '0') else KeyEvent.KEYCODE_A + (it - 'A')) to
                it.toString()
    }

    /**
     * The on-screen keyboard's rows, each an ordered map of key code to label. JoiPad gives each
     * label 32sdp a character, so a row holds about ten characters.
     */
    val keyboardList: List<Map<Int, String>> = listOf(
        keys("1234567890"),
        keys("QWERTYUIOP"),
        keys("ASDFGHJKL"),
        keys("ZXCVBNM"),
        linkedMapOf(
            KeyEvent.KEYCODE_ESCAPE to "Esc",
            KeyEvent.KEYCODE_TAB to "Tab",
            KeyEvent.KEYCODE_CTRL_LEFT to "Ctrl"
        ),
        linkedMapOf(KeyEvent.KEYCODE_SHIFT_LEFT to "Shift", KeyEvent.KEYCODE_ENTER to "Enter"),
        linkedMapOf(KeyEvent.KEYCODE_SPACE to "Space", KeyEvent.KEYCODE_DEL to "Bksp")
    )

    val scaleValues = listOf("50", "75", "100", "125", "150", "175", "200")

    /**
     * "10" through "100" in steps of ten.
     */
    val opacityValues = (1..10).map { (it * 10).toString() }

    // Key names without KEYCODE_, as KeyEvent.keyCodeFromString reads them back with the prefix.
    val keyCodeStrings = ('A'..'Z').map { it.toString() } + ('0'..'9').map { it.toString() } +
            listOf("ENTER", "SPACE", "ESCAPE", "TAB", "DEL", "SHIFT_LEFT", "CTRL_LEFT", "ALT_LEFT",
                "PAGE_UP", "PAGE_DOWN", "INSERT", "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT")

    /** Scalable dp: n dp of a screen 360dp wide, in pixels, following the screen's smaller side. */
    fun sdpToPx(n: Int, context: Context): Int {
        val metrics = context.resources.displayMetrics
        // Multiplies before dividing so small n keeps its value: on a 1080 by 1920 screen, 32 sdp
        // is 32 * 1080 / 360 = 96 px, and the integer division drops any fraction.
        return n * minOf(metrics.widthPixels, metrics.heightPixels) / 360
    }

    fun getScreenSize(activity: Activity): Pair<Int, Int> {
        val metrics = activity.resources.displayMetrics
        return Pair(metrics.widthPixels, metrics.heightPixels)
    }

    /** A brief shrink and back, as press feedback. */
    fun animateBtnTouchOnce(view: View, context: Context) {
        // The grow-back starts only after the shrink ends, so one press takes about 120 ms in all.
        view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(60).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(60)
        }
    }

    /** The pressed look of a D-pad button while its direction is held. */
    fun animateBtnTouch(view: View, context: Context, hasTouch: Boolean) {
        view.isPressed = hasTouch
    }

    fun resizeView(view: View, percent: Int) = resizeView(view, percent.toFloat())

    /**
     * Multiplies the fixed width and height of view and of the views inside it by percent/100 of
     * what they are now; match_parent and wrap_content stay.
     */
    fun resizeView(view: View, percent: Float) {
        view.layoutParams?.let {
            // Only positive sizes scale, since MATCH_PARENT and WRAP_CONTENT are negative; 200 at
            // 150 gives 300, and fractions are truncated. Assigning layoutParams back makes the
            // view lay out again.
            if (it.width > 0) it.width = (it.width * percent / 100f).toInt()
            if (it.height > 0) it.height = (it.height * percent / 100f).toInt()
            view.layoutParams = it
        }
        if (view is ViewGroup) {
            // Recurses through every child, so nested fixed sizes scale together with the parent.
            for (i in 0 until view.childCount) resizeView(view.getChildAt(i), percent)
        }
    }

    fun changeOpacity(view: View, percent: Int) {
        // 50 gives alpha 0.5; 100 is fully opaque.
        view.alpha = percent / 100f
    }
}
