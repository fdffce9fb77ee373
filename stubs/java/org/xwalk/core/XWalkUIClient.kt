// Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry serves. The runtime
// hands the page's console messages to this client; the stand-in runs no script, so sends none.
package org.xwalk.core

open class XWalkUIClient(val view: XWalkView?) {
    enum class ConsoleMessageType { DEBUG, ERROR, LOG, INFO, WARNING }

    open fun onConsoleMessage(
        view: XWalkView?,
        message: String?,
        lineNumber: Int,
        sourceId: String?,
        messageType: ConsoleMessageType?
    ): Boolean = false
}
