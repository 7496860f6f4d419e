/*
 * Both flags default to false; in the tests statusScreens turns on both the retry and the
 * user-locked screens.
 */
package com.gallaza.gallazaSdk.liveness.settings

/**
 * The caller's options for the face scan's own screens.
 */
class LivenessOptions(
    private val statusScreens: Boolean = false,
    private val preEnrollmentScreen: Boolean = false
) {
    fun showStatusScreens(): Boolean = statusScreens

    fun showPreEnrollmentScreen(): Boolean = preEnrollmentScreen
}
