package com.torrotix.android

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SimulationColorReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    2,
    receiver,
    AppPreferences::class.java,
    "setSimulationColor",
    "setSimulationColor(Lcom/torrotix/android/SimulationColorRole;I)V",
    0,
), Function2<SimulationColorRole, Int, Unit> {
    /**
     * Passes role and color straight to the bound AppPreferences. Any other receiver throws
     * ClassCastException.
     */
    override fun invoke(
        role: SimulationColorRole,
        color: Int,
    ) {
        (receiver as AppPreferences).setSimulationColor(role, color)
    }
}
