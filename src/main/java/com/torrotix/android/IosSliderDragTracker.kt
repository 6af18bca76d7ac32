/*
 * Turns one press-and-drag gesture into slider values, reporting each move and then a single
 * finish once no pointer is pressed.
 */
package com.torrotix.android

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.trackIosSliderDrag(
    inset: Float,
    usableWidth: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    rangeLength: Float,
    currentOnValueChange: State<(Float) -> Unit>,
    currentOnValueChangeFinished: State<() -> Unit>
) {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.filter { it.pressed }.firstOrNull()?.let {
            // For example, inset 10, usableWidth 200 and x 110 give a fraction of 0.5, which is 50
            // on 0..100; positions past either end clamp to the range ends.
            val value = valueRange.start + rangeLength * ((it.position.x - inset) / usableWidth).coerceIn(0f, 1f)
            currentOnValueChange.value(value)
        }
        // Pressed changes are consumed so other gesture handlers skip them.
        event.changes.filter { it.pressed }.forEach { it.consume() }
        if (event.changes.none { it.pressed }) {
            currentOnValueChangeFinished.value()
            return
        }
    }
}
