/*
 * Each time it is invoked, with no argument of its own, it passes a captured folder import
 * conflict, possibly null, to mainLambda252. The repository and six screen state holders go along
 * with it.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramRepository

/**
 * Folder import conflict action: forwards the captured conflict and screen state to [mainLambda252].
 */

internal class MainActivityLambda252(
    private val `$conflict`: PendingFolderImportConflict?,
    private val `$importedFolderTree`: MutableState<CncFolder?>,
    private val `$repository`: ProgramRepository?,
    private val `$importedFolderName`: MutableState<String?>,
    private val `$importedFolderRootUri`: MutableState<String?>,
    private val `$pendingFolderImportConflict`: MutableState<PendingFolderImportConflict?>,
    private val `$usageNoticeSeen`: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * importedFolderName and importedFolderRootUri share the type MutableState<String?>. Swapping
     * them here would still compile but would mix up folder name and root Uri.
     */
    override fun invoke() {
        mainLambda252(`$conflict`, `$importedFolderTree`, `$repository`, `$importedFolderName`, `$importedFolderRootUri`, `$pendingFolderImportConflict`, `$usageNoticeSeen`)
    }
}
