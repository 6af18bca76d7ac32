/*
 * Crops the bitmap to the confirmed boundary using OcrImageProcessor's perspective crop.
 */
package com.torrotix.android.ocr

import android.graphics.Bitmap

internal fun cropConfirmed(bitmap: Bitmap, confirmedBoundary: OcrCropBoundary): Bitmap {
        return OcrImageProcessor.cropPerspective(bitmap, confirmedBoundary)
    }
