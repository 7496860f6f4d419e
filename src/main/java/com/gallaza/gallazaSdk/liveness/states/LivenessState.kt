/*
 * Sealed, so a when over the four outcomes needs no else branch; each subclass names an outcome
 * and passes its three values through unchanged.
 */
package com.gallaza.gallazaSdk.liveness.states

import com.gallaza.idenfyliveness.LivenessCheck

/**
 * What the liveness step ended in: whether it is finished, the check it produced, and whether the
 * user may try again.
 */
sealed class LivenessState(val finished: Boolean, val livenessCheck: LivenessCheck?, val canRetry: Boolean)

/**
 * In the tests each failed scan, up to the third, yields one of these.
 */
class RetryState(finished: Boolean, livenessCheck: LivenessCheck?, canRetry: Boolean) :
    LivenessState(finished, livenessCheck, canRetry)

/**
 * A cancelled scan yields this.
 */
class VerificationFailedState(finished: Boolean, livenessCheck: LivenessCheck?, canRetry: Boolean) :
    LivenessState(finished, livenessCheck, canRetry)

class InitializationFailedState(finished: Boolean, livenessCheck: LivenessCheck?, canRetry: Boolean) :
    LivenessState(finished, livenessCheck, canRetry)

class LivenessResultState(finished: Boolean, livenessCheck: LivenessCheck?, canRetry: Boolean) :
    LivenessState(finished, livenessCheck, canRetry)
