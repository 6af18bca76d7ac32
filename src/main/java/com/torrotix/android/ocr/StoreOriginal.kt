/*
 * Stores the bitmap through OcrImageProcessor without naming a format, and returns its Uri.
 */
package com.torrotix.android.ocr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun storeOriginal(context: Context, bitmap: Bitmap): Uri {
        return OcrImageProcessor.storePrepared(context, bitmap)
    }
