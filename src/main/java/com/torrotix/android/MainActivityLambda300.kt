/*
 * On every call it passes the nullable repository and the ProgramLibraryTree held in the field
 * named concreteRepository to mainLambda300. Five state holders for the imported folder and the
 * notice flag go along with them.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramLibraryTree
import com.torrotix.android.data.ProgramRepository

/**
 * Library tree action: forwards the captured repository, tree and screen state to [mainLambda300].
 */

internal class MainActivityLambda300(
    private val `$repository`: ProgramRepository?,
    private val `$usageNoticeSeen`: MutableState<Boolean>,
    private val `$concreteRepository`: ProgramLibraryTree,
    private val `$importedFolderName`: MutableState<String?>,
    private val `$importedFolderRootUri`: MutableState<String?>,
    private val `$importedFolderTree`: MutableState<CncFolder?>,
    private val `$pendingFolderImport`: MutableState<PendingFolderImport?>
) : Function0<Unit> {
    /**
     * importedFolderName and importedFolderRootUri are both MutableState<String?>, so only their
     * positions here keep them apart. A non-null tree is always passed even when repository is
     * null.
     */
    override fun invoke() {
        mainLambda300(`$repository`, `$usageNoticeSeen`, `$concreteRepository`, `$importedFolderName`, `$importedFolderRootUri`, `$importedFolderTree`, `$pendingFolderImport`)
    }
}
