/*
 * Calls mainLambda290 for one captured folder and guide step. Along with them it passes a callback
 * for the imported folder name and five state holders for the folder tree, root Uri, pending
 * import, pending conflict and notice flag.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

/**
 * Folder action: forwards the captured folder, guide step and screen state to [mainLambda290].
 */

internal class MainActivityLambda290(
    private val `$folder`: CncFolder,
    private val `$guideStep`: InteractiveGuideStep,
    private val `$importedFolderName`: (Any?) -> Unit,
    private val `$importedFolderRootUri`: MutableState<String?>,
    private val `$importedFolderTree`: MutableState<CncFolder?>,
    private val `$pendingFolderImport`: MutableState<PendingFolderImport?>,
    private val `$pendingFolderImportConflict`: MutableState<PendingFolderImportConflict?>,
    private val `$usageNoticeSeen`: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * importedFolderName is a callback that accepts Any?, so its argument type is not checked. The
     * folder and guideStep stay fixed for the life of this instance.
     */
    override fun invoke() {
        mainLambda290(`$folder`, `$guideStep`, `$importedFolderName`, `$importedFolderRootUri`, `$importedFolderTree`, `$pendingFolderImport`, `$pendingFolderImportConflict`, `$usageNoticeSeen`)
    }
}
