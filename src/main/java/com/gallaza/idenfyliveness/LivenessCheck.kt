/*
 * In the tests token is the one given to handleResult and faceScan is the facemap in NO_WRAP
 * Base64.
 */
package com.gallaza.idenfyliveness

/**
 * A finished face scan: the facemap and each audit-trail image in Base64.
 */
data class LivenessCheck(
    val token: String,
    val sessionId: String,
    val faceScan: String,
    val auditTrail: List<String>
)

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
}
