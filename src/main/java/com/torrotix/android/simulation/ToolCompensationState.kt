/*
 * Holds compensation codes, offsets, turning mode and tip direction; defaults 40 and 49 apply no
 * compensation.
 */
package com.torrotix.android.simulation

data class ToolCompensationState(
    val radiusCompensation: Int = 40,
    val activeRadiusOffset: Double = 0.0,
    val lengthCompensation: Int = 49,
    val activeLengthOffset: Double = 0.0,
    val isTurning: Boolean = false,
    val latheTipDirection: Int = 9
)
