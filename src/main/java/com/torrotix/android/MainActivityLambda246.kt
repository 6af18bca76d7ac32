/*
 * Holds twelve values for a library transfer action and passes them to mainLambda246, in
 * declaration order, on each call. The transfer, the id list named scope, the language and
 * deletedPrograms are fixed at construction. The snackbar fields, pendingTransfer, undoRecord and
 * transferBusy are MutableState holders the call can read and write.
 */
package com.torrotix.android

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

/**
 * Library transfer action: forwards the captured transfer and screen state to [mainLambda246].
 */

internal class MainActivityLambda246(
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
     * selectedLibraryFolder is passed as a callback that takes a nullable folder id, not as state.
     * The call can change the chosen folder only by invoking it.
     */
    override fun invoke() {
        mainLambda246(`$transferFeedbackSuccessKey`, `$pendingTransfer`, `$selectedLibraryFolder`, `$repository`, `$scope`, `$language`, `$deletedPrograms`, `$snackbarHostState`, `$snackbarSuccessKey`, `$snackbarError`, `$undoRecord`, `$transferBusy`)
    }
}
