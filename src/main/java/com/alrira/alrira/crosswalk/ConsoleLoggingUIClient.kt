/*
 * Sends each console message from the Crosswalk page to the Android debug log under one fixed tag,
 * putting empty text in place of a null message or source, and reports every message as handled.
 */
package com.alrira.alrira.crosswalk

import android.util.Log

import org.xwalk.core.XWalkUIClient
import org.xwalk.core.XWalkView

class ConsoleLoggingUIClient(val mainActivity: MainActivity, view: XWalkView?) :
    XWalkUIClient(view) {
    override fun onConsoleMessage(
        view: XWalkView?,
        message: String?,
        lineNumber: Int,
        sourceId: String?,
        messageType: XWalkUIClient.ConsoleMessageType?
    ): Boolean {
        Log.d("NWJSActivity", (message ?: "") + " from " + (sourceId ?: "") + " line " +
            lineNumber)
        return true
    }
}
