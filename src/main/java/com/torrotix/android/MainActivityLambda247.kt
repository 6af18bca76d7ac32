/*
 * Captures the same twelve values as MainActivityLambda246 but sends them to mainLambda247, which
 * gives one transfer a second action. Lists and the transfer are fixed at construction, while
 * transfer progress, undo and snackbar feedback pass as shared MutableState holders.
 */
package com.torrotix.android

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

/**
 * Library transfer action: forwards the captured transfer and screen state to [mainLambda247].
 */

internal class MainActivityLambda247(
    private val `$transferFeedbackSuccessKey`: PendingLibraryTransfer?,
    private val `$pendingTransfer`: MutableState<PendingLibraryTransfer?>,
    private val `$selectedLibraryFolder`: (Long?) -> Unit,
    private val `$repository`: ProgramRepository?,
    private val `$scope`: List<Long>,
    private val `$language`: AppLanguage,
    private val `$deletedPrograms`: List<CncProgram?>,
    private val `$snackbarHostState`: MutableState<SnackbarHostState>,
    private val `$snackbarSuccessKey`: MutableState<Long>,
    private val `$snackbarError`: MutableState<String?>,
    private val `$undoRecord`: MutableState<RecoveryUndoRecord?>,
    private val `$transferBusy`: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Repository is nullable and is handed on without a check. The transfer value is also nullable
     * and is passed through the same way, so mainLambda247 receives whatever was pending when this
     * object was built.
     */
    override fun invoke() {
        mainLambda247(`$transferFeedbackSuccessKey`, `$pendingTransfer`, `$selectedLibraryFolder`, `$repository`, `$scope`, `$language`, `$deletedPrograms`, `$snackbarHostState`, `$snackbarSuccessKey`, `$snackbarError`, `$undoRecord`, `$transferBusy`)
    }
}
