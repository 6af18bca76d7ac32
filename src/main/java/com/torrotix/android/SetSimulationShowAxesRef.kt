/*
 * Adapts AppPreferences to a Boolean function that forwards the flag to setSimulationShowAxes.
 */
package com.torrotix.android

internal class SetSimulationShowAxesRef(private val receiver: AppPreferences) :
    Function1<Boolean, Unit> {
    override fun invoke(showAxes: Boolean) = receiver.setSimulationShowAxes(showAxes)
}
