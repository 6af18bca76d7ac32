package com.brirerex.ocr.preprocess

import android.graphics.Bitmap
import com.brirerex.ocr.util.BitmapUtils
import com.brirerex.ocr.util.ImageUtils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * DBNet preprocessing pipeline (OpenCV):
 * 1. BGR → RGB (only when imgMode is "RGB")
 * 2. Resize to multiple of 32 (limitType: min/max)
 * 3. Normalize: (pixel/255 - mean) / std
 * 4. HWC → CHW, add batch dim
 */
internal object DetPreprocessor {

    /** DBNet normalization config. */
    private object Config {
        val mean = doubleArrayOf(0.485, 0.456, 0.406)
        val std = doubleArrayOf(0.229, 0.224, 0.225)
        const val scale = 1.0 / 255.0
    }

    /**
     * Preprocess a bitmap for DBNet inference.
     *
     * @param bitmap Input image
     * @param limitSideLen Target side length for resize
     * @param limitType "min" or "max"
     * @param maxSideLimit Optional limit to prevent extreme dimensions
     * @return DetPreprocessResult with flattened CHW float array
     */
    fun preprocess(
        bitmap: Bitmap,
        limitSideLen: Int,
        limitType: String,
        maxSideLimit: Int,
        imgMode: String,
    ): DetPreprocessResult {
        val srcMat = BitmapUtils.bitmapToBGRMat(bitmap)
        try {
            return preprocess(srcMat, limitSideLen, limitType, maxSideLimit, imgMode)
        } finally {
            srcMat.release()
        }
    }

    /** Preprocess an already-loaded BGR Mat (avoids Bitmap round-trip). */
    fun preprocess(
        srcMat: Mat,
        limitSideLen: Int,
        limitType: String,
        maxSideLimit: Int,
        imgMode: String,
    ): DetPreprocessResult {
        val oriH = srcMat.rows()
        val oriW = srcMat.cols()

        // Convert to RGB only when the det input mode asks for it
        val inputMat = if (imgMode.uppercase() == "RGB") {
            val rgbMat = Mat()
            try {
                Imgproc.cvtColor(srcMat, rgbMat, Imgproc.COLOR_BGR2RGB)
                rgbMat
            } catch (e: Throwable) {
                rgbMat.release()
                throw e
            }
        } else {
            srcMat
        }

        // Resize to multiple of 32; the intermediate RGB Mat is released either way.
        val resizedMat = try {
            ImageUtils.resizeToMultipleOf32(
                inputMat,
                limitSideLen = limitSideLen,
                limitType = limitType,
                maxSideLimit = maxSideLimit,
            )
        } finally {
            // srcMat belongs to the caller, so only the converted copy is released here.
            if (inputMat !== srcMat) inputMat.release()
        }

        val resizedH = resizedMat.rows()
        val resizedW = resizedMat.cols()

        val channels = mutableListOf<Mat>()
        try {
            // Channel normalization: split → multiply by scale → subtract mean → divide by std.
            val normalizedMat = try {
                // The outer finally only frees channels, so a failed allocation must release
                // resizedMat here.
                Mat(resizedH, resizedW, CvType.CV_32FC3)
            } catch (e: Throwable) {
                resizedMat.release()
                throw e
            }
            try {
                resizedMat.convertTo(normalizedMat, CvType.CV_32F)
                Core.split(normalizedMat, channels)

                // Channel c pairs with mean[c] and std[c], so channel 0 is red only when imgMode
                // converted to RGB, otherwise blue. For a 255 pixel in channel 0: 1.0 - 0.485 =
                // 0.515, divided by 0.229 is about 2.25.
                for (c in 0 until 3) {
                    Core.multiply(channels[c], Scalar(Config.scale), channels[c])
                    Core.subtract(channels[c], Scalar(Config.mean[c]), channels[c])
                    Core.divide(channels[c], Scalar(Config.std[c]), channels[c])
                }
            } finally {
                // The split channels hold their own data, so both source Mats can go before the
                // copy-out.
                resizedMat.release()
                normalizedMat.release()
            }

            // Create CHW flat array (one 2D Mat per channel; copy each channel plane)
            val planeSize = resizedH * resizedW
            // Planes are laid out back to back; a 640x480 image gives planeSize 307200 and 921600
            // floats.
            val flatArray = FloatArray(3 * planeSize)
            val rowBuf = FloatArray(planeSize)
            for (c in 0 until 3) {
                // One buffer is reused; each get fills it with the whole channel plane.
                channels[c].get(0, 0, rowBuf)
                System.arraycopy(rowBuf, 0, flatArray, c * planeSize, planeSize)
            }

            // ratioH and ratioW receive the original height and width, not ratios.
            return DetPreprocessResult(
                data = flatArray,
                shape = longArrayOf(1, 3, resizedH.toLong(), resizedW.toLong()),
                ratioH = oriH,
                ratioW = oriW,
            )
        } finally {
            channels.forEach { it.release() }
        }
    }
}
