/*
 * Answers tree questions about library folders from a fixed list indexed by id: direct children,
 * the chain of ancestors, and whether a folder lies under the sample or trash folder. Ancestor
 * walks stop at a missing parent or a repeated id, and the descendant, write and create checks are
 * built on them. The repository builds a new tree from its current folder list for each operation.
 */
package com.torrotix.android.data

class ProgramLibraryTree(folders: List<CncFolder>) {
    /**
     * With duplicate ids the last folder in the list wins.
     */
    private val byId = folders.associateBy { it.id }

    fun folder(id: String?): CncFolder? = id?.let(byId::get)
    fun children(parentFolderId: String): List<CncFolder> = byId.values.filter { it.parentFolderId == parentFolderId }

    /**
     * Walks parent links upward and returns the chain root first, ending with the folder itself;
     * an unknown id gives an empty list, and a missing parent or a cycle ends the walk.
     */
    fun ancestors(folderId: String): List<CncFolder> {
        val result = mutableListOf<CncFolder>()
        val seen = mutableSetOf<String>()
        var current = byId[folderId]
        while (current != null && seen.add(current.id)) {
            result += current
            current = current.parentFolderId?.let(byId::get)
        }
        return result.asReversed()
    }

    /**
     * The folder itself is dropped from its chain, so a folder is not its own descendant: for
     * folder x under library-trash the chain is root, trash, x, so isDescendant(x, library-trash)
     * is true but isDescendant(x, x) is false.
     */
    fun isDescendant(folderId: String, ancestorId: String): Boolean =
        ancestors(folderId).dropLast(1).any { it.id == ancestorId }

    fun isInHierarchy(folderId: String, ancestorId: String): Boolean =
        folderId == ancestorId || isDescendant(folderId, ancestorId)

    fun isInBuiltInSamples(folderId: String): Boolean = isInHierarchy(folderId, "library-samples")

    fun isInTrash(folderId: String): Boolean = isInHierarchy(folderId, "library-trash")

    /**
     * Needs an existing folder flagged isWritable that lies outside both the sample and trash
     * hierarchies.
     */
    fun isWritableProgramDestination(folderId: String): Boolean {
        folder(folderId)?.takeIf { it.isWritable } ?: return false
        return !isInBuiltInSamples(folderId) && !isInTrash(folderId)
    }

    /**
     * A ROOT folder is accepted even when it is not flagged writable.
     */
    fun isWritableImportDestination(folderId: String): Boolean {
        val candidate = folder(folderId) ?: return false
        return candidate.kind == LibraryFolderKind.ROOT || isWritableProgramDestination(folderId)
    }

    fun canCreateFolderIn(folderId: String): Boolean {
        val candidate = folder(folderId) ?: return false
        return (candidate.kind == LibraryFolderKind.ROOT || candidate.isWritable) &&
            !isInBuiltInSamples(folderId) && !isInTrash(folderId)
    }

    /**
     * Every folder strictly below folderId, not folderId itself; each check walks the ancestor
     * chain of every folder in the tree.
     */
    fun descendantsOf(folderId: String): Set<String> = byId.keys.filter { isDescendant(it, folderId) }.toSet()

    /**
     * The first folder with exactly this name in list order, or null when none matches.
     */
    fun folderIdForLegacyName(name: String): String? = byId.values.firstOrNull { it.name == name }?.id

    companion object {
        /**
         * The root plus four built-in folders whose parent is library-root.
         */
        fun defaultFolders(): List<CncFolder> = listOf(
            CncFolder(id = "library-root", name = "Program Library", kind = LibraryFolderKind.ROOT),
            CncFolder("library-samples", "Sample Programs", "library-root", LibraryFolderKind.SAMPLES),
            CncFolder("library-my-programs", "My Programs", "library-root", LibraryFolderKind.MY_PROGRAMS),
            CncFolder("library-scanned", "Scanned Programs", "library-root", LibraryFolderKind.SCANNED),
            CncFolder("library-trash", "Trash", "library-root", LibraryFolderKind.TRASH)
        )
    }
}
