/*
 * Drives LivenessesViewModel under Robolectric, reading what it handed ZoomSDK from that object's
 * properties and what it told the app from four observed LiveData lists. start's outcome is posted
 * to the main looper, so tests idle it first; handleResult posts at once, so its tests assert
 * directly.
 */
package com.gallaza.gallazaSdk.liveness

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.util.Base64
import com.facetec.zoom.sdk.ZoomAuditTrailType
import com.facetec.zoom.sdk.ZoomCustomization
import com.facetec.zoom.sdk.ZoomFaceMetrics
import com.facetec.zoom.sdk.ZoomSDK
import com.facetec.zoom.sdk.ZoomVerificationActivity
import com.facetec.zoom.sdk.ZoomVerificationResult
import com.facetec.zoom.sdk.ZoomVerificationStatus
import com.gallaza.gallazaSdk.liveness.settings.LivenessOptions
import com.gallaza.gallazaSdk.liveness.states.LivenessResultState
import com.gallaza.gallazaSdk.liveness.states.LivenessState
import com.gallaza.gallazaSdk.liveness.states.RetryState
import com.gallaza.gallazaSdk.liveness.states.VerificationFailedState
import com.gallaza.idenfyliveness.GallazaLivenessUISettings
import com.gallaza.idenfyliveness.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LivenessesViewModelTest {

    /**
     * Two distinct colours show which of start's colours lands where: primary on frame, main
     * background and, unless the app sets one, main foreground; secondary on feedback and the
     * second oval colour.
     */
    private val primary = 0xFF112233.toInt()
    private val secondary = 0xFF445566.toInt()

    /**
     * JUnit builds a new instance for each test, so every test gets its own activity, view model
     * and empty lists; setup leaves the activity resumed, so the observers below are active.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val viewModel = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))
        .get(LivenessesViewModel::class.java)

    /**
     * Each list records every value its LiveData delivered, in order, so tests can check both what
     * came and how often.
     */
    private val results = ArrayList<Pair<Boolean, String>>()
    private val states = ArrayList<LivenessState>()
    private val successes = ArrayList<Boolean?>()
    private val lockOuts = ArrayList<Boolean?>()

    init {
        viewModel.resultLiveData.observe(activity, Observer {
            // Every result is expected as Result.Success holding a pair; anything else fails the
            // cast and the test.
            val pair = (it as Result.Success).data
            results.add(Pair(pair.first, pair.second))
        })
        viewModel.livenessStateLiveData.observe(activity, Observer { states.add(it!!) })
        viewModel.successEvent.observe(activity, Observer { successes.add(it) })
        viewModel.lockedOutEvent.observe(activity, Observer { lockOuts.add(it) })
    }

    /**
     * Idles after start because the licence answer is posted to the main looper; before that the
     * result has not been posted.
     */
    private fun start(uiSettings: GallazaLivenessUISettings? = null, options: LivenessOptions = LivenessOptions()) {
        viewModel.start(activity, primary, secondary, 0, "token-1", uiSettings, options, false, null)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Puts the outcome under the extra key handleResult reads, with session-1 as its id; metrics
     * default to null, as in the failure tests.
     */
    private fun scanResult(status: ZoomVerificationStatus, metrics: ZoomFaceMetrics? = null) =
        Intent().putExtra("zoomsdk.signup.verifyResult", ZoomVerificationResult(status, "session-1", metrics))

    @Test
    fun startConfiguresTheSdkWithTheDefaultThemeAndEndsInTheRetryResult() {
        start()

        // start hands the SDK the 640 audit-trail height, a PEM public key for the facemap,
        // session images on, and a theme from primary and secondary.
        assertEquals(ZoomAuditTrailType.HEIGHT_640, ZoomSDK.auditTrailType)
        assertTrue(ZoomSDK.encryptionKey!!.startsWith("-----BEGIN PUBLIC KEY-----"))
        assertTrue(ZoomSDK.sessionImagesEnabled)
        assertEquals("token-1", viewModel.getDeveloperToken())
        val customization = ZoomSDK.customization!!
        assertEquals(secondary, customization.feedback.backgroundColor)
        assertEquals(primary, customization.frame.backgroundColor)
        assertEquals(primary, customization.mainBackgroundColor)
        assertEquals(secondary, customization.identificationOvalProgressColor2)
        // The licence check refuses: after the retries exactly one (false, "").
        assertEquals(listOf(Pair(false, "")), results)
    }

    @Test
    fun callerCustomizationGetsOnlyTheThreeScreenFlags() {
        val own = ZoomCustomization()
        start(GallazaLivenessUISettings().apply { livenessCustomUISettings = own },
            LivenessOptions(statusScreens = true, preEnrollmentScreen = false))

        // With the app's own customization, statusScreens true turns on the locked and retry
        // screens and preEnrollmentScreen false turns its screen off; the 0 colour and 0f ratio
        // show no theme was written onto it.
        assertSame(own, ZoomSDK.customization)
        assertTrue(own.showUserLockedScreen && own.showRetryScreen && !own.showPreEnrollmentScreen)
        assertEquals(0, own.mainForegroundColor)
        assertEquals(0f, own.frame.sizeRatio)
    }

    @Test
    fun callerUISettingsReachTheCustomizationAndUnsetOnesKeepTheViewModels() {
        start(GallazaLivenessUISettings().apply {
            livenessFeedbackBackgroundColor = 7
            livenessIdentificationProgressStrokeWidth = 9
        })

        // The set feedback colour 7 and stroke width 9 override the theme, while
        // mainForegroundColor keeps primary and sizeRatio keeps the view model's 1.0.
        val customization = ZoomSDK.customization!!
        assertEquals(7, customization.feedback.backgroundColor)
        assertEquals(9, customization.identificationProgressStrokeWidth)
        assertEquals(primary, customization.mainForegroundColor)
        assertEquals(1.0f, customization.frame.sizeRatio)
    }

    @Test
    fun initializeTakesTheRetryPathAndDoesNothingWithoutActivity() {
        // With a null activity nothing is posted; with one, the refused licence check gives one
        // (false, "") and no scan opens, though launchVerification is true.
        viewModel.initialize(null, launchVerification = true)
        idle()
        assertTrue(results.isEmpty())

        viewModel.initialize(activity, launchVerification = true)
        idle()
        assertEquals(listOf(Pair(false, "")), results)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun bothEntriesOpenTheScanWithRequestCode1002() {
        viewModel.startVerification(activity)
        viewModel.launchVerificationActivity(activity)

        // nextStartedActivityForResult removes the start it returns, so the two passes read the
        // two entries' starts in order.
        repeat(2) {
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(ZoomVerificationActivity::class.java.name, started.intent.component!!.className)
            assertEquals(1002, started.requestCode)
        }
        assertTrue(lockOuts.isEmpty())
    }

    @Test
    fun successfulScanGivesTheLivenessCheck() {
        val bitmaps = arrayListOf(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888),
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        val facemap = byteArrayOf(1, 2, 3)
        // handleResult posts synchronously, so no idle is needed; two bitmaps become two non-empty
        // Base64 audit-trail strings.
        viewModel.handleResult("token-1", scanResult(ZoomVerificationStatus.USER_PROCESSED_SUCCESSFULLY,
            ZoomFaceMetrics(facemap, bitmaps)))

        assertEquals(listOf(true), successes)
        val check = (states.single() as LivenessResultState).livenessCheck!!
        assertEquals("token-1", check.token)
        assertEquals("session-1", check.sessionId)
        assertEquals(Base64.encodeToString(facemap, Base64.NO_WRAP), check.faceScan)
        assertEquals(2, check.auditTrail.size)
        assertTrue(check.auditTrail.all { Base64.decode(it, Base64.DEFAULT).isNotEmpty() })

        // A screen that observes anew does not get the event again.
        val again = ArrayList<Boolean?>()
        viewModel.successEvent.observe(activity, Observer { again.add(it) })
        assertTrue(again.isEmpty())
    }

    @Test
    fun failedScansRetryThreeTimesThenLockOut() {
        listOf(ZoomVerificationStatus.FAILED_DUE_TO_CAMERA_ERROR, ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR,
            ZoomVerificationStatus.FAILED_DUE_TO_CAMERA_ERROR).forEach {
            // Failures are counted across handleResult calls on the same view model, mixing camera
            // and internal errors.
            viewModel.handleResult("token-1", scanResult(it))
        }
        assertEquals(3, states.filterIsInstance<RetryState>().size)
        assertTrue(lockOuts.isEmpty())

        // The fourth failure posts a lock-out instead of a fourth RetryState.
        viewModel.handleResult("token-1", scanResult(ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR))
        assertEquals(listOf(true), lockOuts)
        assertEquals(3, states.size)
    }

    @Test
    fun otherScanOutcomes() {
        // A null intent is ignored: no state and no event.
        viewModel.handleResult("token-1", null)
        assertTrue(states.isEmpty() && successes.isEmpty() && lockOuts.isEmpty())

        viewModel.handleResult("token-1", scanResult(ZoomVerificationStatus.USER_CANCELLED))
        assertTrue(states.single() is VerificationFailedState)

        // Offline sessions exceeded locks out on its first occurrence, without the three retries.
        viewModel.handleResult("token-1", scanResult(ZoomVerificationStatus.OFFLINE_SESSIONS_EXCEEDED))
        assertEquals(listOf(true), lockOuts)

        // Success without face metrics still posts the success event but adds no state.
        viewModel.handleResult("token-1", scanResult(ZoomVerificationStatus.USER_PROCESSED_SUCCESSFULLY))
        assertEquals(listOf(true), successes)
        assertEquals(1, states.size)
    }

    @Test
    fun clearSessionDropsWhatStartHandedTheSdk() {
        start()
        viewModel.clearSession(activity)

        // AsyncTask.execute runs its tasks in order: once this one runs, the clear has run.
        val done = CountDownLatch(1)
        AsyncTask.execute { done.countDown() }
        // The ten-second bound makes a clear that never runs fail the test rather than hang it.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertNull(ZoomSDK.customization)
        assertNull(ZoomSDK.encryptionKey)
    }
}
