/*
 * Loads OpenCV's native libraries once and caches the result. A failed load is logged and returns
 * false, so a later init call tries again.
 */
package com.brirerex.ocr.util

import android.content.Context
import android.util.Log
import org.opencv.android.OpenCVLoader

internal object OpenCVUtils {
    private var initialized = false

    fun init(context: Context): Boolean {
        if (initialized) return true
        try {
            initialized = OpenCVLoader.initLocal()
        } catch (e: UnsatisfiedLinkError) {
            Log.e("OpenCVUtils", "Failed to initialize OpenCV: ${e.message}")
        }
        return initialized
    }
}
