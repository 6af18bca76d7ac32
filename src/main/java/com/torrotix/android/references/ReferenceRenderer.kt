/*
 * Draws a bitmap and its marks on a canvas scaled so one unit equals the image width. draw paints
 * onto any canvas the caller has set up. render checks that text fonts are valid and sizes a white
 * output bitmap to the crop. It then sets the scale and translation so that draw's output lands
 * inside the crop. Each mark is drawn in its own save/restore block, rotated about its box center.
 */
package com.torrotix.android.references

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

object ReferenceRenderer {
    fun draw(canvas: Canvas, image: Bitmap, project: ReferenceProject) {
        canvas.drawBitmap(image, 0f, 0f, null)
        // After this scale, normalized coordinates and stroke widths become image pixels.
        val scale = image.width.toFloat()
        canvas.save()
        canvas.scale(scale, scale)
        project.marks.forEach { mark ->
            val rectangle = mark.bounds
            val center = rectangle.center
            canvas.save()
            canvas.rotate(mark.rotation, center.x, center.y)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = mark.color
                strokeWidth = mark.width
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            // Every mark needs at least one point, because first() and last() throw on an empty
            // list.
            val first = mark.points.first()
            val second = mark.points.last()
            when (mark.kind) {
                MarkKind.PEN -> {
                    val path = Path().apply {
                        moveTo(first.x, first.y)
                        mark.points.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    // A path holding only moveTo draws nothing, so a single point is drawn as a
                    // dot with the round cap.
                    if (mark.points.size == 1) canvas.drawPoint(first.x, first.y, paint) else canvas.drawPath(path, paint)
                }
                MarkKind.LINE, MarkKind.ARROW, MarkKind.DOUBLE_ARROW -> {
                    canvas.drawLine(first.x, first.y, second.x, second.y, paint)
                    // The single arrowhead sits on the last point; a double arrow adds a second
                    // head on the first point.
                    if (mark.kind != MarkKind.LINE) drawArrow(mark, canvas, paint, second, first)
                    if (mark.kind == MarkKind.DOUBLE_ARROW) drawArrow(mark, canvas, paint, first, second)
                }
                MarkKind.RECTANGLE, MarkKind.SQUARE -> canvas.drawRect(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom, paint)
                MarkKind.ELLIPSE, MarkKind.CIRCLE -> canvas.drawOval(RectF(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom), paint)
                MarkKind.TEXT -> {
                    canvas.save()
                    // Cancels the width scale, so the text size and position below are given in
                    // pixels. The box height becomes the text size, and the baseline sits at the
                    // bottom of the box.
                    canvas.scale(1f / scale, 1f / scale)
                    paint.style = Paint.Style.FILL
                    paint.textSize = rectangle.height * scale
                    ReferenceTypography.apply(paint, mark.fontDesign, mark.fontWeight, mark.fontName)
                    canvas.drawText(mark.text, rectangle.left * scale, rectangle.bottom * scale, paint)
                    canvas.restore()
                }
            }
            canvas.restore()
        }
        canvas.restore()
    }
    private fun drawArrow(mark: ReferenceMark, canvas: Canvas, paint: Paint, tip: RefPoint, tail: RefPoint) {
        val angle = atan2((tip.y - tail.y).toDouble(), (tip.x - tail.x).toDouble()).toFloat()
        // The wings spread 0.45 radians to each side of the shaft and point back toward the tail.
        // Their length is four stroke widths, but never below 0.018; a width of 0.004 gives 0.018.
        val size = max(mark.width * 4f, 0.018f)
        listOf(-1, 1).forEach { side ->
            val wing = angle + side * 0.45f
            canvas.drawLine(tip.x, tip.y, tip.x - cos(wing) * size, tip.y - sin(wing) * size, paint)
        }
    }
    fun render(image: Bitmap, project: ReferenceProject): Bitmap {
        // Fails before any bitmap is allocated.
        if (project.marks.any { it.kind == MarkKind.TEXT && !ReferenceTypography.valid(it) }) {
            throw IllegalArgumentException("A font is unavailable or lacks glyphs. Choose an available font before saving. / 字体不可用或缺少字形，请选择可用字体后保存。")
        }
        val crop = project.crop ?: RefRect(0f, 0f, 1f, image.height.toFloat() / image.width)
        require(crop.width > 0.001f && crop.height > 0.001f)
        // The longer crop side is capped at 4096 pixels and never exceeds the image's own
        // resolution. For a 6000×4500 image with no crop, the scale is min(4096, 6000), giving a
        // 4096×3072 output.
        val scale = min(4096f / maxOf(crop.width, crop.height), image.width.toFloat())
        val output = Bitmap.createBitmap(max(1, (crop.width * scale).roundToInt()), max(1, (crop.height * scale).roundToInt()), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.WHITE)
        // draw multiplies by image.width again, so this divides it out first. The translate runs
        // after the scale, so it works in image pixels and moves the crop's top-left corner to the
        // origin.
        canvas.scale(scale / image.width, scale / image.width)
        canvas.translate(-crop.left * image.width, -crop.top * image.width)
        draw(canvas, image, project)
        return output
    }
}
