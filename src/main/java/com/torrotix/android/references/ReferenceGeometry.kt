/*
 * Stateless helpers for drawn marks. shapeEnd squares up a drag, snapAngle pulls near-multiples of
 * 45 degrees onto them, and regularize replaces a freehand pen stroke with a rectangle, an ellipse
 * or a line when the stroke is close enough to that shape.
 */
package com.torrotix.android.references

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ReferenceGeometry {
    fun shapeEnd(
        kind: MarkKind,
        start: RefPoint,
        end: RefPoint,
    ): RefPoint {
        if (kind !in setOf(MarkKind.SQUARE, MarkKind.CIRCLE)) return end
        // Uses the larger span for both axes and keeps the drag direction: start (0,0) and end
        // (3,-1) give side 3 and end (3,-3).
        val side = maxOf(abs(end.x - start.x), abs(end.y - start.y))
        return RefPoint(
            start.x + if (end.x >= start.x) side else -side,
            start.y + if (end.y >= start.y) side else -side,
        )
    }

    fun snapAngle(degrees: Float): Float {
        val snapped = (degrees / 45f).roundToInt() * 45f
        // Snaps only within 4 degrees: 47 becomes 45, while 50 stays 50.
        return if (abs(snapped - degrees) <= 4f) snapped else degrees
    }

    fun regularize(mark: ReferenceMark): ReferenceMark {
        if (mark.kind != MarkKind.PEN || mark.points.size < 5) return mark
        val start = mark.points.first()
        val end = mark.points.last()
        val bounds = mark.bounds
        val size = hypot(bounds.width, bounds.height)
        // A stroke whose bounding-box diagonal is under 0.02 is left as drawn.
        if (size < 0.02f) return mark
        // A nearly closed stroke becomes a rectangle or an ellipse.
        if (hypot(end.x - start.x, end.y - start.y) < size * 0.18f) {
            val edgeHits =
                mark.points.count { point ->
                    min(abs(point.x - bounds.left), abs(point.x - bounds.right)) < bounds.width * 0.08f ||
                        min(abs(point.y - bounds.top), abs(point.y - bounds.bottom)) < bounds.height * 0.08f
                }
            // More than 80% of points within 8% of a bounding edge reads as a rectangle; the
            // result keeps only the top-left and bottom-right corners.
            val edges = if (edgeHits.toFloat() / mark.points.size > 0.8f) MarkKind.RECTANGLE else MarkKind.ELLIPSE
            return mark.copy(kind = edges, points = listOf(RefPoint(bounds.left, bounds.top), RefPoint(bounds.right, bounds.bottom)))
        }
        // An open stroke that stays close to its chord becomes a line.
        val dx = end.x - start.x
        val dy = end.y - start.y
        // The floor avoids dividing by zero when start and end coincide.
        val length = hypot(dx, dy).coerceAtLeast(0.0001f)
        // This is the largest perpendicular distance of any point from the line through start and
        // end, computed as a cross product over the chord length.
        val deviation =
            mark.points.maxOf { point ->
                abs(point.x * dy - point.y * dx + end.x * start.y - end.y * start.x) / length
            }
        // A deviation under 4% of the diagonal reduces the stroke to a two-point line.
        return if (deviation < size * 0.04f) mark.copy(kind = MarkKind.LINE, points = listOf(start, end)) else mark
    }
}
