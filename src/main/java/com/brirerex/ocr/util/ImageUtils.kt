/*
 * Scales an OpenCV image so both sides become multiples of 32. A ratio is picked by limit type,
 * any side over maxSideLimit is clamped, and then each side is rounded to a multiple of 32, never
 * below 32.
 */
package com.brirerex.ocr.util

import kotlin.math.max
import kotlin.math.min
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

internal object ImageUtils {
    fun resizeToMultipleOf32(src: Mat, limitSideLen: Int, limitType: String, maxSideLimit: Int): Mat {
        val height = src.rows()
        val width = src.cols()

        // "resize_long" always scales the longer side to limitSideLen, "max" only shrinks and
        // "min" only enlarges; for example, 1000x500 under "max" with 960 gives 0.96.
        val ratio = when (limitType.lowercase()) {
            "resize_long" -> limitSideLen.toDouble() / max(height, width)
            "max" -> if (max(height, width) > limitSideLen) limitSideLen.toDouble() / max(height, width) else 1.0
            "min" -> if (min(height, width) < limitSideLen) limitSideLen.toDouble() / min(height, width) else 1.0
            else -> throw IllegalArgumentException("Unsupported det limit type: $limitType")
        }

        var resizedH = (height * ratio).toInt()
        var resizedW = (width * ratio).toInt()
        if (max(resizedH, resizedW) > maxSideLimit) {
            val clampRatio = maxSideLimit.toDouble() / max(resizedH, resizedW)
            resizedH = (resizedH * clampRatio).toInt()
            resizedW = (resizedW * clampRatio).toInt()
        }

        // For example, 500 / 32 = 15.625 rounds to 16, giving 512; tiny sides still get 32.
        val alignedH = max(MathUtils.roundHalfToEven(resizedH / 32.0) * 32, 32)
        val alignedW = max(MathUtils.roundHalfToEven(resizedW / 32.0) * 32, 32)
        val resized = Mat()
        try {
            Imgproc.resize(src, resized, Size(alignedW.toDouble(), alignedH.toDouble()), 0.0, 0.0, Imgproc.INTER_LINEAR)
            return resized
        } catch (e: Throwable) {
            resized.release()
            throw e
        }
    }
}
