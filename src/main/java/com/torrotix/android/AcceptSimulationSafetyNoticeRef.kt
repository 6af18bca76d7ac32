/*
 * Adapts AppPreferences to a no-argument function calling acceptSimulationSafetyNotice on every
 * invoke.
 */
package com.torrotix.android

internal class AcceptSimulationSafetyNoticeRef(private val receiver: AppPreferences) :
    Function0<Unit> {
    override fun invoke() = receiver.acceptSimulationSafetyNotice()
}
