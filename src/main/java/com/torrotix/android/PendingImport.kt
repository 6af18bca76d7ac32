/*
 * Pairs a prepared import with the destination folder it will be placed into.
 */
package com.torrotix.android

import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ImportPreparation

internal data class PendingImport(
    val preparation: ImportPreparation,
    val destination: CncFolder,
)
