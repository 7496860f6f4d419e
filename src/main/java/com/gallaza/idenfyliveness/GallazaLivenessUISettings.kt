/*
 * Gives an app two ways to restyle the face scan: a whole ZoomCustomization, or single values that
 * GallazaLivenessUIHelper copies field by field onto a customization already set up. Each let
 * skips a null, so only what the app set is overwritten.
 */
package com.gallaza.idenfyliveness

import com.facetec.zoom.sdk.ZoomCustomization

/**
 * The caller's look for the face scan. A property left null keeps what the view model set.
 */
class GallazaLivenessUISettings {
    /**
     * In the tests a customization given here reaches ZoomSDK as the same object, with only its
     * three screen flags written.
     */
    var livenessCustomUISettings: ZoomCustomization? = null

    var livenessFeedbackBackgroundColor: Int? = null
    var livenessFrameBackgroundColor: Int? = null
    var livenessMainBackgroundColor: Int? = null
    var livenessMainForegroundColor: Int? = null
    var livenessIdentificationProgressStrokeWidth: Int? = null
    var livenessIdentificationProgressRadialOffset: Int? = null
    var livenessIdentificationProgressStrokeColor: Int? = null
    var livenessIdentificationOvalProgressColor1: Int? = null
    var livenessIdentificationOvalProgressColor2: Int? = null
}

/**
 * Writes each property that is set onto the matching part of the customization.
 */
class GallazaLivenessUIHelper(private val settings: GallazaLivenessUISettings) {

    /**
     * Must run after the defaults and after the frame and feedback objects are set, or those would
     * replace these values; feedback colour 7 and stroke width 9 change only those two fields.
     */
    fun setupCustomLiveness(customization: ZoomCustomization) {
        settings.livenessFeedbackBackgroundColor?.let { customization.feedback.backgroundColor = it }
        settings.livenessFrameBackgroundColor?.let { customization.frame.backgroundColor = it }
        settings.livenessMainBackgroundColor?.let { customization.mainBackgroundColor = it }
        settings.livenessMainForegroundColor?.let { customization.mainForegroundColor = it }
        settings.livenessIdentificationProgressStrokeWidth?.let { customization.identificationProgressStrokeWidth = it }
        settings.livenessIdentificationProgressRadialOffset?.let { customization.identificationProgressRadialOffset = it }
        settings.livenessIdentificationProgressStrokeColor?.let { customization.identificationProgressStrokeColor = it }
        settings.livenessIdentificationOvalProgressColor1?.let { customization.identificationOvalProgressColor1 = it }
        settings.livenessIdentificationOvalProgressColor2?.let { customization.identificationOvalProgressColor2 = it }
    }
}
