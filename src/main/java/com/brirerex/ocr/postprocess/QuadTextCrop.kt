/*
 * Turns a detected four-point text box into an upright rectangular image. It fits the tightest
 * rotated rectangle around the box points, orders that rectangle's corners, and perspective-warps
 * them onto a width-by-height canvas. A strip at least 1.5 times taller than wide is then turned
 * 90 degrees counter-clockwise. Each temporary Mat is released on both success and failure, and
 * the caller owns the returned Mat.
 */
package com.brirerex.ocr.postprocess

import com.brirerex.ocr.model.OCRBox
import kotlin.math.hypot
import kotlin.math.max
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Crops a tilted OCR quad to a rectangular text strip; tall strips are rotated to horizontal.
 */
internal object QuadTextCrop {
    private const val VERTICAL_CROP_RATIO = 1.5

    fun crop(src: Mat, box: OCRBox): Mat {
        val pts = box.points.map { Point(it.x.toDouble(), it.y.toDouble()) }
        val srcPoints = MatOfPoint2f()
        val angleBox = try {
            srcPoints.fromList(pts)
            // minAreaRect fits the smallest rotated rectangle around the box points, so an uneven
            // quad is squared off before warping.
            Imgproc.minAreaRect(srcPoints)
        } finally {
            srcPoints.release()
        }

        val corners = Array(4) { Point() }
        angleBox.points(corners)
        val ordered = QuadGeometry.orderMinAreaRectPoints(corners)

        val widthTop = hypot(ordered[0].x - ordered[1].x, ordered[0].y - ordered[1].y)
        val widthBottom = hypot(ordered[2].x - ordered[3].x, ordered[2].y - ordered[3].y)
        val heightLeft = hypot(ordered[0].x - ordered[3].x, ordered[0].y - ordered[3].y)
        val heightRight = hypot(ordered[1].x - ordered[2].x, ordered[1].y - ordered[2].y)

        // Edge lengths are truncated and the longer of each pair is used, so a top edge of 99.7
        // and a bottom edge of 100.2 give 100; coerceAtLeast keeps a degenerate box at least 1
        // pixel wide and tall.
        val targetW = max(widthTop, widthBottom).toInt().coerceAtLeast(1)
        val targetH = max(heightLeft, heightRight).toInt().coerceAtLeast(1)

        val srcQuad = MatOfPoint2f()
        val transform = try {
            srcQuad.fromList(ordered)
            val dstQuad = MatOfPoint2f()
            try {
                // The destination corners assume that ordered runs top-left, top-right,
                // bottom-right, bottom-left, so the transform maps the fitted rectangle onto the
                // whole canvas.
                dstQuad.fromList(
                    listOf(
                        Point(0.0, 0.0),
                        Point(targetW.toDouble(), 0.0),
                        Point(targetW.toDouble(), targetH.toDouble()),
                        Point(0.0, targetH.toDouble()),
                    )
                )
                Imgproc.getPerspectiveTransform(srcQuad, dstQuad)
            } finally {
                dstQuad.release()
            }
        } finally {
            srcQuad.release()
        }

        val warped = try {
            Mat(targetH, targetW, CvType.CV_8UC3)
        } catch (e: Throwable) {
            transform.release()
            throw e
        }
        try {
            // BORDER_REPLICATE fills pixels that map outside the source with the nearest edge
            // pixels rather than a constant colour.
            Imgproc.warpPerspective(
                src,
                warped,
                transform,
                Size(targetW.toDouble(), targetH.toDouble()),
                Imgproc.INTER_CUBIC,
                Core.BORDER_REPLICATE,
            )
        } catch (e: Throwable) {
            warped.release()
            throw e
        } finally {
            transform.release()
        }

        // A 30-wide, 60-tall warp gives a ratio of 2.0, so it is rotated into a 60-wide, 30-tall
        // strip; warped is released once rotated and only the rotated Mat is returned.
        return if ((warped.rows().toDouble() / warped.cols().toDouble()) >= VERTICAL_CROP_RATIO) {
            val rotated = try {
                val rotatedMat = Mat()
                try {
                    Core.rotate(warped, rotatedMat, Core.ROTATE_90_COUNTERCLOCKWISE)
                    rotatedMat
                } catch (e: Throwable) {
                    rotatedMat.release()
                    throw e
                }
            } finally {
                warped.release()
            }
            rotated
        } else {
            warped
        }
    }
}
