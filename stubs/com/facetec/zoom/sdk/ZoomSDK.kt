// Stand-in for FaceTec's ZoomSDK, which no registry serves: its camera screen (a device) and its
// licence server are not rebuilt. The licence check in initialize always refuses.
package com.facetec.zoom.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable

/**
 * Each setter only stores its argument in a property that callers can read but not set, whereas
 * FaceTec's SDK applies that setting to its face scan. clearSession drops only the customization
 * and the encryption key, so the audit trail type and the session-image flag keep their last
 * values. getStatus never reads its context.
 */
object ZoomSDK {
    interface InitializeCallback {
        fun onCompletion(successful: Boolean)
    }

    // What the setters were handed, where a test can read it.
    var auditTrailType: ZoomAuditTrailType? = null
        private set
    var encryptionKey: String? = null
        private set
    var sessionImagesEnabled = false
        private set
    var customization: ZoomCustomization? = null
        private set

    fun setAuditTrailType(type: ZoomAuditTrailType) {
        auditTrailType = type
    }

    fun setFacemapEncryptionKey(key: String) {
        encryptionKey = key
    }

    fun setTimeBasedSessionImagesEnabled(enabled: Boolean) {
        sessionImagesEnabled = enabled
    }

    fun setCustomization(zoomCustomization: ZoomCustomization) {
        customization = zoomCustomization
    }

    // The licence check: no licence server answers, so it refuses, later on the main looper.
    fun initialize(context: Context, developerToken: String, callback: InitializeCallback) {
        Handler(Looper.getMainLooper()).post { callback.onCompletion(false) }
    }

    // Never initialized, since the licence check always refuses.
    fun getStatus(context: Context): ZoomSDKStatus = ZoomSDKStatus.NEVER_INITIALIZED

    // Drops what the session was handed: the customization and the encryption key.
    fun clearSession(context: Context) {
        customization = null
        encryptionKey = null
    }
}

enum class ZoomSDKStatus { NEVER_INITIALIZED, INITIALIZED, OFFLINE_SESSIONS_EXCEEDED, DEVICE_LOCKED_OUT }

enum class ZoomVerificationStatus {
    USER_PROCESSED_SUCCESSFULLY,
    USER_CANCELLED,
    OFFLINE_SESSIONS_EXCEEDED,
    FAILED_DUE_TO_INTERNAL_ERROR,
    FAILED_DUE_TO_CAMERA_ERROR
}

enum class ZoomAuditTrailType { HEIGHT_640 }

enum class ZoomExitAnimationStyle { NONE }

class ZoomFaceMetrics(val zoomFacemap: ByteArray, val auditTrail: ArrayList<Bitmap>)

class ZoomVerificationResult(
    val status: ZoomVerificationStatus,
    val sessionId: String,
    val faceMetrics: ZoomFaceMetrics?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(status.name)
        dest.writeString(sessionId)
        dest.writeByteArray(faceMetrics?.zoomFacemap)
        dest.writeTypedList(faceMetrics?.auditTrail)
    }
}

// The camera screen.
open class ZoomVerificationActivity : Activity()

class ZoomFrameCustomization {
    var topMargin = 0
    var sizeRatio = 0f
    var backgroundColor = 0
}

class ZoomFeedbackCustomization {
    var backgroundColor = 0
}

class ZoomCustomization {
    var showUserLockedScreen = true
    var showPreEnrollmentScreen = true
    var showRetryScreen = true
    var mainBackgroundColor = 0
    var mainForegroundColor = 0
    var zoomInterfaceEntryTransitionTime = 0.0
    var identificationProgressStrokeWidth = 0
    var identificationProgressRadialOffset = 0
    var identificationProgressStrokeColor = 0
    var identificationOvalProgressColor1 = 0
    var identificationOvalProgressColor2 = 0
    var frame = ZoomFrameCustomization()
        private set
    var feedback = ZoomFeedbackCustomization()
        private set
    var exitAnimationSuccess: ZoomExitAnimationStyle? = null
        private set
    var exitAnimationUnsuccess: ZoomExitAnimationStyle? = null
        private set

    fun setFrameCustomization(customization: ZoomFrameCustomization) {
        frame = customization
    }

    fun setFeedbackCustomization(customization: ZoomFeedbackCustomization) {
        feedback = customization
    }

    fun setExitAnimationSuccessCustom(style: ZoomExitAnimationStyle) {
        exitAnimationSuccess = style
    }

    fun setExitAnimationUnsuccessCustom(style: ZoomExitAnimationStyle) {
        exitAnimationUnsuccess = style
    }
}
