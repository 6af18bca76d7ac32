/*
 * Holds one annotation as a list of points in units of the image width, so x runs from 0 to 1. The
 * bounding box is always recomputed from those points. Moving and resizing return edited copies
 * and leave the original unchanged. Hit-testing first undoes the mark's rotation about the box
 * center. It then tests the point against the box, an ellipse or the stroke path, depending on the
 * mark's kind.
 */
package com.torrotix.android.references

import java.util.UUID
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

data class ReferenceMark(
    val id: String = UUID.randomUUID().toString(),
    val kind: MarkKind,
    val points: List<RefPoint>,
    val color: Int = 0xFF007AFF.toInt(),
    val width: Float = 0.004f,
    val text: String = "",
    val rotation: Float = 0f,
    val fontDesign: ReferenceFontDesign = ReferenceFontDesign.SYSTEM,
    val fontWeight: Float = 600f,
    val fontName: String? = null,
) {
    val bounds: RefRect
        get() {
            // With no points, every fallback resolves to the origin, so the box becomes a
            // 0.003-wide square at (0, 0).
            val first = points.firstOrNull() ?: RefPoint(0f, 0f)
            val left = points.minOfOrNull { it.x } ?: first.x
            val top = points.minOfOrNull { it.y } ?: first.y
            // Right and bottom edges keep a minimum extent from the top-left corner.
            return RefRect(left, top, maxOf(points.maxOfOrNull { it.x } ?: left, left + 0.003f), maxOf(points.maxOfOrNull { it.y } ?: top, top + 0.003f))
        }
    fun moved(dx: Float, dy: Float) = copy(points = points.map { RefPoint(it.x + dx, it.y + dy) })
    fun resized(scale: Float): ReferenceMark {
        val bounds = bounds
        // Scales about the top-left corner of the box, which stays fixed. With left 0.2 and scale
        // 2, a point at x 0.3 moves to 0.4.
        return copy(points = points.map { RefPoint(bounds.left + (it.x - bounds.left) * scale, bounds.top + (it.y - bounds.top) * scale) })
    }
    fun contains(point: RefPoint, tolerance: Float): Boolean {
        val point = unrotate(point)
        if (kind in setOf(MarkKind.TEXT, MarkKind.RECTANGLE, MarkKind.SQUARE)) return bounds.contains(point, tolerance)
        if (kind in setOf(MarkKind.ELLIPSE, MarkKind.CIRCLE)) {
            val rectangle = bounds
            // Maps the point into unit-circle space. The half-axes are floored at 0.001, so a flat
            // ellipse cannot divide by zero. The 1.25 limit accepts points a little outside the
            // outline, and the tolerance is not used here.
            val x = (point.x - rectangle.center.x) / max(0.001f, rectangle.width / 2f)
            val y = (point.y - rectangle.center.y) / max(0.001f, rectangle.height / 2f)
            return x * x + y * y <= 1.25f
        }
        // A one-point stroke is a dot, and it is hit within half the stroke width plus the
        // tolerance.
        if (points.size == 1) return hypot((point.x - points[0].x).toDouble(), (point.y - points[0].y).toDouble()).toFloat() <= tolerance + width / 2f
        for (index in 1 until points.size) {
            val first = points[index - 1]
            val second = points[index]
            val dx = second.x - first.x
            val dy = second.y - first.y
            val lengthSquared = dx * dx + dy * dy
            // Projects the point onto the segment and clamps the result to its endpoints; a
            // zero-length segment uses its first point. For segment (0,0)-(1,0) and point (2,
            // 0.1), the parameter 2 clamps to 1, giving distance 0.1.
            val parameter = if (lengthSquared > 0f) (((point.x - first.x) * dx + (point.y - first.y) * dy) / lengthSquared).coerceIn(0f, 1f) else 0f
            val distance = hypot((point.x - first.x - parameter * dx).toDouble(), (point.y - first.y - parameter * dy).toDouble()).toFloat()
            if (distance <= width / 2f + tolerance) return true
        }
        return false
    }
    fun unrotate(p: RefPoint): RefPoint {
        // The renderer rotates by +rotation degrees about this same center. Rotating by the
        // negative maps a screen point back into the mark's own frame.
        val radians = Math.toRadians((-rotation).toDouble())
        val center = bounds.center
        val dx = p.x - center.x
        val dy = p.y - center.y
        return RefPoint(
            center.x + (dx * cos(radians) - dy * sin(radians)).toFloat(),
            center.y + (dx * sin(radians) + dy * cos(radians)).toFloat(),
        )
    }
}
