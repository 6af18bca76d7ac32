/*
 * Builds a tree of imported programs, where each folder nests further folders in its children.
 */
package com.torrotix.android.data

data class ImportedCncFolder(
    val name: String,
    val programs: List<ImportedCncProgram> = emptyList(),
    val children: List<ImportedCncFolder> = emptyList(),
) {
    /**
     * Counts this folder and all its descendants by recursion, so a leaf gives 1 and one leaf
     * child gives 2.
     */
    val folderCount: Int get() = 1 + children.sumOf { it.folderCount }
}
