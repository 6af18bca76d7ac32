/*
 * Outcome of an import: counts, failures, imported file names and optional destination folder id.
 * Each instance gets a fresh random UUID event id by default, so two otherwise equal summaries
 * compare unequal.
 */
package com.torrotix.android

import java.util.UUID

internal data class ImportSummary(
    val importedCount: Int,
    val failures: List<String>,
    val importedFileNames: List<String> = emptyList(),
    val destinationFolderId: String? = null,
    val eventId: String = UUID.randomUUID().toString(),
    val importedFolderCount: Int = 0,
    val skippedFileCount: Int = 0
)
