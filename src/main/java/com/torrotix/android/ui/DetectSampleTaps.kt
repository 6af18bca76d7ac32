/*
 * Turns taps on a displayed photo into the colour of the pixel beneath them, assuming the image is
 * drawn centred and scaled to fit the pointer area.
 */
package com.torrotix.android.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSampleTaps(
    bitmap: Bitmap,
    onColor: (Int) -> Unit,
    sample: MutableState<Bitmap?>
) {
    // Example: a 1000x500 area showing a 2000x2000 bitmap gives scale 0.25, so the image is 500
    // wide and starts at x 250, and a tap at x 250 maps to column 0.
    detectTapGestures(onTap = { offset ->
        // Map the tap from the centred, fit-scaled image back to bitmap pixels.
        val scale = minOf(size.width / bitmap.width.toFloat(), size.height / bitmap.height.toFloat())
        val x = ((offset.x - (size.width - bitmap.width * scale) / 2f) / scale).toInt()
        val y = ((offset.y - (size.height - bitmap.height * scale) / 2f) / scale).toInt()
        if (x in 0 until bitmap.width && y in 0 until bitmap.height) {
            onColor(bitmap.getPixel(x, y))
            // The shared sample state is cleared only after a hit, so taps on the empty margins
            // leave it unchanged.
            sample.value = null
        }
    })
}
