package com.torrotix.android.ui

import android.graphics.Color

/**
 * HSV colour palette: row 0 is a grey ramp, rows 1..5 darken towards full
 * brightness at full saturation, later rows fade saturation out.
 */
object CncColorPalette {
    /**
     * Example: row 3, column 4 gives hue 120°, saturation 1, value 0.66, while row 0, column 11 is
     * black.
     */
    fun color(row: Int, column: Int, alpha: Int = 255): Int =
        Color.HSVToColor(
            alpha,
            if (row == 0) floatArrayOf(0f, 0f, 1 - column / 11f)
            else floatArrayOf(
                column * 30f,
                if (row <= 5) 1f else (10 - row) / 5f,
                if (row <= 5) 0.15f + row * 0.17f else 1f
            )
        )
}
