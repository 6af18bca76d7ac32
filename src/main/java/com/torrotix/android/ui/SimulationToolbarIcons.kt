/*
 * Builds the simulation toolbar's glyphs as Compose ImageVectors. Each public icon is a top-level
 * property backed by `lazy`, so its builder runs on first read and later reads return the same
 * instance. All paths paint with plain black, either as a stroke for outlines or as a fill for
 * solid shapes. Zoom-in and zoom-out share one private builder that differs only in a boolean. The
 * hand and hare icons use a 30-unit-wide viewport inside a 24dp box, so they are drawn narrower
 * than their path numbers suggest.
 */
package com.torrotix.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Stroked/filled vector icons for the simulation toolbar. Each icon is a lazy delegate so
 * unused symbols cost nothing.
 */

val cncSimulationViewfinderIcon: ImageVector by lazy {
    // The viewport matches the 24x24dp size, so one path unit draws as one dp at default size.
    ImageVector.Builder(
        name = "SimulationViewfinder",
        defaultWidth = 24.0.dp,
        defaultHeight = 24.0.dp,
        viewportWidth = 24.0f,
        viewportHeight = 24.0f,
    ).apply {
        // No fill is given, so only the stroked outlines show, and the fill type has no visible
        // effect.
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.25f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathFillType = PathFillType.NonZero,
        ) {
            // Four rounded corner brackets = a viewfinder.
            moveTo(9.0f, 4.0f)
            // Each bracket arm runs 5 units from the corner (from 9 to 4), and each pair of
            // brackets leaves a 6-unit gap (9 to 15). The curve rounds the corner with a 2.4-unit
            // radius (6.4 − 4).
            lineTo(6.4f, 4.0f)
            curveTo(5.1f, 4.0f, 4.0f, 5.1f, 4.0f, 6.4f)
            lineTo(4.0f, 9.0f)
            // Each moveTo starts a separate subpath, so the four brackets stay unconnected, and
            // the Round caps give each free end a rounded tip.
            moveTo(15.0f, 4.0f)
            lineTo(17.6f, 4.0f)
            curveTo(18.9f, 4.0f, 20.0f, 5.1f, 20.0f, 6.4f)
            lineTo(20.0f, 9.0f)
            moveTo(20.0f, 15.0f)
            lineTo(20.0f, 17.6f)
            curveTo(20.0f, 18.9f, 18.9f, 20.0f, 17.6f, 20.0f)
            lineTo(15.0f, 20.0f)
            moveTo(9.0f, 20.0f)
            lineTo(6.4f, 20.0f)
            curveTo(5.1f, 20.0f, 4.0f, 18.9f, 4.0f, 17.6f)
            lineTo(4.0f, 15.0f)
        }
    }.build()
}

// Open hand outline.
val cncSimulationHandIcon: ImageVector by lazy {
    // These are the positional arguments name, default width, default height, viewport width 30
    // and viewport height 24. Because 30 units are mapped onto 24dp, x is scaled by 0.8 while y
    // stays at 1. For example, the rightmost point at x 28.65 lands near 22.9dp.
    ImageVector.Builder("SimulationHand", 24.dp, 24.dp, 30.0f, 24.0f).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.05f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // The outline starts at the lower wrist. Each finger is traced as a line up one side,
            // two curves over the tip, a line back down, and two curves through the valley to the
            // next finger.
            moveTo(7.6f, 21.0f)
            curveTo(5.4f, 19.7f, 4.25f, 17.45f, 3.95f, 14.72f)
            lineTo(3.05f, 7.7f)
            curveTo(2.9f, 6.5f, 3.55f, 5.55f, 4.55f, 5.42f)
            curveTo(5.55f, 5.28f, 6.35f, 6.05f, 6.5f, 7.25f)
            lineTo(7.15f, 12.12f)
            curveTo(7.25f, 12.85f, 7.72f, 13.35f, 8.27f, 13.28f)
            curveTo(8.82f, 13.2f, 9.18f, 12.62f, 9.1f, 11.9f)
            lineTo(8.28f, 4.75f)
            curveTo(8.15f, 3.55f, 8.82f, 2.62f, 9.82f, 2.52f)
            curveTo(10.82f, 2.42f, 11.6f, 3.25f, 11.68f, 4.45f)
            lineTo(12.13f, 11.42f)
            curveTo(12.18f, 12.15f, 12.6f, 12.68f, 13.15f, 12.65f)
            curveTo(13.7f, 12.62f, 14.1f, 12.07f, 14.08f, 11.35f)
            lineTo(13.95f, 3.22f)
            curveTo(13.93f, 2.02f, 14.65f, 1.15f, 15.65f, 1.15f)
            curveTo(16.65f, 1.15f, 17.37f, 2.05f, 17.35f, 3.25f)
            lineTo(17.22f, 11.62f)
            curveTo(17.2f, 12.35f, 17.6f, 12.9f, 18.15f, 12.95f)
            curveTo(18.7f, 13.0f, 19.13f, 12.5f, 19.2f, 11.78f)
            lineTo(19.52f, 5.02f)
            curveTo(19.58f, 3.82f, 20.35f, 3.02f, 21.35f, 3.08f)
            curveTo(22.35f, 3.15f, 23.02f, 4.05f, 22.95f, 5.25f)
            lineTo(22.52f, 11.22f)
            curveTo(22.47f, 11.92f, 22.82f, 12.43f, 23.35f, 12.52f)
            curveTo(23.88f, 12.62f, 24.33f, 12.22f, 24.48f, 11.55f)
            lineTo(25.08f, 8.85f)
            curveTo(25.33f, 7.7f, 26.25f, 7.05f, 27.18f, 7.3f)
            curveTo(28.12f, 7.55f, 28.65f, 8.58f, 28.3f, 9.7f)
            lineTo(26.35f, 15.72f)
            curveTo(25.5f, 18.42f, 23.85f, 20.52f, 21.5f, 21.65f)
            // The last curve already ends at the starting point. close() then joins the ends with
            // a Round join instead of leaving two caps.
            curveTo(17.85f, 23.4f, 10.8f, 23.03f, 7.6f, 21.0f)
            close()
        }
    }.build()
}

// Filled four-way move arrow.
val cncSimulationPanIcon: ImageVector by lazy {
    // This shape is filled rather than stroked, so the stroke width of 0 and the cap and join
    // settings do not change what is drawn.
    ImageVector.Builder("SimulationPan", 24.dp, 24.dp, 24.0f, 24.0f).apply {
        // Plus-shaped shaft with an arrowhead on each end.
        path(
            fill = SolidColor(Color.Black),
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            pathFillType = PathFillType.NonZero,
        ) {
            // This is one closed 24-point polygon that starts at the top tip. Each arrowhead is
            // 8.4 units wide (7.8 to 16.2) and 4.35 deep. The shaft is 2.9 units wide (10.55 to
            // 13.45). Every tip sits 10.2 units from the centre at 12.
            moveTo(12.0f, 1.8f)
            lineTo(7.8f, 6.15f)
            lineTo(10.55f, 6.15f)
            lineTo(10.55f, 10.55f)
            lineTo(6.15f, 10.55f)
            lineTo(6.15f, 7.8f)
            lineTo(1.8f, 12.0f)
            lineTo(6.15f, 16.2f)
            lineTo(6.15f, 13.45f)
            lineTo(10.55f, 13.45f)
            lineTo(10.55f, 17.85f)
            lineTo(7.8f, 17.85f)
            lineTo(12.0f, 22.2f)
            lineTo(16.2f, 17.85f)
            lineTo(13.45f, 17.85f)
            lineTo(13.45f, 13.45f)
            lineTo(17.85f, 13.45f)
            lineTo(17.85f, 16.2f)
            lineTo(22.2f, 12.0f)
            lineTo(17.85f, 7.8f)
            lineTo(17.85f, 10.55f)
            lineTo(13.45f, 10.55f)
            lineTo(13.45f, 6.15f)
            lineTo(16.2f, 6.15f)
            close()
        }
    }.build()
}

// Rotating-object icon. A sphere with two angled ring arcs.
val cncSimulationRotate3dIcon: ImageVector by lazy {
    // Stroke only: the sphere and its two arcs are outlines with no fill.
    ImageVector.Builder("SimulationRotate3d", 24.dp, 24.dp, 24.0f, 24.0f).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.85f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // Outer sphere.
            moveTo(20.0f, 12.0f)
            // Four cubic curves approximate a circle of radius 8 centred on (12, 12). Each control
            // point is offset by 4.42, which is about 0.552 × 8, the usual constant for fitting a
            // quarter circle with one cubic.
            curveTo(20.0f, 16.42f, 16.42f, 20.0f, 12.0f, 20.0f)
            curveTo(7.58f, 20.0f, 4.0f, 16.42f, 4.0f, 12.0f)
            curveTo(4.0f, 7.58f, 7.58f, 4.0f, 12.0f, 4.0f)
            curveTo(16.42f, 4.0f, 20.0f, 7.58f, 20.0f, 12.0f)
            close()
            // Meridian arc.
            moveTo(12.0f, 4.25f)
            // The arc runs 0.25 inside the circle at each end and bulges left through controls at
            // x 8.65, so it reads as a meridian seen at an angle.
            curveTo(8.65f, 7.15f, 8.65f, 16.85f, 12.0f, 19.75f)
            // Equator arc (perpendicular).
            moveTo(4.25f, 12.0f)
            // This arc spans the same inset width, but its controls at y 15.35 bend it downward
            // into a tilted equator.
            curveTo(7.1f, 15.35f, 16.9f, 15.35f, 19.75f, 12.0f)
        }
    }.build()
}

/**
 * Both magnifier variants share the handle, the lens and the horizontal bar. When `add` is true, a
 * vertical bar is added that turns the minus into a plus.
 */
private fun simulationMagnifier(
    name: String,
    add: Boolean,
): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24.0f, 24.0f).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.15f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathFillType = PathFillType.NonZero,
        ) {
            // The handle runs diagonally from (15.8, 15.8) to the corner at (21, 21). The lens is
            // a circle of radius 6.3 centred on (10.35, 10.35).
            moveTo(15.8f, 15.8f)
            lineTo(21.0f, 21.0f)
            moveTo(16.65f, 10.35f)
            curveTo(16.65f, 13.83f, 13.83f, 16.65f, 10.35f, 16.65f)
            curveTo(6.87f, 16.65f, 4.05f, 13.83f, 4.05f, 10.35f)
            curveTo(4.05f, 6.87f, 6.87f, 4.05f, 10.35f, 4.05f)
            curveTo(13.83f, 4.05f, 16.65f, 6.87f, 16.65f, 10.35f)
            // This bar reaches 3.1 units either side of the lens centre. The optional vertical bar
            // uses the same span, so the plus sign is symmetric.
            moveTo(7.25f, 10.35f)
            lineTo(13.45f, 10.35f)
            if (add) {
                moveTo(10.35f, 7.25f)
                lineTo(10.35f, 13.45f)
            }
        }
    }.build()

/**
 * Each property is lazy and calls the helper separately, so zoom-in and zoom-out are two distinct
 * ImageVectors, each built at most once.
 */
val cncSimulationZoomInIcon: ImageVector by lazy { simulationMagnifier("SimulationZoomIn", add = true) }

val cncSimulationZoomOutIcon: ImageVector by lazy { simulationMagnifier("SimulationZoomOut", add = false) }

// Horizontal ruler with tick marks.
val cncSimulationRulerIcon: ImageVector by lazy {
    // The body is a rounded rectangle from x 2.45 to 21.55 and y 7.25 to 16.75, with corners
    // rounded by 1.85 units.
    ImageVector.Builder("SimulationRuler", 24.dp, 24.dp, 24.0f, 24.0f).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.15f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            moveTo(4.3f, 7.25f)
            lineTo(19.7f, 7.25f)
            curveTo(20.8f, 7.25f, 21.55f, 8.0f, 21.55f, 9.1f)
            lineTo(21.55f, 14.9f)
            curveTo(21.55f, 16.0f, 20.8f, 16.75f, 19.7f, 16.75f)
            lineTo(4.3f, 16.75f)
            curveTo(3.2f, 16.75f, 2.45f, 16.0f, 2.45f, 14.9f)
            lineTo(2.45f, 9.1f)
            curveTo(2.45f, 8.0f, 3.2f, 7.25f, 4.3f, 7.25f)
            // There are four ticks spaced 3.4 apart, each hanging from near the top edge. They
            // alternate long (down to y 12, 4 units) and short (down to y 10.65, 2.65 units).
            moveTo(6.2f, 8.0f)
            lineTo(6.2f, 12.0f)
            moveTo(9.6f, 8.0f)
            lineTo(9.6f, 10.65f)
            moveTo(13.0f, 8.0f)
            lineTo(13.0f, 12.0f)
            moveTo(16.4f, 8.0f)
            lineTo(16.4f, 10.65f)
        }
    }.build()
}

// Three horizontal dots.
val cncSimulationEllipsisIcon: ImageVector by lazy {
    // Three filled discs of radius 1.7 sit on y 12, centred at x 6, 12 and 18, with 6 units
    // between centres. Each disc is built from four curves.
    ImageVector.Builder("SimulationEllipsis", 24.dp, 24.dp, 24.0f, 24.0f).apply {
        path(
            fill = SolidColor(Color.Black),
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            pathFillType = PathFillType.NonZero,
        ) {
            moveTo(6.0f, 10.3f)
            curveTo(6.94f, 10.3f, 7.7f, 11.06f, 7.7f, 12.0f)
            curveTo(7.7f, 12.94f, 6.94f, 13.7f, 6.0f, 13.7f)
            curveTo(5.06f, 13.7f, 4.3f, 12.94f, 4.3f, 12.0f)
            curveTo(4.3f, 11.06f, 5.06f, 10.3f, 6.0f, 10.3f)
            close()
            moveTo(12.0f, 10.3f)
            curveTo(12.94f, 10.3f, 13.7f, 11.06f, 13.7f, 12.0f)
            curveTo(13.7f, 12.94f, 12.94f, 13.7f, 12.0f, 13.7f)
            curveTo(11.06f, 13.7f, 10.3f, 12.94f, 10.3f, 12.0f)
            curveTo(10.3f, 11.06f, 11.06f, 10.3f, 12.0f, 10.3f)
            close()
            moveTo(18.0f, 10.3f)
            curveTo(18.94f, 10.3f, 19.7f, 11.06f, 19.7f, 12.0f)
            curveTo(19.7f, 12.94f, 18.94f, 13.7f, 18.0f, 13.7f)
            curveTo(17.06f, 13.7f, 16.3f, 12.94f, 16.3f, 12.0f)
            curveTo(16.3f, 11.06f, 17.06f, 10.3f, 18.0f, 10.3f)
            close()
        }
    }.build()
}

// Hare: running body facing right with speed lines.
val cncSimulationHareIcon: ImageVector by lazy {
    // Like the hand, this icon uses a 30-unit viewport in a 24dp box, so x is drawn at 0.8 scale.
    ImageVector.Builder("SimulationHare", 24.dp, 24.dp, 30.0f, 24.0f).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.9f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // Body in one closed silhouette.
            moveTo(6.2f, 16.7f)
            // The body is one closed loop running over the back, around the head (about x 21 to
            // 25.35) and back under the belly to the start.
            curveTo(7.1f, 12.5f, 10.1f, 10.3f, 14.5f, 10.4f)
            curveTo(17.8f, 10.45f, 19.35f, 11.2f, 21.15f, 12.1f)
            curveTo(23.05f, 11.55f, 25.15f, 12.55f, 25.35f, 14.45f)
            curveTo(25.55f, 16.2f, 24.1f, 17.55f, 22.25f, 17.45f)
            curveTo(20.7f, 17.35f, 19.65f, 16.45f, 18.4f, 15.75f)
            curveTo(15.95f, 18.05f, 11.45f, 18.55f, 8.25f, 17.55f)
            curveTo(7.35f, 17.3f, 6.7f, 17.05f, 6.2f, 16.7f)
            close()
            // Large upright ears.
            moveTo(18.65f, 10.85f)
            // Each ear is an open stroke that starts at the top of the body and loops up to a
            // rounded tip near y 3. Neither ear is closed, so Round caps finish their ends.
            curveTo(16.35f, 8.8f, 13.45f, 6.05f, 11.25f, 3.75f)
            curveTo(10.7f, 3.15f, 9.65f, 3.5f, 9.85f, 4.35f)
            curveTo(10.5f, 7.05f, 12.1f, 9.2f, 13.55f, 10.45f)
            moveTo(20.15f, 11.4f)
            curveTo(19.15f, 8.7f, 17.4f, 5.25f, 16.0f, 2.95f)
            curveTo(15.6f, 2.25f, 14.55f, 2.45f, 14.55f, 3.3f)
            curveTo(14.55f, 6.25f, 15.25f, 8.75f, 16.15f, 10.55f)
            // Speed lines behind it.
            moveTo(9.15f, 17.7f)
            // The two speed lines start under the body and curve back and down to the left,
            // trailing behind the hare.
            curveTo(7.1f, 19.2f, 4.75f, 19.65f, 2.55f, 19.15f)
            moveTo(13.2f, 18.15f)
            curveTo(11.9f, 19.75f, 9.75f, 20.65f, 7.55f, 20.5f)
            // Eye.
            moveTo(24.35f, 13.75f)
            // The eye is a 0.1-unit segment. With a stroke width of 1.9 and Round caps, it draws
            // as a dot about 2 units across.
            lineTo(24.45f, 13.75f)
        }
    }.build()
}
