/*
 * Names the two outcomes CncKeyGesture.resolve can give for a touch.
 */
package com.torrotix.android.editor

internal enum class CncKeyGestureResult {
    TAP,
    ALTERNATE,
}
