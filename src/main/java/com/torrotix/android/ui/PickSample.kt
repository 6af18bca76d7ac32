/*
 * Loads the chosen photo off the main thread and routes the result into one of two shared states.
 */
package com.torrotix.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickSample(
    context: Context,
    uri: Uri,
    sample: MutableState<Bitmap?>,
    failure: MutableState<String?>
) {
    // Any exception from loading lands in failure as its message, which may be null; sample is
    // then left unchanged.
    runCatching { withContext(Dispatchers.IO) { loadSampledBitmap(context, uri) } }
        .onSuccess { sample.value = it }
        .onFailure { failure.value = it.message }
}
