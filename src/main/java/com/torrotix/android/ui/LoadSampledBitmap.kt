/*
 * Decodes an image from a content URI into a bitmap whose longer side is at most 2048 pixels. It
 * reads the stream twice: once for the bounds only, once for the pixels.
 */
package com.torrotix.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal fun loadSampledBitmap(context: Context, uri: Uri): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds the decoder only fills outWidth and outHeight and returns no bitmap.
    context.contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input, null, bounds) }
    // If the stream could not be opened or read as an image, the bounds stay unset and this throws
    // IllegalArgumentException.
    require(bounds.outWidth > 0 && bounds.outHeight > 0)
    // Halve the decode size until the longer side fits within 2048 px.
    var sample = 1
    // Example: for 4000x3000, 4000/2 = 2000 fits, so sample is 2 and the decode is 2000x1500.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
    // A new stream is opened because the first was consumed; a null stream or failed decode raises
    // IllegalStateException with the message below.
    return context.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(
            input,
            null,
            BitmapFactory.Options().apply { inSampleSize = sample }
        )
    }
        ?: error("无法读取图片 / Cannot read image")
}
