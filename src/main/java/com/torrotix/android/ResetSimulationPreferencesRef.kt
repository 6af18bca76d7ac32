/*
 * Adapts AppPreferences to a no-argument function calling resetSimulationPreferences on every
 * invoke.
 */
package com.torrotix.android

internal class ResetSimulationPreferencesRef(private val receiver: AppPreferences) :
    Function0<Unit> {
    override fun invoke() = receiver.resetSimulationPreferences()
}
