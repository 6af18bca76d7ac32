/*
 * Builds stroke-only 24-unit vector icons for the references toolbar: a map holding an outline for
 * every MarkKind, plus standalone select and eraser icons. Each icon is one black, unfilled path
 * with a 1.7-unit stroke and round joins. All of them are built once, when the top-level
 * properties initialize.
 */
package com.torrotix.android.references

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

private val iconSize = 24.dp

// One outlined toolbar icon per mark kind.
val ReferenceShapeIcons: Map<MarkKind, ImageVector> = MarkKind.entries.associateWith { kind ->
    ImageVector.Builder(
        name = "Reference ${kind.name}",
        defaultWidth = iconSize,
        defaultHeight = iconSize,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder().apply {
            // Kinds caught by else still get a map entry, with an empty path, so a lookup by any
            // MarkKind finds an icon.
            when (kind) {
                MarkKind.LINE, MarkKind.ARROW, MarkKind.DOUBLE_ARROW -> {
                    // The diagonal runs from bottom-left (4,20) to top-right (20,4); the
                    // arrowheads are open L shapes seven units per leg.
                    moveTo(4f, 20f); lineTo(20f, 4f)
                    if (kind != MarkKind.LINE) { moveTo(13f, 4f); lineTo(20f, 4f); lineTo(20f, 11f) }
                    if (kind == MarkKind.DOUBLE_ARROW) { moveTo(4f, 13f); lineTo(4f, 20f); lineTo(11f, 20f) }
                }
                MarkKind.RECTANGLE, MarkKind.SQUARE -> {
                    // Vertical inset; the width always spans 3..21.
                    val inset = if (kind == MarkKind.SQUARE) 4f else 7f
                    // Rectangle inset 7 gives y 7..17, so 18 wide by 10 tall; square inset 4 gives
                    // 18 by 16.
                    moveTo(3f, inset); lineTo(21f, inset); lineTo(21f, 24f - inset); lineTo(3f, 24f - inset); close()
                }
                MarkKind.ELLIPSE, MarkKind.CIRCLE -> {
                    // Vertical control-point inset; the width always spans 3..21.
                    val inset = if (kind == MarkKind.CIRCLE) 3f else 6f
                    // Two cubics trace the top and bottom halves from (21,12); each peaks at 3 +
                    // 0.75 * inset, so the circle spans y 5.25..18.75 and the ellipse 7.5..16.5.
                    moveTo(21f, 12f); curveTo(21f, inset, 3f, inset, 3f, 12f)
                    curveTo(3f, 24f - inset, 21f, 24f - inset, 21f, 12f); close()
                }
                else -> Unit
            }
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.7f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

val ReferenceSelectIcon: ImageVector = ImageVector.Builder(
    name = "Select",
    defaultWidth = iconSize,
    defaultHeight = iconSize,
    viewportWidth = 24f,
    viewportHeight = 24f,
).addPath(
    pathData = PathBuilder().apply {
        // Closed pointer outline with its tip at (4,3) and its tail ending near (12,22).
        moveTo(4f, 3f); lineTo(4f, 19f); lineTo(8f, 15f); lineTo(12f, 22f); lineTo(15f, 20f); lineTo(11f, 13f); lineTo(18f, 13f); close()
    }.nodes,
    fill = null,
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 1.7f,
    strokeLineJoin = StrokeJoin.Round,
).build()

val ReferenceEraserIcon: ImageVector = ImageVector.Builder(
    name = "Eraser",
    defaultWidth = iconSize,
    defaultHeight = iconSize,
    viewportWidth = 24f,
    viewportHeight = 24f,
).addPath(
    pathData = PathBuilder().apply {
        moveTo(4f, 13f); lineTo(13f, 4f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(10f, 21f); close()
        // The first stroke splits the body diagonally; the second draws a base line from (12,21)
        // to (21,21).
        moveTo(8f, 9f); lineTo(16f, 17f); moveTo(12f, 21f); lineTo(21f, 21f)
    }.nodes,
    fill = null,
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 1.7f,
    strokeLineJoin = StrokeJoin.Round,
).build()
