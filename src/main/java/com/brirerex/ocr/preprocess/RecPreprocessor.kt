/*
 * Converts a list of BGR text crops into one NCHW float batch. Each crop becomes RGB, is resized
 * to height 48 with a width set by its aspect ratio and capped at 3200, and is scaled into [-1,
 * 1]. It is then zero-padded on the right to the widest crop, and its channel planes are copied
 * into one flat array. Each stage keeps its Mats in a list that a finally block releases. The
 * padded list can hold the same Mats as the normalized list, so release goes by identity to avoid
 * freeing any Mat twice.
 */
package com.brirerex.ocr.preprocess

import kotlin.math.ceil
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * SVTR_LCNet preprocessing pipeline (OpenCV):
 * 1. BGR → RGB
 * 2. Resize to fixed height=48, width proportional (max 3200)
 * 3. Normalize: (pixel/255 - 0.5) / 0.5  → range [-1, 1]
 * 4. HWC → CHW, pad to the widest crop, add batch dim
 */
internal object RecPreprocessor {

    private const val FIXED_HEIGHT = 48
    private const val MAX_IMG_W = 3200

    fun preprocessBatch(crops: List<Mat>): RecPreprocessResult {
        val rgbResized = mutableListOf<Mat>()
        val normalizedMats = mutableListOf<Mat>()
        try {
            try {
                for (crop in crops) {
                    val rgb = Mat()
                    try {
                        Imgproc.cvtColor(crop, rgb, Imgproc.COLOR_BGR2RGB)
                        val h = rgb.rows()
                        val w = rgb.cols()
                        // A zero-height crop falls back to a ratio of 1.0, which gives a
                        // 48-pixel-wide image.
                        val ratio = if (h > 0) w.toDouble() / h else 1.0

                        // Width is rounded up from the aspect ratio: a 100 by 30 crop gives
                        // ceil(48 * 3.33) = 160, while a 2000 by 20 crop would need 4800 and is
                        // squeezed to 3200.
                        val targetW = ceil(FIXED_HEIGHT * ratio).toInt().coerceAtMost(MAX_IMG_W)

                        val resized = Mat()
                        try {
                            Imgproc.resize(
                                rgb,
                                resized,
                                Size(targetW.toDouble(), FIXED_HEIGHT.toDouble()),
                                0.0,
                                0.0,
                                Imgproc.INTER_LINEAR,
                            )
                            // The resized Mat joins the list straight away, so the outer finally
                            // releases it if a later crop fails.
                            rgbResized.add(resized)
                        } catch (e: Throwable) {
                            resized.release()
                            throw e
                        }
                    } finally {
                        rgb.release()
                    }
                }

                // Normalize (pixel - 127.5) / 127.5 for each crop
                for (resized in rgbResized) {
                    val normalized = Mat(resized.rows(), resized.cols(), CvType.CV_32FC3)
                    try {
                        resized.convertTo(normalized, CvType.CV_32F)
                        // Dividing by 127.5 and then subtracting 1 equals (x - 127.5) / 127.5,
                        // which maps 0 to -1 and 255 to 1.
                        Core.divide(normalized, Scalar(127.5, 127.5, 127.5), normalized)
                        Core.subtract(normalized, Scalar(1.0, 1.0, 1.0), normalized)
                        normalizedMats.add(normalized)
                    } catch (e: Throwable) {
                        normalized.release()
                        throw e
                    }
                }
            } finally {
                rgbResized.forEach { it.release() }
            }

            // An empty crops list makes maxOf throw NoSuchElementException.
            val maxWidth =
                normalizedMats.maxOf { it.cols() }

            val paddedMats = mutableListOf<Mat>()
            try {
                for (mat in normalizedMats) {
                    if (mat.cols() == maxWidth) {
                        // Crops already at full width are reused rather than copied, so paddedMats
                        // and normalizedMats share them.
                        paddedMats.add(mat)
                    } else {
                        // Pad right side to match max width
                        val padded = Mat(FIXED_HEIGHT, maxWidth, CvType.CV_32FC3, Scalar(0.0))
                        try {
                            // The submat shares memory with padded, so copying into it fills the
                            // left columns; the zeros left on the right equal a pixel value of
                            // 127.5 once normalized.
                            val roi = padded.submat(0, FIXED_HEIGHT, 0, mat.cols())
                            try {
                                mat.copyTo(roi)
                            } finally {
                                roi.release()
                            }
                            paddedMats.add(padded)
                        } catch (e: Throwable) {
                            padded.release()
                            throw e
                        }
                    }
                }

                // Build batch: [N, 3, H, maxWidth]
                val numImages = paddedMats.size
                // Image i, channel c starts at (i * 3 + c) * pixelsPerChannel; two crops padded to
                // width 160 give planes of 7680 floats and an array of 46080.
                val pixelsPerChannel = FIXED_HEIGHT * maxWidth
                val plane = ArrayList<Mat>(3)
                try {
                    val flatArray = FloatArray(numImages * 3 * pixelsPerChannel)
                    var offset = 0
                    for (imgData in paddedMats) {
                        Core.split(imgData, plane)
                        for (c in 0 until 3) {
                            val chanBuf = FloatArray(pixelsPerChannel)
                            plane[c].get(0, 0, chanBuf)
                            System.arraycopy(chanBuf, 0, flatArray, offset, pixelsPerChannel)
                            offset += pixelsPerChannel
                        }
                        // Planes are released and cleared after each image, so the next split
                        // fills an empty list.
                        plane.forEach { it.release() }
                        plane.clear()
                    }

                    return RecPreprocessResult(
                        data = flatArray,
                        shape = longArrayOf(
                            numImages.toLong(),
                            3,
                            FIXED_HEIGHT.toLong(),
                            maxWidth.toLong(),
                        ),
                    )
                } catch (e: Throwable) {
                    plane.forEach { it.release() }
                    throw e
                }
            } finally {
                // Only Mats not shared with normalizedMats at the same index are released here,
                // because the outer finally releases the shared ones.
                paddedMats.forEachIndexed { i, mat ->
                    if (mat !== normalizedMats.getOrNull(i)) mat.release()
                }
            }
        } finally {
            normalizedMats.forEach { it.release() }
        }
    }
}
