package com.torrotix.android

import com.torrotix.android.data.ImportedCncCandidate

/**
 * Recursive tree: both lists default empty, so a leaf needs only a name.
 */
internal data class PendingImportedFolder(
    val name: String,
    val candidates: List<ImportedCncCandidate> = emptyList(),
    val children: List<PendingImportedFolder> = emptyList(),
) {
    /** True if a file anywhere in the tree has no detected machine type. */
    fun requiresMachineChoice(): Boolean =
        candidates.any { it.detectedMachineType == null } || children.any { it.requiresMachineChoice() }
}
