/*
 * Turns the library's folders and programs into what the library screen shows: breadcrumb paths,
 * case-insensitive search results, a flattened tree of rows with depths, and row positions. Each
 * entry point builds a ProgramLibraryTree from the folder list to resolve children and ancestors.
 * Every ordering goes through folderComparator or programComparator, picked by the sort mode. The
 * id "library-root" marks the top: flattenTree starts there, sortedFolders pins the built-in
 * folders under it, and canNavigateToParent stops at it.
 */
package com.torrotix.android

import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.LibraryFolderKind
import com.torrotix.android.data.ProgramLibraryTree

object ProgramLibraryPresentation {
    /**
     * Joins the names from tree.ancestors with " / "; a null folderId gives an empty string.
     */
    fun path(tree: ProgramLibraryTree, folderId: String?): String =
        (folderId?.let { tree.ancestors(it) }).orEmpty().joinToString(" / ") { it.name }

    fun search(
        folders: List<CncFolder>,
        programs: List<CncProgram>,
        query: String,
        sortMode: LibrarySortMode
    ): ProgramLibrarySearchResults {
        // Lowercasing once lets each field below be matched with a case-insensitive contains; a
        // blank query returns nothing rather than everything.
        val normalized = query.trim().lowercase()
        if (normalized.isEmpty()) return ProgramLibrarySearchResults(emptyList(), emptyList())
        val tree = ProgramLibraryTree(folders)
        val matchedFolders = folders.asSequence()
            .filter { it.kind != LibraryFolderKind.ROOT }
            .filter {
                listOf(it.name, path(tree, it.id)).any { value ->
                    value.lowercase().contains(normalized)
                }
            }
            .sortedWith(folderComparator(sortMode))
            .toList()
        val matchedPrograms = programs.asSequence()
            .filter {
                // Any machine type other than TURNING gets the milling keywords, so a query such
                // as "lathe" or "mill" finds programs by machine type in English or Chinese.
                val machineKeywords = if (it.machineType.name == "TURNING") {
                    "turning lathe 车削 车床"
                } else {
                    "milling mill 铣削 铣床"
                }
                listOf(
                    it.name,
                    it.fileName,
                    it.fileExtension,
                    "." + it.fileExtension.trimStart('.'),
                    it.controller.name,
                    it.machineType.name,
                    machineKeywords,
                    path(tree, it.folderId)
                ).any { value ->
                    value.lowercase().contains(normalized)
                }
            }
            .sortedWith(programComparator(sortMode))
            .toList()
        return ProgramLibrarySearchResults(matchedFolders, matchedPrograms)
    }

    fun flattenTree(
        folders: List<CncFolder>,
        programs: List<CncProgram>,
        expandedFolderIds: Set<String>,
        sortMode: LibrarySortMode
    ): List<ProgramLibraryTreeRow> {
        val tree = ProgramLibraryTree(folders)
        val rows = mutableListOf<ProgramLibraryTreeRow>()

        // Each child folder gets a row at depth; only if expanded, its subfolders and then its own
        // programs follow directly at depth + 1.
        fun append(parentId: String, depth: Int) {
            sortedFolders(
                folders = tree.children(parentId),
                parentId = parentId,
                sortMode = sortMode
            ).forEach { folder ->
                rows += ProgramLibraryTreeRow.Folder(
                    value = folder,
                    depth = depth
                )
                if (folder.id in expandedFolderIds) {
                    append(
                        parentId = folder.id,
                        depth = depth + 1
                    )
                    programs
                        .filter { it.folderId == folder.id }
                        .sortedWith(programComparator(sortMode))
                        .forEach { program ->
                            rows += ProgramLibraryTreeRow.Program(
                                value = program,
                                depth = depth + 1
                            )
                        }
                }
            }
            // Programs directly under the root come only here, after all root folders; programs in
            // collapsed folders get no row at all.
            if (parentId == "library-root") {
                programs
                    .filter { it.folderId == parentId }
                    .sortedWith(programComparator(sortMode))
                    .forEach { program ->
                        rows += ProgramLibraryTreeRow.Program(
                            value = program,
                            depth = depth
                        )
                    }
            }
        }

        append(parentId = "library-root", depth = 0)
        return rows
    }

    fun hasChildren(
        tree: ProgramLibraryTree,
        programs: List<CncProgram>,
        folderId: String
    ): Boolean =
        tree.children(folderId).isNotEmpty() || programs.any { it.folderId == folderId }

    fun locateIndex(
        targetProgramId: String,
        displayMode: LibraryDisplayMode,
        childFolders: List<CncFolder>,
        visiblePrograms: List<CncProgram>,
        treeRows: List<ProgramLibraryTreeRow>
    ): Int =
        if (displayMode == LibraryDisplayMode.TREE) {
            // Only program rows count; -1 if the program has no visible row.
            treeRows.indexOfFirst {
                it is ProgramLibraryTreeRow.Program && it.value.id == targetProgramId
            }
        } else {
            // List rows are the child folders followed by the visible programs, so the program at
            // index 2 after 3 folders sits at row 5.
            val programIndex = visiblePrograms.indexOfFirst { it.id == targetProgramId }
            if (programIndex < 0) -1 else childFolders.size + programIndex
        }

    /**
     * Going up is offered only in list mode, below the root, and when a parent id is known.
     */
    fun canNavigateToParent(
        displayMode: LibraryDisplayMode,
        currentFolderId: String,
        parentFolderId: String?
    ): Boolean =
        displayMode == LibraryDisplayMode.LIST &&
            currentFolderId != "library-root" &&
            parentFolderId != null

    /**
     * NAME sorts by lowercased name ascending; any other mode puts the largest updatedAt first.
     */
    fun folderComparator(sortMode: LibrarySortMode): Comparator<CncFolder> =
        if (sortMode == LibrarySortMode.NAME) {
            compareBy<CncFolder> { it.name.lowercase() }
        } else {
            compareByDescending { it.updatedAt }
        }

    /**
     * Same rule as for folders, but keyed on fileName.
     */
    fun programComparator(sortMode: LibrarySortMode): Comparator<CncProgram> =
        if (sortMode == LibrarySortMode.NAME) {
            compareBy<CncProgram> { it.fileName.lowercase() }
        } else {
            compareByDescending { it.updatedAt }
        }

    private val rootOrder = listOf(
        "library-samples",
        "library-my-programs",
        "library-scanned",
        "library-trash"
    )

    fun sortedFolders(
        folders: List<CncFolder>,
        parentId: String,
        sortMode: LibrarySortMode
    ): List<CncFolder> {
        val comparator = folderComparator(sortMode)
        return if (parentId == "library-root") {
            // Built-in root folders keep a fixed order; any other folder goes after them
            val order = compareBy<CncFolder> {
                // Ids missing from rootOrder map to Int.MAX_VALUE, so library-trash (index 3)
                // still precedes any other folder, and ties fall back to the mode's comparator.
                rootOrder.indexOf(it.id).takeIf { value -> value >= 0 } ?: Int.MAX_VALUE
            }
            folders.sortedWith(order.then(comparator))
        } else {
            folders.sortedWith(comparator)
        }
    }
}
