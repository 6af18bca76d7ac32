package com.torrotix.android

import com.torrotix.android.data.ImportedCncCandidate

/**
 * Recursive tree: both lists default empty, so a leaf needs only a name.
 */
private data class PendingImportedFolder(
    val name: String,
    val candidates: List<ImportedCncCandidate> = emptyList(),
    val children: List<PendingImportedFolder> = emptyList(),
)
