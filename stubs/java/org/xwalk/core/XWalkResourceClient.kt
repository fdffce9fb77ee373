// Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry serves. The view asks
// this client for each page it loads and tells it when the load has finished.
package org.xwalk.core

import android.webkit.WebResourceResponse

open class XWalkResourceClient(val view: XWalkView?) {
    open fun shouldInterceptLoadRequest(view: XWalkView?, url: String?): WebResourceResponse? = null

    open fun onLoadFinished(view: XWalkView?, url: String?) {}
}
