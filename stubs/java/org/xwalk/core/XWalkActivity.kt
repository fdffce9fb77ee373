// Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry serves: it renders
// nothing and runs no script. A plain Activity that calls onXWalkReady() once, when the activity is
// first up, as the runtime does after its start.
package org.xwalk.core

import android.app.Activity

abstract class XWalkActivity : Activity() {
    private var ready = false

    protected abstract fun onXWalkReady()

    override fun onResume() {
        super.onResume()
        if (!ready) {
            ready = true
            onXWalkReady()
        }
    }
}
