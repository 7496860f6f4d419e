/*
 * Walks an app through the view model: the screen builds it with the AndroidViewModelFactory and
 * observes its four LiveData, then the test calls start and startVerification, returns a scan
 * result and ends with clearSession. The result only comes back because the screen forwards
 * request code 1002 to handleResult.
 */
package com.gallaza.gallazaSdk.liveness

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.support.v4.app.FragmentActivity
import com.facetec.zoom.sdk.ZoomFaceMetrics
import com.facetec.zoom.sdk.ZoomVerificationResult
import com.facetec.zoom.sdk.ZoomVerificationStatus
import com.gallaza.gallazaSdk.liveness.settings.LivenessOptions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app's part: its screen gets the view model, starts the face scan and takes its result. */
@RunWith(RobolectricTestRunner::class)
class LivenessExample {

    /**
     * The lazy delegate waits until first use, which comes after setup has attached the activity
     * to its application.
     */
    class ScanScreen : FragmentActivity() {
        val viewModel: LivenessesViewModel by lazy {
            ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))
                .get(LivenessesViewModel::class.java)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // 1002 is the request code the tests expect both scan entries to use; other codes are
            // ignored here.
            if (requestCode == 1002) viewModel.handleResult("app-token", data)
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ScanScreen::class.java).setup().get()
        val viewModel = activity.viewModel
        viewModel.resultLiveData.observe(activity, Observer { println("result: $it") })
        viewModel.livenessStateLiveData.observe(activity, Observer {
            println("state: ${it?.javaClass?.simpleName}")
            it?.livenessCheck?.let { check ->
                println("check: token=${check.token} session=${check.sessionId} " +
                        "facemap=${check.faceScan} auditTrail=${check.auditTrail.size}")
            }
        })
        viewModel.successEvent.observe(activity, Observer { println("success: $it") })
        viewModel.lockedOutEvent.observe(activity, Observer { println("locked out: $it") })

        // The licence answer arrives on a message posted to the main looper, so start's result is
        // not there until the looper is idled below.
        viewModel.start(activity, Color.BLUE, Color.WHITE, Color.GRAY, "app-token", null,
            LivenessOptions(statusScreens = true), true, "LivenessExample")
        shadowOf(Looper.getMainLooper()).idle()
        println("after start: ${viewModel.resultLiveData.value}")

        viewModel.startVerification(activity)
        // Robolectric records the started scan screen instead of opening it, so the test can read
        // its component and request code.
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        println("started: ${started.intent.component?.className} for request ${started.requestCode}")

        val bitmaps = arrayListOf(
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val result = ZoomVerificationResult(ZoomVerificationStatus.USER_PROCESSED_SUCCESSFULLY,
            "session-1", ZoomFaceMetrics(byteArrayOf(1, 2, 3, 4), bitmaps))
        // receiveResult calls the screen's onActivityResult with this intent, so the result
        // reaches handleResult as a real scan's would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("zoomsdk.signup.verifyResult", result))

        viewModel.clearSession(activity)
        println("session cleared")
    }
}
