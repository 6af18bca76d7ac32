/*
 * Stores the starting active slot and the frames per slot. normalized resets a slot outside 0 to
 * 40 to 0, drops frames outside slots 1 to 40, and normalizes the frames that remain.
 */
package com.torrotix.android.simulation

data class ProgramCoordinateConfiguration(
    val initialActiveSlot: Int = 0,
    val frames: Map<Int, CoordinateFrame> = emptyMap(),
) {
    fun normalized(): ProgramCoordinateConfiguration = copy(
        initialActiveSlot = initialActiveSlot.takeIf { it in 0 until 41 } ?: 0,
        frames = frames
            .filterKeys { it in 1 until 41 }
            .mapValues { (_, frame) -> frame.normalized() },
    )
}
