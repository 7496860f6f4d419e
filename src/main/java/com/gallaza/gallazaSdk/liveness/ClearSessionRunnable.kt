/*
 * Packs ZoomSDK.clearSession as a Runnable for an executor, keeping the activity reference until
 * it runs.
 */
package com.gallaza.gallazaSdk.liveness

import android.app.Activity
import com.facetec.zoom.sdk.ZoomSDK

/**
 * Has the face SDK drop what the session handed it. Does nothing without an activity.
 */
class ClearSessionRunnable(private val activity: Activity?) : Runnable {

    override fun run() {
        activity?.let { ZoomSDK.clearSession(it) }
    }
}
