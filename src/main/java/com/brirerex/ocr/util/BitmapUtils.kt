package com.brirerex.ocr.util

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

internal object BitmapUtils {
    /** Copies the bitmap's pixels into a new 8-bit BGR Mat (alpha dropped); the caller releases it. */
    fun bitmapToBGRMat(bitmap: Bitmap): Mat {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val bytes = ByteArray(w * h * 3)
        for (i in pixels.indices) {
            val c = pixels[i]
            bytes[i * 3] = c.toByte()
            bytes[i * 3 + 1] = (c shr 8).toByte()
            bytes[i * 3 + 2] = (c shr 16).toByte()
        }
        val mat = Mat(h, w, CvType.CV_8UC3)
        mat.put(0, 0, bytes)
        return mat
    }
}
