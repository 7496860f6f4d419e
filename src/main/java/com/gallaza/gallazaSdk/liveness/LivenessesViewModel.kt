/*
 * Drives a ZoomSDK face-liveness session from an Android view model and reports its progress
 * through LiveData and single events. start applies logging options, configures the SDK key and
 * audit trail, builds the UI customization, and then initializes, and a failed initialization
 * loops back through retry up to a bounded count. The host launches ZoomVerificationActivity with
 * request code 1002 and passes the returned Intent to handleResult, which either packs the facemap
 * and audit images into a LivenessCheck or routes the failure into retry, failure or lockout
 * signals. Each public entry point first checks that GallazaLivenessHelper can be loaded and
 * silently does nothing otherwise.
 */
package com.gallaza.gallazaSdk.liveness

import android.app.Activity
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.support.v4.app.FragmentActivity
import android.util.Base64
import android.util.Log
import android.util.Pair
import com.facetec.zoom.sdk.ZoomAuditTrailType
import com.facetec.zoom.sdk.ZoomCustomization
import com.facetec.zoom.sdk.ZoomExitAnimationStyle
import com.facetec.zoom.sdk.ZoomFeedbackCustomization
import com.facetec.zoom.sdk.ZoomFrameCustomization
import com.facetec.zoom.sdk.ZoomSDK
import com.facetec.zoom.sdk.ZoomSDKStatus
import com.facetec.zoom.sdk.ZoomVerificationActivity
import com.facetec.zoom.sdk.ZoomVerificationResult
import com.facetec.zoom.sdk.ZoomVerificationStatus
import com.gallaza.gallazaSdk.helpers.SingleLiveEvent
import com.gallaza.gallazaSdk.liveness.settings.LivenessOptions
import com.gallaza.gallazaSdk.liveness.states.InitializationFailedState
import com.gallaza.gallazaSdk.liveness.states.LivenessResultState
import com.gallaza.gallazaSdk.liveness.states.LivenessState
import com.gallaza.gallazaSdk.liveness.states.RetryState
import com.gallaza.gallazaSdk.liveness.states.VerificationFailedState
import com.gallaza.idenfyliveness.GallazaLivenessHelper
import com.gallaza.idenfyliveness.GallazaLivenessUIHelper
import com.gallaza.idenfyliveness.GallazaLivenessUISettings
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfyliveness.Result
import java.io.ByteArrayOutputStream
import java.util.ArrayList

class LivenessesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Runs during construction, while the backing field is still null, so createHelper creates a
     * fresh helper when the class loads and yields null when it does not.
     */
    private var livenessHelper: GallazaLivenessHelper? = createHelper()

    init {
        checkHelper()
    }

    /**
     * Initialization outcome: the Boolean is true only when the SDK reports INITIALIZED, and the
     * String carries the status name, or is empty after retries run out.
     */
    val resultLiveData = MutableLiveData<Result<Pair<Boolean, String>>>()

    /**
     * Carries the per-session states: retry, verification failed, initialization failed, or the
     * finished LivenessResultState.
     */
    val livenessStateLiveData = MutableLiveData<LivenessState>()

    /**
     * Fired when internal or camera retries run out, when offline sessions are exceeded, or when
     * startVerification finds the device locked out.
     */
    val lockedOutEvent = SingleLiveEvent<Boolean>()
    val successEvent = SingleLiveEvent<Boolean>()

    /**
     * Counts SDK initialization attempts made through retry, capped by maxAttempts.
     */
    private var attemptCount = 0
    private val maxAttempts = 5

    /**
     * Counts internal and camera verification errors. Nothing in this class resets it, so it keeps
     * growing for the whole life of the view model.
     */
    private var retryCount = 0
    private val maxRetries = 3

    private var debugLogging = false

    private var logTag = "gallazaSDKLiveness"

    private var developerToken = ""

    /**
     * PEM key handed to ZoomSDK.setFacemapEncryptionKey in configureZoomSdk.
     */
    @Suppress("SpellCheckingInspection")
    private val publicKey = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyzEyODb/p3inHAP5S4kp\n" +
            "BTcwOdM39eI7Fmw4e1ZFako+cBTbkoSdfyHQjguVr2LPHe/bhzFZ1E5X/hdoUHd+\n" +
            "rBQUtVu9mCAgDoBOgknDqej/5iXSR3o4UL7WdiIsr7pEWbFnTRSH8hcygBC1F4oh\n" +
            "lshUbrGczhfCpx19L9OP7e5/jisTltVWYN4JHY/Jk4lw9qes+B7ds8DSny4xKHv3\n" +
            "B0Ebc9SXoYB1b/ibfrlYYKtZGFhbuLEMxuNuzt9o/cj6INykiNVXkI9xBGJIRor3\n" +
            "N8s4z8wdAkU/TBzwmKh1NC0sWDPynt6YfU5Gtdi5RSFnBdD9joDhCSCYEZ4eqXXz\n" +
            "rwIDAQAB\n" +
            "-----END PUBLIC KEY-----\n"

    /**
     * Compresses to JPEG at quality 90 and returns Base64 text. DEFAULT mode wraps lines, unlike
     * the NO_WRAP facemap. The bitmap is recycled, so callers must not use it afterwards.
     */
    private fun encodeBitmap(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()

        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)

        val encode = Base64.encodeToString(
            byteArrayOutputStream.toByteArray(), Base64.DEFAULT)

        bitmap.recycle()

        return encode
    }

    /**
     * When the caller supplies livenessCustomUISettings, that object is returned as is, with only
     * the three screen flags copied in. Neither the colors nor any of the defaults built below are
     * applied to it.
     */
    private fun buildCustomization(uiSettings: GallazaLivenessUISettings?, livenessSettings: LivenessOptions?, gallazaPrimaryColor: Int, gallazaSecondaryColor: Int): ZoomCustomization {
        val zoomCustomization = ZoomCustomization()

        // With null livenessSettings, the locked, pre-enrollment and retry screens are all turned
        // off.
        zoomCustomization.showUserLockedScreen = livenessSettings?.showStatusScreens() ?: false
        zoomCustomization.showPreEnrollmentScreen = livenessSettings?.showPreEnrollmentScreen() ?: false
        zoomCustomization.showRetryScreen = livenessSettings?.showStatusScreens() ?: false

        val customization = uiSettings?.livenessCustomUISettings

        if (customization != null) {
            customization.showUserLockedScreen = livenessSettings?.showStatusScreens() ?: false
            customization.showPreEnrollmentScreen = livenessSettings?.showPreEnrollmentScreen() ?: false
            customization.showRetryScreen = livenessSettings?.showStatusScreens() ?: false

            return customization
        }

        zoomCustomization.mainForegroundColor = gallazaPrimaryColor

        val feedbackCustom = ZoomFeedbackCustomization()
        val frameCustom = ZoomFrameCustomization()

        frameCustom.topMargin = 0
        frameCustom.sizeRatio = 1.0f

        feedbackCustom.backgroundColor = gallazaSecondaryColor

        zoomCustomization.zoomInterfaceEntryTransitionTime = 1.0

        zoomCustomization.setFrameCustomization(frameCustom)
        zoomCustomization.setFeedbackCustomization(feedbackCustom)

        zoomCustomization.setExitAnimationSuccessCustom(ZoomExitAnimationStyle.NONE)
        zoomCustomization.setExitAnimationUnsuccessCustom(ZoomExitAnimationStyle.NONE)

        // uiSettings without a custom object is applied through GallazaLivenessUIHelper. With no
        // uiSettings at all, a settings object is built from just the primary and secondary
        // colors.
        if (uiSettings != null) {
            GallazaLivenessUIHelper(uiSettings).setupCustomLiveness(zoomCustomization)
        } else {
            val settings = GallazaLivenessUISettings().apply {
                livenessFeedbackBackgroundColor = gallazaSecondaryColor

                livenessFrameBackgroundColor = gallazaPrimaryColor

                livenessIdentificationProgressStrokeWidth = 2
                livenessIdentificationProgressRadialOffset = 6

                livenessIdentificationProgressStrokeColor = gallazaSecondaryColor

                livenessMainBackgroundColor = gallazaPrimaryColor
                livenessMainForegroundColor = gallazaPrimaryColor

                livenessIdentificationOvalProgressColor1 = gallazaSecondaryColor
                livenessIdentificationOvalProgressColor2 = gallazaSecondaryColor
            }

            GallazaLivenessUIHelper(settings).setupCustomLiveness(zoomCustomization)
        }

        return zoomCustomization
    }

    /**
     * Global SDK settings. start calls this before setCustomization and initialize.
     */
    private fun configureZoomSdk() {
        ZoomSDK.setAuditTrailType(ZoomAuditTrailType.HEIGHT_640)
        ZoomSDK.setFacemapEncryptionKey(publicKey)
        ZoomSDK.setTimeBasedSessionImagesEnabled(true)
    }

    fun checkHelper() {
        if (livenessHelper == null) {
            return
        }
    }

    // Returns null when the liveness module is not on the classpath
    fun createHelper(): GallazaLivenessHelper? {
        return try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")

            if (livenessHelper == null) {
                livenessHelper = GallazaLivenessHelper()
            }

            livenessHelper
        } catch (e: Throwable) {
            null
        }
    }

    fun getDeveloperToken(): String {
        return developerToken
    }

    /**
     * Internal and camera errors are checked before retryCount is incremented. Counts 0, 1 and 2
     * post RetryState, so the fourth such error, at count 3, fires the lockout.
     */
    fun handleVerificationFailure(status: ZoomVerificationStatus) {
        when (status) {
            ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR,
            ZoomVerificationStatus.FAILED_DUE_TO_CAMERA_ERROR -> {
                // These are errors that can be retried a few time before doing a lockout
                if (retryCount < maxRetries) {
                    // Not over maxRetries yet, allow user to retry.
                    livenessStateLiveData.value = RetryState(false, null, true)
                } else {
                    // Too many retries, do a lockout.
                    lockedOutEvent.value = true
                }

                retryCount++
            }
            else -> {
                // Every other failure status posts VerificationFailedState without using up a
                // retry.
                livenessStateLiveData.value = VerificationFailedState(false, null, true)
            }
        }
    }

    /**
     * Expects the Intent returned by ZoomVerificationActivity. token is carried unchanged into the
     * LivenessCheck.
     */
    fun handleResult(token: String, intent: Intent?) {
        // Unlike createHelper, these probes catch only ClassNotFoundException, so other
        // class-loading errors propagate.
        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
        } catch (e: ClassNotFoundException) {
            return
        }

        if (intent == null) {
            return
        }

        val verifyResult = intent.getParcelableExtra<ZoomVerificationResult>("zoomsdk.signup.verifyResult")

        if (debugLogging) {
            Log.d(logTag, "livenessResultStatus: ${verifyResult.status.name}")
            Log.d(logTag, "livenessResultMessage: ${verifyResult.status}")
        }

        if (verifyResult.status == ZoomVerificationStatus.USER_PROCESSED_SUCCESSFULLY) {

            // The success event fires before encoding, and with null faceMetrics no
            // LivenessResultState is posted at all.
            successEvent.value = true

            val metrics = verifyResult.faceMetrics

            if (metrics != null) {
                // The FaceScan is base64 encoded as a string.
                val faceScanBase64 = Base64.encodeToString(metrics.zoomFacemap, Base64.NO_WRAP)

                val auditTrail = ArrayList<String>()

                // Each audit-trail bitmap is JPEG-encoded and then recycled by encodeBitmap.
                metrics.auditTrail.forEach {
                    val encoded = encodeBitmap(it)

                    auditTrail.add(encoded)
                }

                val livenessCheck = LivenessCheck(
                    token,
                    verifyResult.sessionId,
                    faceScanBase64,
                    auditTrail
                )

                livenessStateLiveData.value = LivenessResultState(true, livenessCheck, false)
            }
        } else if (verifyResult.status == ZoomVerificationStatus.OFFLINE_SESSIONS_EXCEEDED) {
            // Exceeding offline sessions locks out immediately and bypasses the retry counter.
            lockedOutEvent.value = true
        } else {
            handleVerificationFailure(verifyResult.status)
        }
    }

    fun clearSession(activity: Activity?) {
        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
        } catch (e: ClassNotFoundException) {
            return
        }

        // Runs ClearSessionRunnable off the calling thread on AsyncTask's shared executor.
        AsyncTask.execute(ClearSessionRunnable(activity))
    }

    /**
     * The order matters. Logging options are overridden only when non-null, the SDK is configured,
     * and the token is stored so that retries can reuse it through getDeveloperToken. The
     * customization is set before initialize runs, which here does not launch verification.
     */
    fun start(activity: Activity?, gallazaPrimaryColor: Int, gallazaSecondaryColor: Int, gallazaExtraColor: Int,
              developerToken: String, uiSettings: GallazaLivenessUISettings?, gallazaLivenessSettings: LivenessOptions,
              debugLogging: Boolean?, logTag: String?) {

        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
        } catch (e: ClassNotFoundException) {
            return
        }

        debugLogging?.let {
            this.debugLogging = debugLogging
        }

        logTag?.let {
            this.logTag = logTag
        }

        configureZoomSdk()

        this.developerToken = developerToken

        val customization = buildCustomization(uiSettings, gallazaLivenessSettings, gallazaPrimaryColor, gallazaSecondaryColor)

        ZoomSDK.setCustomization(customization)

        initialize(activity = activity)
    }

    fun onInitialized(success: Boolean) {
    }

    /**
     * A null activity returns without initializing or retrying.
     */
    fun initialize(activity: Activity?, launchVerification: Boolean = false) {
        if (activity == null) {
            return
        }

        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
        } catch (e: ClassNotFoundException) {
            return
        }

        // The outcomes use postValue so they can be delivered from whichever thread runs the
        // callback.
        ZoomSDK.initialize(activity, developerToken, object : ZoomSDK.InitializeCallback {
            override fun onCompletion(successful: Boolean) {
                // When launching, INITIALIZED opens the verification activity and any other status
                // posts InitializationFailedState. When not launching, INITIALIZED posts
                // Pair(true, name) and OFFLINE_SESSIONS_EXCEEDED posts Pair(false, name).
                if (successful) {
                    onInitialized(true)

                    val status: ZoomSDKStatus = ZoomSDK.getStatus(activity)

                    if (launchVerification) {
                        if (status != ZoomSDKStatus.INITIALIZED) {
                            livenessStateLiveData.postValue(InitializationFailedState(true, null, false))
                            return
                        } else {
                            launchVerificationActivity(activity)
                            return
                        }
                    } else {
                        if (status == ZoomSDKStatus.INITIALIZED) {
                            resultLiveData.postValue(Result.Success(Pair(true, status.toString())))
                            return
                        } else if (status == ZoomSDKStatus.OFFLINE_SESSIONS_EXCEEDED) {
                            resultLiveData.postValue(Result.Success(Pair(false, status.toString())))
                            return
                        }
                    }
                }

                // Reached on an unsuccessful completion, or on a non-launch completion whose
                // status is neither handled case. The retry calls initialize with
                // launchVerification left false.
                retry(activity, getDeveloperToken())
            }
        })
    }

    /**
     * Attempts 0 through 4 reinitialize. At 5 the counter is reset and Pair(false, "") is posted.
     * The increment still follows, so the counter becomes 1, and the next round gets only four
     * more reinitializations.
     */
    fun retry(activity: Activity?, developerToken: String) {
        if (attemptCount < maxAttempts) {
            initialize(activity)
        } else {
            attemptCount = 0

            resultLiveData.postValue(Result.Success(Pair(false, "")))
        }

        attemptCount++
    }

    /**
     * Both status checks must pass before the activity starts. DEVICE_LOCKED_OUT or
     * OFFLINE_SESSIONS_EXCEEDED fires lockedOutEvent instead.
     */
    fun startVerification(activity: FragmentActivity) {
        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
        } catch (e: ClassNotFoundException) {
            return
        }

        if (ZoomSDK.getStatus(activity) != ZoomSDKStatus.DEVICE_LOCKED_OUT && ZoomSDK.getStatus(activity) != ZoomSDKStatus.OFFLINE_SESSIONS_EXCEEDED) {
            val verifyIntent = Intent(activity, ZoomVerificationActivity::class.java)

            // launchVerificationActivity uses the same code, so a single request code marks every
            // verification result.
            val livenessRequestCode = 1002

            activity.startActivityForResult(verifyIntent, livenessRequestCode)
        } else {
            lockedOutEvent.value = true
        }
    }

    /**
     * Skips the lockout checks. initialize calls this only after getStatus returns INITIALIZED.
     */
    fun launchVerificationActivity(activity: Activity) {
        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
        } catch (e: ClassNotFoundException) {
            return
        }

        val verifyIntent = Intent(activity, ZoomVerificationActivity::class.java)

        activity.startActivityForResult(verifyIntent, 1002)
    }
}
