/*
 * Wraps one AppPreferences so setSimulationFontSizes can be passed around as a two-Int function
 * value.
 */
package com.torrotix.android


/** Bound setSimulationFontSizes of an AppPreferences. */
internal class SimulationFontSizesReference(private val receiver: AppPreferences) : Function2<Int, Int, Unit> {
    override fun invoke(first: Int, second: Int) = receiver.setSimulationFontSizes(first, second)
}
