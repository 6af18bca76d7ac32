/*
 * Captures the same folder, guide step, name callback and five state holders as
 * MainActivityLambda290. It sends them to mainLambda291 instead, so one folder can carry two
 * separate actions.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

/**
 * Folder action: forwards the captured folder, guide step and screen state to [mainLambda291].
 */

internal class MainActivityLambda291(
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
     * Every call uses the folder given at construction, while the imported tree, root Uri and
     * pending import values are read through their live MutableState holders.
     */
    override fun invoke() {
        mainLambda291(`$folder`, `$guideStep`, `$importedFolderName`, `$importedFolderRootUri`, `$importedFolderTree`, `$pendingFolderImport`, `$pendingFolderImportConflict`, `$usageNoticeSeen`)
    }
}
