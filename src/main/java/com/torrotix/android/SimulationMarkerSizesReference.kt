package com.torrotix.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AppPreferences.setSimulationMarkerSizes that takes three Int arguments.
 */
internal class SimulationMarkerSizesReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    3,
    receiver,
    AppPreferences::class.java,
    "setSimulationMarkerSizes",
    "setSimulationMarkerSizes(III)V",
    0,
), Function3<Int, Int, Int, Unit> {
    /**
     * Forwards the three sizes in their given order. A receiver that is not AppPreferences throws
     * ClassCastException.
     */
    override fun invoke(
        first: Int,
        second: Int,
        third: Int,
    ) {
        (receiver as AppPreferences).setSimulationMarkerSizes(first, second, third)
    }
}
