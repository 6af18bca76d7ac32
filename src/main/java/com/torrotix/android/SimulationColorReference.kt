/*
 * Wraps one AppPreferences so its simulation color setter can travel as a plain function value.
 */
package com.torrotix.android


/** Bound setSimulationColor of an AppPreferences. */
internal class SimulationColorReference(private val receiver: AppPreferences) : Function2<SimulationColorRole, Int, Unit> {
    override fun invoke(role: SimulationColorRole, color: Int) = receiver.setSimulationColor(role, color)
}
