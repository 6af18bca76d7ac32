package com.torrotix.android.ocr

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torrotix.android.AppLanguage
import com.torrotix.android.data.ProgramRepository

/**
 * Holds the same eighteen captured values as OcrScreenLambda5. The two classes differ only in
 * which action invoke runs.
 */
internal class OcrScreenLambda4(
    private val isBusy: MutableState<Boolean>,
    private val repository: ProgramRepository,
    private val pages: SnapshotStateList<Uri>,
    private val language: AppLanguage,
    private val statusText: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val sourceName: String,
    private val showDialog: MutableState<Boolean>,
    private val context: Context,
    private val selectedIndex: MutableState<Int?>,
    private val onFinished: (Boolean) -> Unit,
    private val results: SnapshotStateList<OcrStatementResult>,
    private val history: SnapshotStateList<ByteArray>,
    private val pageIndex: MutableIntState,
    private val isProcessing: MutableState<Boolean>,
    private val shouldSave: MutableState<Boolean>,
    private val retryCount: MutableIntState,
    private val progressValue: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // This is a positional call. Swapping same-typed arguments, such as statusText and
        // errorMessage or pageIndex and retryCount, still compiles but feeds the wrong state.
        ocrScreenAction4(isBusy, repository, pages, language, statusText, errorMessage, sourceName, showDialog, context, selectedIndex, onFinished, results, history, pageIndex, isProcessing, shouldSave, retryCount, progressValue)
    }
}
