package com.brirerex.ocr.postprocess

import com.brirerex.ocr.model.OCRBox
import com.brirerex.ocr.model.OCRPoint
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.RotatedRect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/** DBNet post-processing: probability map -> text quads in source pixels, grouped into lines. */
internal object DetPostprocessor {
    private const val MIN_SIZE = 3

    fun boxes(
        prob: FloatArray, mapH: Int, mapW: Int, srcH: Int, srcW: Int,
        thresh: Float, boxThresh: Float, unclipRatio: Float, maxCandidates: Int,
    ): List<List<OCRBox>> {
        val pred = Mat(mapH, mapW, CvType.CV_32F)
        val bitmap = Mat()
        val contours = mutableListOf<MatOfPoint>()
        val boxes = mutableListOf<OCRBox>()
        try {
            pred.put(0, 0, prob)
            Imgproc.threshold(pred, bitmap, thresh.toDouble(), 255.0, Imgproc.THRESH_BINARY)
            bitmap.convertTo(bitmap, CvType.CV_8U)
            val hierarchy = Mat()
            Imgproc.findContours(bitmap, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
            hierarchy.release()
            for (contour in contours.take(maxCandidates)) {
                val rect = minAreaRect(contour.toArray())
                if (min(rect.size.width, rect.size.height) < MIN_SIZE) continue
                if (scoreFast(pred, corners(rect)) < boxThresh) continue
                // Offsetting a rectangle by d = area * ratio / perimeter (pyclipper, round joins) and
                // taking its minAreaRect grows each side by 2d.
                val d = rect.size.area() * unclipRatio / (2 * (rect.size.width + rect.size.height))
                val grown = RotatedRect(rect.center, Size(rect.size.width + 2 * d, rect.size.height + 2 * d), rect.angle)
                if (min(grown.size.width, grown.size.height) < MIN_SIZE + 2) continue
                val pts = corners(grown).map {
                    OCRPoint(
                        (it.x / mapW * srcW).roundToInt().coerceIn(0, srcW).toFloat(),
                        (it.y / mapH * srcH).roundToInt().coerceIn(0, srcH).toFloat(),
                    )
                }
                val w = hypot(pts[0], pts[1]).toInt()
                val h = hypot(pts[0], pts[3]).toInt()
                if (w <= MIN_SIZE || h <= MIN_SIZE) continue
                boxes += OCRBox(pts)
            }
        } finally {
            contours.forEach { it.release() }
            bitmap.release()
            pred.release()
        }
        return textLines(boxes)
    }

    private fun minAreaRect(points: Array<Point>): RotatedRect {
        val m = MatOfPoint2f(*points)
        try {
            return Imgproc.minAreaRect(m)
        } finally {
            m.release()
        }
    }

    private fun corners(rect: RotatedRect): List<Point> {
        val pts = Array(4) { Point() }
        rect.points(pts)
        return QuadGeometry.orderMinAreaRectPoints(pts)
    }

    private fun hypot(a: OCRPoint, b: OCRPoint) = kotlin.math.hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble())

    /** Mean probability inside the quad (PaddleOCR box_score_fast). */
    private fun scoreFast(pred: Mat, quad: List<Point>): Double {
        val xMin = floor(quad.minOf { it.x }).toInt().coerceIn(0, pred.cols() - 1)
        val xMax = ceil(quad.maxOf { it.x }).toInt().coerceIn(0, pred.cols() - 1)
        val yMin = floor(quad.minOf { it.y }).toInt().coerceIn(0, pred.rows() - 1)
        val yMax = ceil(quad.maxOf { it.y }).toInt().coerceIn(0, pred.rows() - 1)
        val mask = Mat.zeros(yMax - yMin + 1, xMax - xMin + 1, CvType.CV_8U)
        val poly = MatOfPoint(*quad.map { Point((it.x - xMin).toInt().toDouble(), (it.y - yMin).toInt().toDouble()) }.toTypedArray())
        val roi = pred.submat(yMin, yMax + 1, xMin, xMax + 1)
        try {
            Imgproc.fillPoly(mask, listOf(poly), Scalar(1.0))
            return Core.mean(roi, mask).`val`[0]
        } finally {
            roi.release()
            poly.release()
            mask.release()
        }
    }

    /**
     * Groups the boxes into text lines, top to bottom: a box whose vertical centre lies within the
     * current line's last box joins that line. Each line runs left to right.
     */
    private fun textLines(boxes: List<OCRBox>): List<List<OCRBox>> {
        val lines = mutableListOf<MutableList<OCRBox>>()
        for (box in boxes.sortedBy { centreY(it) }) {
            val last = lines.lastOrNull()?.last()
            if (last != null && abs(centreY(box) - centreY(last)) < (last.points[3].y - last.points[0].y) / 2) {
                lines.last() += box
            } else {
                lines += mutableListOf(box)
            }
        }
        return lines.map { line -> line.sortedBy { it.points[0].x } }
    }

    private fun centreY(box: OCRBox) = (box.points[0].y + box.points[3].y) / 2
}
