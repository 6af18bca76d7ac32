/*
 * Result of preparing a folder import: pending root folder, failure messages and skipped-file
 * count.
 */
package com.torrotix.android

internal data class FolderImportPreparation(
    val root: PendingImportedFolder,
    val failures: List<String>,
    val skippedFileCount: Int = 0
) {
    /**
     * Recomputed from the root folder on every read, not stored.
     */
    val requiresMachineChoice: Boolean get() = root.requiresMachineChoice()
}
