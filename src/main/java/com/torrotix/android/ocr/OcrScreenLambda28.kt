package com.torrotix.android.ocr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torrotix.android.AppLanguage
import kotlinx.coroutines.CoroutineScope

/**
 * Captures screen state when constructed, so the object can be passed wherever a no-argument
 * callback is expected.
 */
internal class OcrScreenLambda28(
    private val pages: SnapshotStateList<Uri>,
    private val scope: CoroutineScope,
    private val isBusy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val results: SnapshotStateList<OcrStatementResult>,
    private val language: AppLanguage,
    private val bitmap: Bitmap,
    private val context: Context,
    private val progress: MutableState<Int>,
    private val showResult: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Arguments go by position, and isBusy and showResult share a type, so a swap would
        // compile.
        ocrScreenAction28(pages, scope, isBusy, errorMessage, results, language, bitmap, context, progress, showResult)
    }
}
