/*
 * Merges an archived program library into the local one without removing or changing local
 * entries, and returns the combined library with counts of what was restored, skipped or copied
 * under a new identity. Sample folders and everything under them in the archive are left out. A
 * map from archive folder ids to local ids is filled first for managed folders, then for user
 * folders in passes so each parent is placed before its children. Programs are then placed through
 * that map. Name and id clashes produce "(Recovered)" copies instead of overwriting.
 */
package com.torrotix.android.data

import java.util.UUID

object ProgramLibraryBackupMerge {
    fun merge(local: StoredProgramLibrary, archive: StoredProgramLibrary): ProgramLibraryMergeResult {
        val localTree = ProgramLibraryTree(local.folders)
        val archiveTree = ProgramLibraryTree(archive.folders)
        // The excluded set holds every archive folder of the samples kind or with the samples id,
        // plus what archiveTree.descendantsOf returns for each, so nested sample folders and their
        // programs are dropped too.
        val sampleFolderIds = archive.folders
            .asSequence()
            .filter { it.kind == LibraryFolderKind.SAMPLES || it.id == ProgramLibraryFolderIds.SAMPLES }
            .flatMap { folder -> sequenceOf(folder.id) + archiveTree.descendantsOf(folder.id).asSequence() }
            .toSet()
        val userFolders = archive.folders.filter { it.id !in sampleFolderIds }
        val userPrograms = archive.programs.filter { it.folderId !in sampleFolderIds }

        val resultFolders = local.folders.toMutableList()
        val resultPrograms = local.programs.toMutableList()
        var summary = ProgramLibraryRestoreSummary()
        // Counts each folder that is actually added; a conflict means it needed a new id and name.
        val countAppendedFolder = { conflict: Boolean ->
            summary = summary.copy(
                restoredFolders = summary.restoredFolders + 1,
                conflictCopies = summary.conflictCopies + if (conflict) 1 else 0,
            )
        }
        // Archive folders with a null parent are treated as children of this id: the archive's
        // ROOT-kind folder if it has one, otherwise the standard root id.
        val sourceRoot = userFolders.firstOrNull { it.kind == LibraryFolderKind.ROOT }?.id ?: ProgramLibraryFolderIds.ROOT
        val folderIds = mutableMapOf(sourceRoot to ProgramLibraryFolderIds.ROOT)
        // Managed archive folders are mapped onto the local folder of the same kind, not copied;
        // if the local library lacks that kind, the archive folder stays unmapped, is never
        // copied, and its programs fall back to My Programs below.
        for (source in userFolders) {
            when (source.kind) {
                LibraryFolderKind.ROOT -> folderIds[source.id] = ProgramLibraryFolderIds.ROOT
                LibraryFolderKind.MY_PROGRAMS -> localDefault(resultFolders, LibraryFolderKind.MY_PROGRAMS)?.let { folderIds[source.id] = it.id }
                LibraryFolderKind.SCANNED -> localDefault(resultFolders, LibraryFolderKind.SCANNED)?.let { folderIds[source.id] = it.id }
                LibraryFolderKind.TRASH -> localDefault(resultFolders, LibraryFolderKind.TRASH)?.let { folderIds[source.id] = it.id }
                else -> Unit
            }
        }

        // Only USER-kind folders are ever copied; unmapped folders of any other kind are dropped
        // here.
        var pendingFolders = userFolders.filter { it.id !in folderIds && it.kind == LibraryFolderKind.USER }
        // Each pass places every folder whose parent is already mapped and defers the rest. If A
        // under B comes before B, pass one adds B and pass two adds A under B's new id. The loop
        // ends because each pass either shrinks the list or breaks.
        while (pendingFolders.isNotEmpty()) {
            val deferred = mutableListOf<CncFolder>()
            var progress = false
            for (source in pendingFolders) {
                val liveParentId = source.parentFolderId ?: sourceRoot
                val targetParentId = folderIds[liveParentId]
                if (targetParentId == null) {
                    deferred += source
                    continue
                }
                val appended = appendFolder(resultFolders, source, targetParentId, countAppendedFolder)
                folderIds[source.id] = appended.id
                progress = true
            }
            if (progress) {
                pendingFolders = deferred
            } else {
                // A pass that places nothing means the remaining parents are missing or form a
                // cycle; all leftovers go directly under local My Programs, or the root if that is
                // absent, so their nesting among themselves is lost.
                val fallback = localDefault(resultFolders, LibraryFolderKind.MY_PROGRAMS)?.id ?: ProgramLibraryFolderIds.ROOT
                deferred.forEach { source -> folderIds[source.id] = appendFolder(resultFolders, source, fallback, countAppendedFolder).id }
                break
            }
        }

        // Fallback for programs whose folder was not mapped; if neither lookup finds a folder,
        // those programs are dropped without being counted.
        val myPrograms = localDefault(resultFolders, LibraryFolderKind.MY_PROGRAMS) ?: localTree.folder(ProgramLibraryFolderIds.MY_PROGRAMS)
        for (source in userPrograms) {
            val targetFolderId = source.folderId?.let(folderIds::get) ?: myPrograms?.id ?: continue
            // A mapped id can be the fixed root id, which resolves only if the local list holds a
            // folder with that id; otherwise the program is dropped uncounted.
            val targetFolder = resultFolders.firstOrNull { it.id == targetFolderId } ?: continue
            val exactId = resultPrograms.firstOrNull { it.id == source.id }
            // Counted as already present only when the same id sits in the same target folder with
            // equivalent content; the same id elsewhere or with different content becomes a
            // conflict copy.
            if (exactId != null && exactId.folderId == targetFolderId && exactId.isEquivalentTo(source)) {
                summary = summary.copy(skippedPrograms = summary.skippedPrograms + 1)
                continue
            }
            val duplicate = resultPrograms.firstOrNull {
                it.folderId == targetFolderId && it.fileName.equals(source.fileName, ignoreCase = true)
            }
            // A case-insensitive file-name match counts as already present only when no program
            // shares the id; with an id clash the program is added as a copy even if the name
            // match is equivalent.
            if (exactId == null && duplicate != null && duplicate.isEquivalentTo(source)) {
                summary = summary.copy(skippedPrograms = summary.skippedPrograms + 1)
                continue
            }
            val idExists = exactId != null
            val nameExists = duplicate != null
            // Any id or file name clash gives a fresh id and a "(Recovered)" name; the trash origin
            // is always cleared.
            resultPrograms += source.copy(
                id = if (idExists || nameExists) UUID.randomUUID().toString() else source.id,
                name = if (idExists || nameExists) recoveredProgramName(resultPrograms, source, targetFolderId) else source.name,
                folder = targetFolder.name,
                folderId = targetFolderId,
                trashedFromFolderId = null,
            )
            summary = summary.copy(
                restoredPrograms = summary.restoredPrograms + 1,
                conflictCopies = summary.conflictCopies + if (idExists || nameExists) 1 else 0,
            )
        }
        return ProgramLibraryMergeResult(
            library = StoredProgramLibrary(resultFolders, resultPrograms),
            summary = summary,
        )
    }

    private fun localDefault(folders: List<CncFolder>, kind: LibraryFolderKind): CncFolder? =
        folders.firstOrNull { it.kind == kind }

    private fun appendFolder(
        folders: MutableList<CncFolder>,
        source: CncFolder,
        parentId: String,
        onAppended: (Boolean) -> Unit,
    ): CncFolder {
        // A same-named sibling, ignoring case, is reused so the archive folder merges into it, and
        // it is not counted as restored.
        folders.firstOrNull { it.parentFolderId == parentId && it.name.equals(source.name, ignoreCase = true) }?.let { return it }
        // Ids are checked against the whole list, not just siblings.
        val idExists = folders.any { it.id == source.id }
        val appended = source.copy(
            id = if (idExists) UUID.randomUUID().toString() else source.id,
            name = if (idExists) recoveredFolderName(folders, source.name, parentId) else source.name,
            parentFolderId = parentId,
            kind = LibraryFolderKind.USER,
            trashedFromFolderId = null,
        )
        folders += appended
        onAppended(idExists)
        return appended
    }

    /**
     * Tries "X (Recovered)", then "X (Recovered 2)", "X (Recovered 3)" and so on, because index is
     * raised before its first use; only siblings under parentId are checked, ignoring case.
     */
    private fun recoveredFolderName(folders: List<CncFolder>, name: String, parentId: String): String {
        var candidate = "$name (Recovered)"
        var index = 1
        while (folders.any { it.parentFolderId == parentId && it.name.equals(candidate, ignoreCase = true) }) {
            index += 1
            candidate = "$name (Recovered $index)"
        }
        return candidate
    }

    /**
     * Uses the same numbering, but a candidate clashes only with a program in the same folder that
     * also has the same extension, ignoring case.
     */
    private fun recoveredProgramName(programs: List<CncProgram>, source: CncProgram, folderId: String): String {
        var candidate = "${source.name} (Recovered)"
        var index = 1
        while (programs.any {
                it.folderId == folderId &&
                    it.name.equals(candidate, ignoreCase = true) &&
                    it.fileExtension.equals(source.fileExtension, ignoreCase = true)
            }
        ) {
            index += 1
            candidate = "${source.name} (Recovered $index)"
        }
        return candidate
    }

    /**
     * Ids and folder placement are not compared. The name must match exactly while the extension
     * ignores case, so "Part" and "part" differ here even though the file-name lookup in merge
     * ignores case.
     */
    private fun CncProgram.isEquivalentTo(other: CncProgram): Boolean =
        name == other.name &&
            controller == other.controller &&
            machineType == other.machineType &&
            fileExtension.equals(other.fileExtension, ignoreCase = true) &&
            content == other.content &&
            references == other.references &&
            unreadableReferenceMetadata == other.unreadableReferenceMetadata
}
