// Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry serves. The runtime
// calls onDownloadStart for a link that the page downloads.
package org.xwalk.core

import android.content.Context

abstract class XWalkDownloadListener(val context: Context) {
    abstract fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    )
}
