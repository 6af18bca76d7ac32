/*
 * Adapts a folder choice into a call to mainLambda240. The eleven values given at construction are
 * held unchanged, and each time a CncFolder arrives they are passed along with it in a fixed
 * order. The MutableState holders are shared with the screen, so the call can read and update
 * pending transfer, import choice, import conflict and snackbar state that the screen also
 * observes.
 */
package com.torrotix.android

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Folder-picked callback: forwards the captured screen state and the chosen folder to [mainLambda240].
 */

internal class MainActivityLambda240(
    private val `$scope`: CoroutineScope,
    private val `$pendingTransfer`: MutableState<PendingLibraryTransfer?>,
    private val `$context`: Context,
    private val `$selectedUri`: Uri?,
    private val `$program`: MutableState<CncProgram?>,
    private val `$pendingImportChoice`: MutableState<PendingImportChoice?>,
    private val `$repository`: ProgramRepository?,
    private val `$pendingImportConflict`: MutableState<PendingImportConflict?>,
    private val `$snackbarHostState`: MutableState<SnackbarHostState>,
    private val `$snackbarSuccessKey`: MutableState<Long>,
    private val `$snackbarError`: MutableState<String?>
) : Function1<CncFolder, Unit> {
    /**
     * The chosen folder goes last in the call. Scope, context, selected Uri and repository stay as
     * captured, so a Uri or repository that changes after construction is not seen by this
     * instance.
     */
    override fun invoke(targetFolder: CncFolder) {
        mainLambda240(`$scope`, `$pendingTransfer`, `$context`, `$selectedUri`, `$program`, `$pendingImportChoice`, `$repository`, `$pendingImportConflict`, `$snackbarHostState`, `$snackbarSuccessKey`, `$snackbarError`, targetFolder)
    }
}
