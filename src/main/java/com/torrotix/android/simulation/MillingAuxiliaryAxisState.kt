package com.torrotix.android.simulation

/** Positions of the auxiliary axes A, B, C, U, V and W. */
data class MillingAuxiliaryAxisState(
    val a: Double = 0.0,
    val b: Double = 0.0,
    val c: Double = 0.0,
    val u: Double = 0.0,
    val v: Double = 0.0,
    val w: Double = 0.0
) {
    companion object {
        // Returns the shared EMPTY state when no axis has a non-zero value.
        fun from(values: Map<MillingProgramAxis, Double>): MillingAuxiliaryAxisState =
            if (values.isEmpty() || values.values.all { it == 0.0 }) EMPTY
            else MillingAuxiliaryAxisState(
                a = values[MillingProgramAxis.A] ?: 0.0,
                b = values[MillingProgramAxis.B] ?: 0.0,
                c = values[MillingProgramAxis.C] ?: 0.0,
                u = values[MillingProgramAxis.U] ?: 0.0,
                v = values[MillingProgramAxis.V] ?: 0.0,
                w = values[MillingProgramAxis.W] ?: 0.0
            )

        val EMPTY = MillingAuxiliaryAxisState()
    }
}
