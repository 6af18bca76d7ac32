package com.brirerex.ocr.postprocess

import org.opencv.core.Point

internal object QuadGeometry {
    /** Orders minAreaRect corners as top-left, top-right, bottom-right, bottom-left (PaddleOCR get_mini_boxes). */
    fun orderMinAreaRectPoints(corners: Array<Point>): List<Point> {
        val s = corners.sortedBy { it.x }
        val (tl, bl) = if (s[1].y > s[0].y) s[0] to s[1] else s[1] to s[0]
        val (tr, br) = if (s[3].y > s[2].y) s[2] to s[3] else s[3] to s[2]
        return listOf(tl, tr, br, bl)
    }
}
