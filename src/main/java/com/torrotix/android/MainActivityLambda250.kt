/*
 * Turns a machine choice into a call to mainLambda250, passing the eight captured values first and
 * the MachineType last. pendingFolderImport is a plain nullable value, so it reflects the import
 * that was pending when the object was built. The other folder and notice fields are shared
 * MutableState holders.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramRepository

/**
 * Machine-type callback for a folder import: forwards the captured state and the chosen machine to [mainLambda250].
 */

internal class MainActivityLambda250(
    private val `$pendingFolderImport`: PendingFolderImport?,
    private val `$importedFolderTree`: MutableState<CncFolder?>,
    private val `$repository`: ProgramRepository?,
    private val `$importedFolderRootUri`: MutableState<String?>,
    private val `$pendingFolderImportConflict`: MutableState<PendingFolderImportConflict?>,
    private val `$usageNoticeSeen`: MutableState<Boolean>,
    private val `$pendingUpdateNotice`: MutableState<UpdateNotice?>,
    private val `$showUsageNotice`: MutableState<Boolean>
) : Function1<MachineType, Unit> {
    /**
     * usageNoticeSeen and showUsageNotice are both MutableState<Boolean>. Only their position, not
     * their type, keeps them from being swapped in this call.
     */
    override fun invoke(machine: MachineType) {
        mainLambda250(`$pendingFolderImport`, `$importedFolderTree`, `$repository`, `$importedFolderRootUri`, `$pendingFolderImportConflict`, `$usageNoticeSeen`, `$pendingUpdateNotice`, `$showUsageNotice`, machine)
    }
}
