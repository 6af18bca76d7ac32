/*
 * Wraps one AppPreferences so setSimulationMarkerSizes can be passed around as a three-Int
 * function value.
 */
package com.torrotix.android


/** Bound setSimulationMarkerSizes of an AppPreferences. */
internal class SimulationMarkerSizesReference(private val receiver: AppPreferences) : Function3<Int, Int, Int, Unit> {
    override fun invoke(first: Int, second: Int, third: Int) = receiver.setSimulationMarkerSizes(first, second, third)
}
