/*
 * Holds a folder import paused on a conflict: imported root, target parent and preparation.
 */
package com.torrotix.android

import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ImportedCncFolder

internal data class PendingFolderImportConflict(
    val root: ImportedCncFolder,
    val destinationParent: CncFolder,
    val preparation: FolderImportPreparation
)
