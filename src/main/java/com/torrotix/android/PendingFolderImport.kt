/*
 * Pairs a prepared folder import with the folder it will go under.
 */
package com.torrotix.android

import com.torrotix.android.data.CncFolder

internal data class PendingFolderImport(
    val preparation: FolderImportPreparation,
    val destinationParent: CncFolder
)
