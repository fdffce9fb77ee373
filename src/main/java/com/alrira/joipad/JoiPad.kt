/*
 * Builds an on-screen gamepad over a game view and turns every press and release into calls to
 * onKeyDown and onKeyUp with Android key codes. init inflates a layout into the given container
 * and wires a direction pad, six remappable action buttons, a generated on-screen keyboard and a
 * toolbar. Key mappings, opacity and scale come from getValues, which prefers the map stored in
 * Paper under id and otherwise reads the launching intent's extras. The settings dialog rewrites
 * those fields, relabels and restyles the views, and writes the map back under the same id for the
 * next init. The direction pad keeps the held direction in angle, so a change of direction sends a
 * key-up for the old direction before a key-down for the new one.
 */
package com.alrira.joipad

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.jaredrummler.materialspinner.MaterialSpinner
import io.paperdb.Paper
import java.util.LinkedHashMap
import kotlin.math.atan2

/**
 * view is the container the gamepad layout is inflated into. id is the key under which settings
 * are read from and written to Paper. onKeyDown and onKeyUp receive Android KeyEvent key codes.
 * onClose runs only after the user confirms the close dialog.
 */
class JoiPad(
        val activity: Activity,
        val intent: Intent,
        val view: ViewGroup,
        val id: String,
        val onKeyDown: (Int) -> Unit,
        val onKeyUp: (Int) -> Unit,
        val onClose: () -> Unit
) {
    val TAG = "JoiPad"

    /**
     * Key codes sent by the six action buttons. init replaces the defaults with values from
     * getValues, and each settings save sets them again. The touch listeners read these fields at
     * event time, so a saved remap takes effect without registering the listeners again.
     */
    private var xKeyCode = KeyEvent.KEYCODE_X
    private var yKeyCode = KeyEvent.KEYCODE_Y
    private var zKeyCode = KeyEvent.KEYCODE_Z
    private var aKeyCode = KeyEvent.KEYCODE_A
    private var bKeyCode = KeyEvent.KEYCODE_B
    private var cKeyCode = KeyEvent.KEYCODE_C
    /**
     * Opacity and scale hold values from the settings lists. lastScale remembers the scale last
     * applied to the views, so a later save can compute its resize factor relative to it.
     */
    private var btnOpacity = 100
    private var btnScale = 100
    private var lastScale = 100

    /**
     * Direction-pad state. posX and posY hold the last touch point, nAngle the direction just
     * computed and angle the direction currently held. Values 1 to 4 are up, right, down and left,
     * and 0 means no direction is held.
     */
    private var posX = 0f
    private var posY = 0f
    private var nAngle = 0
    private var angle = 0

    /**
     * Runs the whole setup, including Paper initialisation and every listener. Calling it a second
     * time inflates the layout and the keyboard rows again into the same container.
     */
    fun init() {
        // Paper is initialised first because getValues and the save handler both call
        // Paper.book().
        Paper.init(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflating with view as root attaches the gamepad layout to the container, so the
        // findViewById calls below search that container.
        inflater.inflate(R.layout.gamepad_layout, view)


        val joipadButton: JoiPadButton = view.findViewById<JoiPadButton>(R.id.joiBtn)
        val joipadLay: RelativeLayout = view.findViewById<RelativeLayout>(R.id.joiLay)

        val miscLay = view.findViewById<LinearLayout>(R.id.miscLay)

        val closeBtn = view.findViewById<ImageButton>(R.id.closeBtn)
        val rotateBtn = view.findViewById<ImageButton>(R.id.rotateBtn)
        val keyboardBtn = view.findViewById<ImageButton>(R.id.keyboardBtn)
        val settingsBtn = view.findViewById<ImageButton>(R.id.settingsBtn)

        val joiArrowLay = view.findViewById<RelativeLayout>(R.id.joiArrowLay)

        val upBtn = view.findViewById<ImageButton>(R.id.upBtn)
        val downBtn = view.findViewById<ImageButton>(R.id.downBtn)
        val rightBtn = view.findViewById<ImageButton>(R.id.rightBtn)
        val leftBtn = view.findViewById<ImageButton>(R.id.leftBtn)

        val actionLay = view.findViewById<RelativeLayout>(R.id.actionLay)

        // Labels and listeners for these six buttons are set only further down, once getValues has
        // loaded the mapping.
        val xBtn = view.findViewById<Button>(R.id.xBtn)
        val yBtn = view.findViewById<Button>(R.id.yBtn)
        val zBtn = view.findViewById<Button>(R.id.zBtn)

        val aBtn = view.findViewById<Button>(R.id.aBtn)
        val bBtn = view.findViewById<Button>(R.id.bBtn)
        val cBtn = view.findViewById<Button>(R.id.cBtn)

        val keyboardLay = view.findViewById<LinearLayout>(R.id.keyboardLay)

        // Builds the on-screen keyboard one horizontal row at a time from Utils.keyboardList. Each
        // entry's value is the button label and its key is the key code passed to the callbacks.
        for (rows in Utils.keyboardList) {
            val rowLay = LinearLayout(activity)
            rowLay.orientation = LinearLayout.HORIZONTAL

            val rowParam = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )

            rowParam.gravity = Gravity.CENTER_HORIZONTAL
            rowLay.layoutParams = rowParam

            keyboardLay.addView(rowLay)

            // textsLen sums the width each label needs in this row: label length times
            // sdpToPx(32), plus sdpToPx(2) per key. The second term is in the same units as the
            // 1-unit left and right margins set on each button.
            var textsLen = 0
            for (buttonText in rows) {
                textsLen += ((buttonText.value.length * Utils.sdpToPx(32, activity))
                        + Utils.sdpToPx(2, activity))
            }

            // The leftover screen width (first of getScreenSize) is split evenly among the row's
            // keys with integer division. Example with sdpToPx(32)=64, sdpToPx(2)=4, a 1080-pixel
            // screen and two one-letter keys: textsLen=136, deviceLen=944, buttonWidth=472. If the
            // labels alone exceed the screen, buttonWidth goes negative and shrinks every key
            // below its label share.
            val deviceLen = Utils.getScreenSize(activity).first - textsLen

            val buttonWidth = deviceLen / rows.size

            for (buttonKey in rows) {
                val button = AppCompatButton(activity)
                button.text = buttonKey.value
                button.setPadding(0, 0, 0, 0)
                button.textSize = Utils.sdpToPx(4, activity).toFloat()

                button.setTextAppearance(activity, R.style.TextAppearance_AppCompat_Body1)

                button.background = activity.resources.getDrawable(R.drawable.keyboard_button)

                // Down sends onKeyDown and up or cancel sends onKeyUp for this key, while the
                // animation runs on every event, moves included. Returning false leaves the event
                // to the button's own handling, and as a clickable view it keeps receiving the
                // rest of the gesture here.
                button.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
                    when (motionEvent.action) {
                        MotionEvent.ACTION_DOWN -> {
                            onKeyDown(buttonKey.key)
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            onKeyUp(buttonKey.key)
                        }
                    }

                    Utils.animateBtnTouchOnce(button, activity)

                    return@setOnTouchListener false
                }

                val buttonParam = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )

                buttonParam.setMargins(
                        Utils.sdpToPx(1, activity),
                        Utils.sdpToPx(1, activity),
                        Utils.sdpToPx(1, activity),
                        Utils.sdpToPx(1, activity),
                )

                // Width is the key's label share plus the even share from above. In the example
                // each key gets 64 + 472 = 536 pixels.
                buttonParam.width =
                        (buttonKey.value.length * Utils.sdpToPx(32, activity)) + buttonWidth
                buttonParam.height = Utils.sdpToPx(24, activity)

                button.layoutParams = buttonParam

                rowLay.addView(button)

            }
        }

        // getValues throws if neither Paper nor the intent supplies the values. Each !! below
        // throws if the map lacks that key, so a stored map must hold all eight keys the save
        // handler writes.
        val buttonValues = getValues(intent, id)

        xKeyCode = buttonValues["xKeyCode"]!!
        yKeyCode = buttonValues["yKeyCode"]!!
        zKeyCode = buttonValues["zKeyCode"]!!
        aKeyCode = buttonValues["aKeyCode"]!!
        bKeyCode = buttonValues["bKeyCode"]!!
        cKeyCode = buttonValues["cKeyCode"]!!

        btnOpacity = buttonValues["opacity"]!!
        btnScale = buttonValues["scale"]!!

        // A missing type extra becomes an empty string, which matches neither game type, so no
        // extra button is added.
        val gameType = intent.getStringExtra("type") ?: ""

        // Only these two game types get an extra round button appended to miscLay.
        if (gameType.contentEquals("rpgmmv") or gameType.contentEquals("renpy")) {
            val flareBtn = ImageButton(activity)

            val flareParam = FrameLayout.LayoutParams(
                    Utils.sdpToPx(32, activity),
                    Utils.sdpToPx(32, activity)
            )

            flareParam.setMargins(
                    Utils.sdpToPx(10, activity),
                    Utils.sdpToPx(0, activity),
                    Utils.sdpToPx(10, activity),
                    Utils.sdpToPx(0, activity),
            )

            flareBtn.layoutParams = flareParam

            flareBtn.setImageResource(R.drawable.flare)

            flareBtn.background = activity.resources.getDrawable(R.drawable.round_button)

            // Down and up for KEYCODE_1 are sent back-to-back within one click, so the game sees a
            // tap rather than a held key.
            flareBtn.setOnClickListener { _: View ->
                onKeyDown(KeyEvent.KEYCODE_1)
                onKeyUp(KeyEvent.KEYCODE_1)
            }

            miscLay.addView(flareBtn)
        }

        // Toggles the gamepad panel. On show, the panel is raised first and the toggle button
        // after it, so the button stays drawn above the panel and can hide it again. A panel that
        // is GONE is set to INVISIBLE on the first click, not shown.
        joipadButton.setOnClickListener { _: View ->
            if (joipadLay.visibility == View.INVISIBLE) {
                joipadLay.visibility = View.VISIBLE
                joipadLay.bringToFront()
                joipadLay.invalidate();
                joipadButton.bringToFront();
                joipadButton.invalidate();
            } else {
                joipadLay.visibility = View.INVISIBLE
            }
            Utils.animateBtnTouchOnce(joipadButton, activity)
        }

        // The angle of the touch point around the pad's centre picks one of four directions. Only
        // a change of direction sends events, and the previous key is released before the new one
        // is pressed, so at most one arrow key is down at a time.
        joiArrowLay.setOnTouchListener { view: View, motionEvent: MotionEvent ->
            joiArrowLay.bringToFront()
            joiArrowLay.invalidate()
            val centerX = view.width / 2f
            val centerY = view.height / 2f
            // posX and posY are reset to the centre on every event, then overwritten by the touch
            // point for press and move actions.
            posX = view.width / 2f
            posY = view.height / 2f
            when (motionEvent.action) {
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    posX = motionEvent.x
                    posY = motionEvent.y
                    // Example: a touch straight above the centre gives 90 degrees, direction 1
                    // (up). A touch straight to the right gives 180 degrees, direction 2 (right).
                    nAngle = getAngle(centerX, posX, centerY, posY)

                    // A move that stays in the same direction sends nothing. This branch returns
                    // false, while every other path returns true.
                    if (nAngle == angle) {
                        return@setOnTouchListener false
                    }
                    // The held direction is released first; when angle is 0 nothing is released.
                    when (angle) {
                        1 -> {
                            // Button goes off
                            Utils.animateBtnTouch(upBtn, activity, hasTouch = false)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                        }
                        2 -> {
                            // Button goes off
                            Utils.animateBtnTouch(rightBtn, activity, hasTouch = false)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        3 -> {
                            // Button goes off
                            Utils.animateBtnTouch(downBtn, activity, hasTouch = false)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                        }
                        4 -> {
                            // Button goes off
                            Utils.animateBtnTouch(leftBtn, activity, hasTouch = false)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                    }
                    // angle is updated before the press so that the release branch and the next
                    // move know which key is held.
                    angle = nAngle
                    when (angle) {
                        1 -> {
                            // Button goes on
                            Utils.animateBtnTouch(upBtn, activity, hasTouch = true)
                            onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
                        }
                        2 -> {
                            // Button goes on
                            Utils.animateBtnTouch(rightBtn, activity, hasTouch = true)
                            onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        3 -> {
                            // Button goes on
                            Utils.animateBtnTouch(downBtn, activity, hasTouch = true)
                            onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
                        }
                        4 -> {
                            // Button goes on
                            Utils.animateBtnTouch(leftBtn, activity, hasTouch = true)
                            onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                    }
                }
                // Lifting or cancelling releases the held arrow key, if any, and clears angle to
                // 0. The next touch-down then sends a fresh key-down even in the same direction.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                    posX = joiArrowLay.width / 2f
                    posY = joiArrowLay.height / 2f
                    when (angle) {
                        1 -> {
                            // Button goes off
                            Utils.animateBtnTouch(upBtn, activity, hasTouch = false)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                        }
                        2 -> {
                            // Button goes off
                            Utils.animateBtnTouch(rightBtn, activity, hasTouch = false)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        3 -> {
                            // Button goes off
                            Utils.animateBtnTouch(downBtn, activity, hasTouch = false)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                        }
                        4 -> {
                            // Button goes off
                            Utils.animateBtnTouch(leftBtn, activity, hasTouch = false)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                    }
                    angle = 0
                }
            }

            // Returning true consumes the touch, so the pad keeps receiving the gesture's move and
            // up events.
            return@setOnTouchListener true
        }

        // Labels are the key name with its KEYCODE_ prefix removed, so KEYCODE_A shows as A. The
        // settings dialog uses the same form to find and restore spinner entries.
        aBtn.text = KeyEvent.keyCodeToString(aKeyCode).removePrefix("KEYCODE_")
        // aKeyCode is read at event time, so a remap saved in settings applies from the next
        // press.
        aBtn.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    onKeyDown(aKeyCode)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onKeyUp(aKeyCode)
                }
            }

            Utils.animateBtnTouchOnce(aBtn, activity)

            return@setOnTouchListener false
        }

        bBtn.text = KeyEvent.keyCodeToString(bKeyCode).removePrefix("KEYCODE_")
        bBtn.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    onKeyDown(bKeyCode)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onKeyUp(bKeyCode)
                }
            }

            Utils.animateBtnTouchOnce(bBtn, activity)

            return@setOnTouchListener false
        }

        cBtn.text = KeyEvent.keyCodeToString(cKeyCode).removePrefix("KEYCODE_")
        cBtn.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    onKeyDown(cKeyCode)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onKeyUp(cKeyCode)
                }
            }

            Utils.animateBtnTouchOnce(cBtn, activity)

            return@setOnTouchListener false
        }

        xBtn.text = KeyEvent.keyCodeToString(xKeyCode).removePrefix("KEYCODE_")
        xBtn.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    onKeyDown(xKeyCode)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onKeyUp(xKeyCode)
                }
            }

            Utils.animateBtnTouchOnce(xBtn, activity)

            return@setOnTouchListener false
        }

        yBtn.text = KeyEvent.keyCodeToString(yKeyCode).removePrefix("KEYCODE_")
        yBtn.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    onKeyDown(yKeyCode)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onKeyUp(yKeyCode)
                }
            }

            Utils.animateBtnTouchOnce(yBtn, activity)

            return@setOnTouchListener false
        }

        zBtn.text = KeyEvent.keyCodeToString(zKeyCode).removePrefix("KEYCODE_")
        zBtn.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    onKeyDown(zKeyCode)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onKeyUp(zKeyCode)
                }
            }

            Utils.animateBtnTouchOnce(zBtn, activity)

            return@setOnTouchListener false
        }

        // Closing asks for confirmation first. Yes dismisses the dialog and then calls onClose; no
        // only dismisses.
        closeBtn.setOnClickListener { _: View ->
            Utils.animateBtnTouchOnce(closeBtn, activity)
            val alert = AlertDialog.Builder(activity)
            alert.setTitle(R.string.close)
            alert.setMessage(R.string.close_game_message)
            alert.setPositiveButton(R.string.yes) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                onClose()
            }
            alert.setNegativeButton(R.string.no) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            val dialog = alert.create()
            dialog.show()
        }

        // Switches between the portrait and landscape families, moving to the sensor variant of
        // the other orientation. Any other requested orientation, such as unspecified, matches
        // neither branch, so the button does nothing.
        rotateBtn.setOnClickListener { _: View ->
            Utils.animateBtnTouchOnce(rotateBtn, activity)
            when (activity.requestedOrientation) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }
        }

        // Swaps the on-screen keyboard with the pad and action buttons. Any keyboard visibility
        // other than VISIBLE, including GONE, counts as hidden, so a click shows it.
        keyboardBtn.setOnClickListener { _: View ->
            if (keyboardLay.visibility == View.VISIBLE) {
                keyboardLay.visibility = View.INVISIBLE
                actionLay.visibility = View.VISIBLE
                joiArrowLay.visibility = View.VISIBLE
            } else {
                keyboardLay.visibility = View.VISIBLE
                actionLay.visibility = View.INVISIBLE
                joiArrowLay.visibility = View.INVISIBLE
            }
        }

        // Each click builds a fresh dialog from settings_layout and fills its spinners from the
        // current fields. Nothing changes until Save is pressed, so closing the dialog any other
        // way discards the choices.
        settingsBtn.setOnClickListener { _: View ->

            val dialog = MaterialDialog(activity).customView(R.layout.settings_layout)
            val customView = dialog.getCustomView()

            val btnScaleSpinner = customView.findViewById<MaterialSpinner>(R.id.btnScaleSpinner)
            val btnOpSpinner = customView.findViewById<MaterialSpinner>(R.id.btnOpSpinner)

            val xKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.xKeyCodeSpinner)
            val yKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.yKeyCodeSpinner)
            val zKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.zKeyCodeSpinner)
            val aKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.aKeyCodeSpinner)
            val bKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.bKeyCodeSpinner)
            val cKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.cKeyCodeSpinner)

            val saveBtn = customView.findViewById<AppCompatButton>(R.id.saveBtn)

            btnScaleSpinner.setItems(Utils.scaleValues)
            btnOpSpinner.setItems(Utils.opacityValues)

            xKeyCodeSpinner.setItems(Utils.keyCodeStrings)
            yKeyCodeSpinner.setItems(Utils.keyCodeStrings)
            zKeyCodeSpinner.setItems(Utils.keyCodeStrings)
            aKeyCodeSpinner.setItems(Utils.keyCodeStrings)
            bKeyCodeSpinner.setItems(Utils.keyCodeStrings)
            cKeyCodeSpinner.setItems(Utils.keyCodeStrings)

            // Each spinner is preselected with the current key's name. indexOf gives -1 when that
            // name is not among Utils.keyCodeStrings.
            val xKeyCodeIndex = xKeyCodeSpinner.getItems<String>()
            xKeyCodeSpinner.selectedIndex =
                    xKeyCodeIndex.indexOf(KeyEvent.keyCodeToString(xKeyCode).removePrefix("KEYCODE_"))

            val yKeyCodeIndex = yKeyCodeSpinner.getItems<String>()
            yKeyCodeSpinner.selectedIndex =
                    yKeyCodeIndex.indexOf(KeyEvent.keyCodeToString(yKeyCode).removePrefix("KEYCODE_"))

            val zKeyCodeIndex = zKeyCodeSpinner.getItems<String>()
            zKeyCodeSpinner.selectedIndex =
                    zKeyCodeIndex.indexOf(KeyEvent.keyCodeToString(zKeyCode).removePrefix("KEYCODE_"))

            val aKeyCodeIndex = aKeyCodeSpinner.getItems<String>()
            aKeyCodeSpinner.selectedIndex =
                    aKeyCodeIndex.indexOf(KeyEvent.keyCodeToString(aKeyCode).removePrefix("KEYCODE_"))

            val bKeyCodeIndex = bKeyCodeSpinner.getItems<String>()
            bKeyCodeSpinner.selectedIndex =
                    bKeyCodeIndex.indexOf(KeyEvent.keyCodeToString(bKeyCode).removePrefix("KEYCODE_"))

            val cKeyCodeIndex = cKeyCodeSpinner.getItems<String>()
            cKeyCodeSpinner.selectedIndex =
                    cKeyCodeIndex.indexOf(KeyEvent.keyCodeToString(cKeyCode).removePrefix("KEYCODE_"))

            // Opacity and scale entries are matched by the decimal string of the current value, so
            // 100 matches the entry "100".
            val opacityIndex = btnOpSpinner.getItems<String>()
            btnOpSpinner.selectedIndex = opacityIndex.indexOf(btnOpacity.toString())

            val scaleIndex = btnScaleSpinner.getItems<String>()
            btnScaleSpinner.selectedIndex = scaleIndex.indexOf(btnScale.toString())

            // Save reads each spinner back, updates the field, relabels the button and records the
            // value in valuesMap under the keys init reads. It then applies scale and opacity and
            // stores the map under id.
            saveBtn.setOnClickListener { _->
                val valuesMap = LinkedHashMap<String, Int>()

                val xKey = xKeyCodeSpinner.getItems<String>()
                // keyCodeFromString needs the full constant name, so the KEYCODE_ prefix stripped
                // for display is added back.
                xKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + xKey[xKeyCodeSpinner.selectedIndex])

                xBtn.text = KeyEvent.keyCodeToString(xKeyCode).removePrefix("KEYCODE_")

                valuesMap["xKeyCode"] = xKeyCode

                val yKey = yKeyCodeSpinner.getItems<String>()
                yKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + yKey[yKeyCodeSpinner.selectedIndex])

                yBtn.text = KeyEvent.keyCodeToString(yKeyCode).removePrefix("KEYCODE_")

                valuesMap["yKeyCode"] = yKeyCode

                val zKey = zKeyCodeSpinner.getItems<String>()
                zKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + zKey[zKeyCodeSpinner.selectedIndex])

                zBtn.text = KeyEvent.keyCodeToString(zKeyCode).removePrefix("KEYCODE_")

                valuesMap["zKeyCode"] = zKeyCode

                val aKey = aKeyCodeSpinner.getItems<String>()
                aKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + aKey[aKeyCodeSpinner.selectedIndex])

                aBtn.text = KeyEvent.keyCodeToString(aKeyCode).removePrefix("KEYCODE_")

                valuesMap["aKeyCode"] = aKeyCode

                val bKey = bKeyCodeSpinner.getItems<String>()
                bKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + bKey[bKeyCodeSpinner.selectedIndex])

                bBtn.text = KeyEvent.keyCodeToString(bKeyCode).removePrefix("KEYCODE_")

                valuesMap["bKeyCode"] = bKeyCode

                val cKey = cKeyCodeSpinner.getItems<String>()
                cKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + cKey[cKeyCodeSpinner.selectedIndex])

                cBtn.text = KeyEvent.keyCodeToString(cKeyCode).removePrefix("KEYCODE_")

                valuesMap["cKeyCode"] = cKeyCode

                val opacityKey = btnOpSpinner.getItems<String>()
                // Entries are parsed with toInt, so every opacity and scale entry must be a
                // decimal integer string or the save throws.
                btnOpacity = opacityKey[btnOpSpinner.selectedIndex].toInt()

                valuesMap["opacity"] = btnOpacity

                val scaleKey = btnScaleSpinner.getItems<String>()
                btnScale = scaleKey[btnScaleSpinner.selectedIndex].toInt()

                valuesMap["scale"] = btnScale

                // The factor is relative to the scale already applied. Going from 100 to 150 gives
                // (100/100)*150 = 150; then from 150 to 75 gives (100/150)*75 = 50. lastScale is
                // updated after this so the next save divides by the scale now in effect.
                val scaleVal = (100f / lastScale.toFloat()) * btnScale.toFloat()

                lastScale = btnScale

                Utils.resizeView(joipadButton, scaleVal)

                Utils.resizeView(actionLay, scaleVal)

                Utils.resizeView(joiArrowLay, scaleVal)

                Utils.resizeView(miscLay, scaleVal)

                // Opacity is passed as the absolute setting, not a ratio, and it also reaches
                // keyboardLay, which is never resized.
                Utils.changeOpacity(actionLay, btnOpacity)
                Utils.changeOpacity(joiArrowLay, btnOpacity)
                Utils.changeOpacity(miscLay, btnOpacity)
                Utils.changeOpacity(keyboardLay, btnOpacity)
                Utils.changeOpacity(joipadButton, btnOpacity)

                // Writing under id makes the next init's getValues return these values instead of
                // the intent extras.
                Paper.book().write(id, valuesMap)

                dialog.dismiss()
            }

            dialog.show()
        }

        // lastScale starts at the loaded scale, so the first save's factor is relative to this
        // initial resize.
        lastScale = btnScale

        // The initial resize passes the loaded scale itself, which equals the save formula's
        // factor with lastScale taken as 100.
        Utils.resizeView(joipadButton, btnScale)

        Utils.resizeView(actionLay, btnScale)

        Utils.resizeView(joiArrowLay, btnScale)

        Utils.resizeView(miscLay, btnScale)

        Utils.changeOpacity(joipadButton, btnOpacity)
        Utils.changeOpacity(actionLay, btnOpacity)
        Utils.changeOpacity(joiArrowLay, btnOpacity)
        Utils.changeOpacity(keyboardLay, btnOpacity)
        Utils.changeOpacity(miscLay, btnOpacity)
    }

    /**
     * Returns the direction of (x, y) as seen from (initialx, initialy): 1 up, 2 right, 3 down, 4
     * left. The angle is atan2 of centre minus touch, folded into 0 to 360 degrees and truncated
     * to an Int before the range checks. So 45.9 becomes 45 and falls in left's 0 to 45 band,
     * while 46.0 is up. Screen y grows downward, so a touch above the centre gives a positive
     * first argument.
     */
    private fun getAngle(initialx: Float, x: Float, initialy: Float, y: Float): Int {
        // Example: a touch directly below the centre gives atan2(negative, 0) = -90, which becomes
        // 270, direction 3. A touch exactly on the centre gives atan2(0, 0) = 0, direction 4.
        var angle = Math.toDegrees(atan2((initialy - y).toDouble(), (initialx - x).toDouble()))
        if (angle < 0) {
            angle += 360
        }
        // Each band is 90 degrees wide, centred on 90 (up), 180 (right), 270 (down) and 0/360
        // (left).
        if (IntRange(46, 135).contains(angle.toInt())) {
            return 1
        } else if (IntRange(136, 225).contains(angle.toInt())) {
            return 2
        } else if (IntRange(226, 315).contains(angle.toInt())) {
            return 3
        } else if (IntRange(316, 360).contains(angle.toInt()) or IntRange(0, 45).contains(angle.toInt())) {
            return 4
        }
        return 0
    }

    /**
     * Stored settings take precedence over intent extras. Once the save handler has written a map
     * under id, the intent's values are no longer read for that id.
     */
    private fun getValues(intent: Intent, id: String): MutableMap<String, Int> {
        val valuesMap = LinkedHashMap<String, Int>()

        if (Paper.book().contains(id)) {
            // The stored map is returned as read, so any key missing from it surfaces later as a
            // null in init's !! lookups.
            return Paper.book().read(id)
        } else {
            // Without stored settings, the extras must exist and hold all eight entries as Int. A
            // null bundle fails on !!, and a missing or non-Int entry fails the cast. The extras
            // are named btnScale and btnOpacity, while the map keys are scale and opacity.
            intent.extras!!.apply {
                valuesMap["scale"] = get("btnScale") as Int
                valuesMap["opacity"] = get("btnOpacity") as Int
                valuesMap["xKeyCode"] = get("xKeyCode") as Int
                valuesMap["yKeyCode"] = get("yKeyCode") as Int
                valuesMap["zKeyCode"] = get("zKeyCode") as Int
                valuesMap["aKeyCode"] = get("aKeyCode") as Int
                valuesMap["bKeyCode"] = get("bKeyCode") as Int
                valuesMap["cKeyCode"] = get("cKeyCode") as Int
            }
        }
        return valuesMap
    }
}
