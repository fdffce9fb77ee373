package com.alrira.joipad

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

// The button that shows and hides the gamepad.
class JoiPadButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
