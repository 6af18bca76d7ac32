/*
 * Bundles a list of imported programs with the destination folder and the import preparation they
 * belong to.
 */
package com.torrotix.android

import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ImportPreparation
import com.torrotix.android.data.ImportedCncProgram

internal data class PendingImportConflict(
    val programs: List<ImportedCncProgram>,
    val destination: CncFolder,
    val preparation: ImportPreparation,
)
