/*
 * Adapts AppPreferences to a no-argument function calling dismissSimulationGestureHint on every
 * invoke.
 */
package com.torrotix.android

internal class DismissSimulationGestureHintRef(private val receiver: AppPreferences) :
    Function0<Unit> {
    override fun invoke() = receiver.dismissSimulationGestureHint()
}
