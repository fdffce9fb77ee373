/*
 * Stands in for the native lookup by scanning KeyEvent's public fields reflectively: the first
 * KEYCODE_ int constant equal to the code wins, and its name is returned with that prefix cut.
 */
package com.alrira.joipad;

import android.view.KeyEvent;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

/**
 * Robolectric leaves out KeyEvent's native table of key names, so keyCodeToString gives numbers;
 * this test shadow names a key code after KeyEvent's KEYCODE_ field, as the device does.
 */
@Implements(KeyEvent.class)
public class KeyNamesShadow extends ShadowKeyEvent {
    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) throws IllegalAccessException {
        for (Field field : KeyEvent.class.getFields()) {
            if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class
                    && field.getInt(null) == keyCode) {
                return field.getName().substring("KEYCODE_".length());
            }
        }
        // A code that matches no constant gives null, which keyCodeToString turns into the bare
        // number.
        return null;
    }
}
