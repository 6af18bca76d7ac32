/*
 * Back-arrow icon built once, on first access, and then reused. It is an open stroke with rounded
 * ends and joins, not a filled shape.
 */
package com.torrotix.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Stroked left chevron for back buttons.
val cncBackChevronIcon: ImageVector by lazy {
    // A 24dp icon with a 24 by 24 viewport, so one path unit is one dp.
    ImageVector.Builder("BackChevron", 24.dp, 24.dp, 24.0f, 24.0f).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.4f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // Starts at the upper right, reaches the point at (7.5, 12) on the vertical centre,
            // and returns to the lower right.
            moveTo(15.5f, 4.0f)
            lineTo(7.5f, 12.0f)
            lineTo(15.5f, 20.0f)
        }
    }.build()
}
