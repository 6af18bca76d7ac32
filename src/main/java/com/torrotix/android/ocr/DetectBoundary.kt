/*
 * Asks OcrImageProcessor for a starting crop boundary detected in the bitmap.
 */
package com.torrotix.android.ocr

import android.graphics.Bitmap

internal fun detectBoundary(bitmap: Bitmap): OcrCropBoundary {
        return OcrImageProcessor.detectInitialBoundary(bitmap)
    }
