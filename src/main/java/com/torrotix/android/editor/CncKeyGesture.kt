/*
 * Turns a key's drag distance into a tap or an alternate pick; only a mostly upward drag of at
 * least threshold, on a key with an alternate, picks the alternate.
 */
package com.torrotix.android.editor

import kotlin.math.abs

internal object CncKeyGesture {
    fun resolve(
        deltaX: Float,
        deltaY: Float,
        hasAlternate: Boolean,
        threshold: Float,
    ): CncKeyGestureResult =
        if (hasAlternate && deltaY <= -threshold && -deltaY > abs(deltaX)) {
            CncKeyGestureResult.ALTERNATE
        } else {
            CncKeyGestureResult.TAP
        }
}
