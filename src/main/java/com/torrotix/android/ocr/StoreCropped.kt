/*
 * Stores a cropped bitmap through OcrImageProcessor, always as PNG, and returns its Uri.
 */
package com.torrotix.android.ocr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun storeCropped(context: Context, cropped: Bitmap): Uri {
        return OcrImageProcessor.storePrepared(context, cropped, Bitmap.CompressFormat.PNG)
    }
