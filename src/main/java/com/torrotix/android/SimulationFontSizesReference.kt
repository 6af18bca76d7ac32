package com.torrotix.android

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SimulationFontSizesReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    2,
    receiver,
    AppPreferences::class.java,
    "setSimulationFontSizes",
    "setSimulationFontSizes(II)V",
    0,
), Function2<Int, Int, Unit> {
    /**
     * Forwards both sizes unchanged. The cast throws ClassCastException unless the receiver is
     * AppPreferences.
     */
    override fun invoke(
        first: Int,
        second: Int,
    ) {
        (receiver as AppPreferences).setSimulationFontSizes(first, second)
    }
}
