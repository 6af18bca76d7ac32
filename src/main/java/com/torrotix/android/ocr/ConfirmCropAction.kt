/*
 * Bundles the crop screen's state holders, source bitmap and context into one callback with no
 * arguments. Each invoke hands them all to confirmCrop in a fixed order.
 */
package com.torrotix.android.ocr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torrotix.android.AppLanguage
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance stand in for a plain lambda. The MutableState and
 * SnapshotStateList fields hold references, so confirmCrop works on the caller's live state.
 */
internal class ConfirmCropAction(
    private val pendingSources: SnapshotStateList<Uri>,
    private val scope: CoroutineScope,
    private val isPreparingCrop: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val preparedImages: SnapshotStateList<Pair<Uri, Uri>>,
    private val language: AppLanguage,
    private val bitmap: Bitmap,
    private val context: Context,
    private val boundary: MutableState<OcrCropBoundary>,
    private val cropBitmap: MutableState<Bitmap?>,
) : () -> Unit {
    /**
     * Nothing is read here. Because boundary and cropBitmap arrive as MutableState, confirmCrop
     * reads their values when invoked, not when this object was built.
     */
    override fun invoke() {
        // Arguments go by position, and several share a type, so a swap would compile.
        confirmCrop(pendingSources, scope, isPreparingCrop, error, preparedImages, language, bitmap, context, boundary, cropBitmap)
    }
}
