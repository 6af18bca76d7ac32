/*
 * Immutable record of an active slot and two sets of slot numbers.
 */
package com.torrotix.android.simulation

data class CoordinateProgramSnapshot(
    val activeSlot: Int,
    val selectedSlots: Set<Int>,
    val programWriteSlots: Set<Int>
)
