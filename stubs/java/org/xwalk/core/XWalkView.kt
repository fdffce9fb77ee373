// Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry serves: it renders
// nothing and runs no script. load() asks the resource client for the page, hands what it served
// to the underlying WebView as the page's content, logs the load and reports it as finished; each
// script that it is asked to run is logged too.
package org.xwalk.core

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * Extends WebView, unlike Crosswalk's XWalkView, which is a FrameLayout.
 */
class XWalkView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    var resourceClient: XWalkResourceClient? = null
        private set
    var uiClient: XWalkUIClient? = null
        private set
    var downloadListener: XWalkDownloadListener? = null
        private set

    fun setResourceClient(client: XWalkResourceClient?) {
        resourceClient = client
    }

    fun setUIClient(client: XWalkUIClient?) {
        uiClient = client
    }

    fun setDownloadListener(listener: XWalkDownloadListener?) {
        downloadListener = listener
    }

    fun load(url: String, content: String?) {
        // Only this URL reaches the client, and onLoadFinished fires at once; Crosswalk asks for
        // every resource and reports the actual end.
        val response = resourceClient?.shouldInterceptLoadRequest(this, url)
        val page = if (!content.isNullOrEmpty()) content
            else response?.data?.use { it.readBytes().toString(charset(response.encoding ?: "UTF-8")) }
        if (page == null) loadUrl(url)
        else loadDataWithBaseURL(url, page, response?.mimeType ?: "text/html", "UTF-8", url)
        Log.d("XWalkView", "loaded $url")
        resourceClient?.onLoadFinished(this, url)
    }

    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        Log.d("XWalkView", "evaluate $script")
        super.evaluateJavascript(script, resultCallback)
    }

    fun onDestroy() {
        destroy()
    }
}
