/*
 * Decodes the image at the given Uri into a Bitmap via OcrImageProcessor.
 */
package com.torrotix.android.ocr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun decodeBitmap(context: Context, source: Uri): Bitmap {
        return OcrImageProcessor.decode(context, source)
    }
