/*
 * Crops a bitmap to a confirmed boundary, stores the crop and the full original, and appends the
 * pair of Uris to preparedImages. Cropping runs on the Default dispatcher and file writes on IO.
 * Cancellation is rethrown, and other failures become a localized error message. In every outcome
 * the crop preview is cleared, the handled source is dequeued and the preparing flag is reset.
 */
package com.torrotix.android.ocr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun preparePendingImages(
    language: AppLanguage,
    source: Uri?,
    bitmap: Bitmap,
    confirmedBoundary: OcrCropBoundary,
    context: Context,
    error: MutableState<String?>,
    pendingSources: SnapshotStateList<Uri>,
    cropBitmap: MutableState<Bitmap?>,
    preparedImages: SnapshotStateList<Pair<Uri, Uri>>,
    isPreparingCrop: MutableState<Boolean>
) {
    try {
        val cropped = withContext(Dispatchers.Default) { cropConfirmed(bitmap, confirmedBoundary) }
        var output: Uri? = null
        try {
            output = withContext(Dispatchers.IO) { storeCropped(context, cropped) }
            val originalOutput = withContext(Dispatchers.IO) {
                storeOriginal(context, bitmap)
            }
            preparedImages.add(requireNotNull(output) to originalOutput)
        } catch (exception: Exception) {
            // Drop the cropped file already written when a later step fails
            output?.path?.let { File(it).delete() }
            throw exception
        } finally {
            // Runs whether storing succeeded or failed, since the crop's pixels are no longer
            // needed after this block.
            cropped.recycle()
        }
    } catch (exception: CancellationException) {
        // Caught before the generic Exception handler so that a cancelled coroutine is not
        // reported as an image error.
        throw exception
    } catch (exception: Exception) {
        error.value = text(language, "Unable to prepare this image: ${exception.message}", "无法准备该图片：${exception.message}")
    } finally {
        cropBitmap.value = null
        // Removes the head only when it is this source, so a queue whose head has already changed
        // keeps its entries.
        if (source != null && pendingSources.firstOrNull() == source) {
            pendingSources.removeAt(0)
        }
        isPreparingCrop.value = false
    }
}
