/*
 * Adapts AppPreferences to a one-argument function that passes the given SimulationGestureTool to
 * setSimulationGestureTool.
 */
package com.torrotix.android

internal class SetSimulationGestureToolRef(private val receiver: AppPreferences) :
    Function1<SimulationGestureTool, Unit> {
    override fun invoke(tool: SimulationGestureTool) = receiver.setSimulationGestureTool(tool)
}
