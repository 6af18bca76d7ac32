/*
 * Keeps the CNC program library in memory as two state flows, one of folders and one of programs,
 * and writes both through ProgramLibraryStorage after changes. Construction runs bootstrapLibrary,
 * which either reads saved storage and synchronizes its built-in samples once, or converts Base64
 * records from shared preferences and seeds demo programs when there are none. Most operations
 * build a fresh ProgramLibraryTree from the current folders to check kind, sample and trash rules,
 * replace whole lists in the flows, then call persist, which saves and lets ReferenceFiles collect
 * files no program still lists. Trashing only reparents items, and the top-level helpers normalize
 * names and build copies for other folders.
 */
package com.torrotix.android.data

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import com.torrotix.android.references.ProgramReference
import com.torrotix.android.references.ReferenceFiles
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val CURRENT_BUILT_IN_SAMPLE_CATALOG_VERSION = 2

fun defaultProgramExtension(controller: Controller): String =
    if (controller == Controller.SIEMENS) "mpf" else "nc"

/**
 * Builds a fresh program for another folder: content, controller, machine type and extension carry
 * over, the given time becomes both createdAt and updatedAt, and references and trash fields are
 * not passed, so they take the CncProgram constructor defaults.
 */
fun copyForLibraryDestination(
    program: CncProgram,
    newId: String,
    newName: String,
    destinationFolder: CncFolder,
    timestamp: Long
): CncProgram = CncProgram(
    id = newId,
    name = newName,
    folder = destinationFolder.name,
    controller = program.controller,
    content = program.content,
    createdAt = timestamp,
    folderId = destinationFolder.id,
    updatedAt = timestamp,
    machineType = program.machineType,
    fileExtension = program.fileExtension
)

private const val FIRST_USE_G71_NAME = "G71 外径粗削循环"

fun normalizeProgramFileMetadata(program: CncProgram): CncProgram {
    // Matches a name whose extension sits before a copy counter, e.g. "part.NC (2)": group 1 is
    // "part", group 2 "NC", group 3 " (2)", giving name "part (2)" and extension "nc".
    val versionedName = Regex("^(.+)\\.([A-Za-z][A-Za-z0-9]{0,7})( \\(\\d+\\))$").matchEntire(program.name)
    // Extension taken from the name itself, when it looks like one
    val nameExtension = program.name.substringAfterLast('.', "")
        .takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9]{0,7}")) }
    // Precedence: an extension before a counter, then a trailing extension in the name, then the
    // stored fileExtension with spaces and leading dots removed, and only when that is blank the
    // controller default; "Milling Demo" with a blank extension on a Siemens controller gets
    // "mpf".
    val extension = (versionedName?.groupValues?.get(2) ?: nameExtension)
        ?.lowercase() ?: program.fileExtension.trim().trimStart('.').lowercase().ifBlank {
            defaultProgramExtension(program.controller)
        }
    // The extension is cut from the name only when it came from the name, so "cut.tap" becomes
    // "cut"; a name that was all extension, such as ".nc", ends up as Untitled.
    val base = when {
        versionedName != null -> versionedName.groupValues[1] + versionedName.groupValues[3]
        nameExtension != null -> program.name.dropLast(nameExtension.length + 1)
        else -> program.name
    }.ifBlank { "Untitled" }
    return program.copy(name = base, fileExtension = extension)
}

class ProgramRepository(context: Context) {
    /**
     * Holds the older line-based program and folder records and the sample catalog version; the
     * library itself lives in storage under filesDir.
     */
    private val preferences = context.getSharedPreferences("program_library", Context.MODE_PRIVATE)
    /**
     * Keys of the Base64 record lists read by loadLegacyLibrary and loadFolders; bootstrapLibrary
     * removes both once the new storage reads back.
     */
    private val programsKey = "programs_v1"
    private val foldersKey = "folders_v2"
    /**
     * Set to 2 after the built-in samples have been synchronized, so later starts skip
     * BuiltInSampleCatalog.synchronize.
     */
    private val builtInSampleCatalogVersionKey = "built_in_sample_catalog_version_v1"
    private val storage = ProgramLibraryStorage(File(context.filesDir, "program-library-v2"))
    val referenceFiles = ReferenceFiles(context.applicationContext)
    /**
     * Declared after preferences, the keys and storage because bootstrapLibrary reads them and
     * property initializers run in declaration order; placed above them it would find them unset.
     */
    private val initial = bootstrapLibrary()
    private val _programs = MutableStateFlow(initial.programs)
    private val _folders = MutableStateFlow(initial.folders)

    /**
     * Read-only views; only this class can replace the lists behind them.
     */
    val programs: StateFlow<List<CncProgram>> = _programs
    val folderEntries: StateFlow<List<CncFolder>> = _folders

    fun writeBackup(output: OutputStream) {
        // require throws IllegalArgumentException with this message before anything is written
        // when any program carries unreadable reference metadata.
        require(_programs.value.none { it.unreadableReferenceMetadata != null }) {
            "附件信息损坏，完整备份未完成；程序仍可打开 / Damaged references: complete backup not created; CNC programs remain accessible"
        }
        // The archive receives a snapshot of both lists and a loader that reads a reference's
        // bytes from ReferenceFiles each time the archive asks for one.
        ProgramLibraryBackupArchive.write(
            StoredProgramLibrary(_folders.value, _programs.value),
            output,
        ) { reference ->
            referenceFiles.file(reference).readBytes()
        }
    }

    fun restoreBackup(input: InputStream): ProgramLibraryRestoreSummary {
        val incomingLibrary = try {
            // Each reference asset is written back to ReferenceFiles as the archive reads it, one
            // per callback, before any merge happens.
            ProgramLibraryBackupArchive.read(input) { reference, bytes ->
                referenceFiles.restoreAssets(mapOf(reference to bytes))
            }
        } catch (error: Exception) {
            // While any program has unreadable reference metadata the error is rethrown without
            // collecting files, the same rule persist follows.
            if (_programs.value.any { it.unreadableReferenceMetadata != null }) throw error
            // A failed read may leave restored files that no program references.
            referenceFiles.collectUnused(_programs.value.flatMap { it.references })
            throw error
        }
        // Storage is saved before the flows change, so a save that throws leaves the in-memory
        // library as it was.
        val result = ProgramLibraryBackupMerge.merge(
            StoredProgramLibrary(_folders.value, _programs.value),
            incomingLibrary,
        )
        storage.save(result.library.folders, result.library.programs)
        _folders.value = result.library.folders
        _programs.value = result.library.programs
        // The reference warning count comes from reading the archive, not from the merge.
        return result.summary.copy(referenceWarnings = incomingLibrary.referenceWarnings)
    }

    fun save(program: CncProgram): CncProgram {
        val library = ProgramLibraryTree(_folders.value)
        val existing = _programs.value.firstOrNull { it.id == program.id }
        // A stored program inside the sample hierarchy is never overwritten; an edit to it becomes
        // a new program in My Programs.
        val saved = if (existing != null && existing.folderId?.let(library::isInBuiltInSamples) == true) {
            // When content, name, controller, machine type and extension all match, the stored
            // sample is returned as is and nothing is saved; references and timestamps are not
            // compared.
            if (
                existing.content == program.content &&
                existing.name == program.name &&
                existing.controller == program.controller &&
                existing.machineType == program.machineType &&
                existing.fileExtension == program.fileExtension
            ) return existing
            // requireNotNull throws IllegalArgumentException when My Programs is missing. The copy
            // takes the edited fields but a name built from the stored sample's name, e.g.
            // "Milling Demo Copy", or "Milling Demo Copy (2)" when that is taken.
            val destination = requireNotNull(library.folder("library-my-programs"))
            val now = System.currentTimeMillis()
            val copyId = UUID.randomUUID().toString()
            val copied = copyForLibraryDestination(
                program,
                copyId,
                uniqueProgramName("${existing.name} Copy", destination.id),
                destination,
                now,
            )
            _programs.value += copied
            persist()
            copied
        } else {
            // resolveFolder may add a new folder to the folder flow; persist below saves it
            // together with the program.
            val folder = resolveFolder(program)
            program.copy(
                folder = folder.name,
                folderId = folder.id,
                updatedAt = System.currentTimeMillis(),
                // Keep the stored program's reference metadata.
                references = existing?.references ?: program.references,
                unreadableReferenceMetadata = if (existing != null) {
                    existing.unreadableReferenceMetadata
                } else {
                    // Only a program new to the library keeps the caller's flag; stored programs
                    // change references through updateReferences.
                    program.unreadableReferenceMetadata
                },
            ).also {
                // The old entry is dropped and the saved one appended, so an edited program moves
                // to the end of the list.
                _programs.value = _programs.value.filter { item -> item.id != program.id } + it
                persist()
            }
        }
        return saved
    }

    /**
     * Deleting is soft: the program only moves into Trash, with the same rules and result as
     * moveProgramToTrash.
     */
    fun delete(id: String): Boolean = moveProgramToTrash(id)

    fun moveProgramToTrash(id: String): Boolean {
        val library = ProgramLibraryTree(_folders.value)
        val index = _programs.value.indexOfFirst { it.id == id }
        if (index < 0) return false
        val program = _programs.value[index]
        // A program without a folderId, one already inside samples or trash, or a library lacking
        // the trash folder all give false with nothing changed.
        val sourceFolderId = program.folderId ?: return false
        if (library.isInBuiltInSamples(sourceFolderId) || library.isInTrash(sourceFolderId)) return false
        val trash = library.folder("library-trash") ?: return false

        // The name is made unique among programs directly in the trash, ignoring the program
        // itself, so trashing a second "Part" names it "Part (2)".
        val trashedName = uniqueProgramName(
            requested = program.name,
            folderId = trash.id,
            excludingProgramId = program.id,
        )
        // trashedFromFolderId records the source folder so restoreProgramFromTrash can put the
        // program back.
        val trashed = program.copy(
            name = trashedName,
            folder = trash.name,
            folderId = trash.id,
            trashedFromFolderId = sourceFolderId,
            updatedAt = System.currentTimeMillis(),
        )
        // Replaced at the same index so list order is kept.
        _programs.value = _programs.value.toMutableList().also { it[index] = trashed }
        persist()
        return true
    }

    fun permanentlyDeleteProgram(id: String): Boolean {
        val library = ProgramLibraryTree(_folders.value)
        val program = _programs.value.firstOrNull { it.id == id } ?: return false
        // Only programs whose folder lies in the trash hierarchy can be removed for good; persist
        // then lets ReferenceFiles collect files that no remaining program lists.
        if (program.folderId?.let(library::isInTrash) != true) return false
        _programs.value = _programs.value.filterNot { it.id == id }
        persist()
        return true
    }

    fun restoreProgramFromTrash(id: String): String? {
        val library = ProgramLibraryTree(_folders.value)
        val index = _programs.value.indexOfFirst { it.id == id }
        if (index < 0) return null
        val program = _programs.value[index]
        val trashFolderId = program.folderId ?: return null
        if (!library.isInTrash(trashFolderId)) return null

        // The recorded folder is used only while it is still a writable program destination; a
        // deleted, trashed, sample or read-only folder sends the program to My Programs instead,
        // and null comes back only when My Programs is missing too.
        val destinationId = program.trashedFromFolderId
            ?.takeIf(library::isWritableProgramDestination)
        val destination = destinationId?.let(library::folder)
            ?: library.folder("library-my-programs")
            ?: return null
        // The name is made unique in the destination, so a restored "Part" beside another "Part"
        // becomes "Part (2)", and the trash marker is cleared.
        val restored = program.copy(
            name = uniqueProgramName(program.name, destination.id, program.id),
            folder = destination.name,
            folderId = destination.id,
            trashedFromFolderId = null,
            updatedAt = System.currentTimeMillis(),
        )
        _programs.value = _programs.value.toMutableList().also { it[index] = restored }
        persist()
        // Returns the id of the folder the program landed in.
        return destination.id
    }

    fun updateProgramMetadata(
        id: String,
        name: String,
        fileExtension: String,
        controller: Controller,
        machineType: MachineType,
    ): Boolean {
        val library = ProgramLibraryTree(_folders.value)
        val index = _programs.value.indexOfFirst { it.id == id }
        if (index < 0) return false
        val program = _programs.value[index]
        val folderId = program.folderId ?: return false
        // Programs in samples or trash are read-only here.
        if (library.isInBuiltInSamples(folderId) || library.isInTrash(folderId)) return false
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return false
        // The extension is trimmed, stripped of leading dots and lowercased, then must be 1 to 8
        // letters or digits: " .NC" gives "nc", while "tar.gz" or an empty value returns false.
        val cleanExtension = fileExtension.trim().trimStart('.').lowercase()
            .takeIf { it.matches(Regex("[a-z0-9]{1,8}")) } ?: return false

        // The name is made unique within the program's current folder, skipping the program
        // itself, so keeping its own name leaves it unchanged.
        val updated = program.copy(
            name = uniqueProgramName(cleanName, folderId, program.id),
            controller = controller,
            machineType = machineType,
            fileExtension = cleanExtension,
            updatedAt = System.currentTimeMillis(),
        )
        _programs.value = _programs.value.toMutableList().also { it[index] = updated }
        persist()
        return true
    }

    fun moveProgram(
        id: String,
        destinationFolderId: String,
        conflictResolution: ImportConflictResolution = ImportConflictResolution.CREATE_COPY,
        conflictCopyName: String? = null,
    ): Boolean {
        val library = ProgramLibraryTree(_folders.value)
        val destination = library.folder(destinationFolderId) ?: return false
        val index = _programs.value.indexOfFirst { it.id == id }
        // The destination must exist and accept programs (flagged writable, outside samples and
        // trash); moving to the current folder or out of samples or trash returns false.
        if (index < 0 || !library.isWritableProgramDestination(destinationFolderId)) return false
        val program = _programs.value[index]
        val sourceFolderId = program.folderId ?: return false
        if (sourceFolderId == destinationFolderId) return false
        if (library.isInBuiltInSamples(sourceFolderId) || library.isInTrash(sourceFolderId)) return false
        // A conflict is another program directly in the destination with exactly the same name,
        // compared case-sensitively.
        val targetName = _programs.value.firstOrNull {
            it.id != program.id &&
                it.folderId == destinationFolderId &&
                it.name == program.name
        }?.let { conflict ->
            when (conflictResolution) {
                // CREATE_COPY renames from conflictCopyName, or from the program's own name when
                // that is null or blank, made unique in the destination: moving "Part" beside
                // "Part" gives "Part (2)".
                ImportConflictResolution.CREATE_COPY -> uniqueProgramName(
                    conflictCopyName.orEmpty().ifBlank { program.name }, destinationFolderId, program.id,
                )
                // REPLACE drops the conflicting program from the flow at once, before the moved
                // program is built; persist below saves the removal and the move together.
                ImportConflictResolution.REPLACE -> {
                    _programs.value = _programs.value.filterNot { it.id == conflict.id }
                    program.name
                }
                else -> program.name
            }
        } ?: program.name

        val moved = program.copy(
            name = targetName,
            folder = destination.name,
            folderId = destinationFolderId,
            updatedAt = System.currentTimeMillis(),
        )
        // A replaced program may have shifted the source's position.
        val movedIndex = _programs.value.indexOfFirst { it.id == program.id }
        _programs.value = _programs.value.toMutableList().also { it[movedIndex] = moved }
        persist()
        return true
    }

    fun movePrograms(
        ids: Set<String>,
        destinationFolderId: String,
        conflictResolution: ImportConflictResolution = ImportConflictResolution.CREATE_COPY,
        conflictCopyNames: Map<String, String> = emptyMap(),
    ): List<CncProgram> {
        // All-or-nothing checks: an empty set, a missing or non-writable destination, any unknown
        // id, or any selected program without a folder or inside samples or trash returns an empty
        // list with nothing changed.
        if (ids.isEmpty()) return emptyList()
        val library = ProgramLibraryTree(_folders.value)
        val destination = library.folder(destinationFolderId) ?: return emptyList()
        if (!library.isWritableProgramDestination(destinationFolderId)) return emptyList()
        val selected = ids.mapNotNull { id -> _programs.value.firstOrNull { it.id == id } }
        // ids is a set, so a size mismatch means at least one id matched no program.
        if (selected.size != ids.size) return emptyList()
        if (selected.any {
                val folderId = it.folderId ?: return@any true
                library.isInBuiltInSamples(folderId) || library.isInTrash(folderId)
            }) return emptyList()

        // Works on one copy of the list so each program sees the removals and renames of those
        // moved before it, and the flow is replaced once at the end.
        val next = _programs.value.toMutableList()
        val result = selected.map { program ->
            val conflictIndex = next.indexOfFirst {
                it.id != program.id &&
                    it.folderId == destinationFolderId &&
                    it.name == program.name
            }
            if (conflictIndex >= 0 && conflictResolution == ImportConflictResolution.REPLACE) {
                next.removeAt(conflictIndex)
            }
            // Only CREATE_COPY renames, starting from this id's entry in conflictCopyNames or else
            // the program's own name; other resolutions keep the name.
            val targetName = if (conflictIndex >= 0 && conflictResolution == ImportConflictResolution.CREATE_COPY) {
                uniqueNameIn(conflictCopyNames[program.id].orEmpty().ifBlank { program.name }) { candidate ->
                    next.any {
                        it.id != program.id &&
                            it.folderId == destinationFolderId &&
                            it.name == candidate
                    }
                }
            } else program.name
            // Looked up again because a removal above shifts later positions.
            val sourceIndex = next.indexOfFirst { it.id == program.id }
            val moved = program.copy(
                name = targetName,
                folder = destination.name,
                folderId = destinationFolderId,
                updatedAt = System.currentTimeMillis(),
            )
            next[sourceIndex] = moved
            moved
        }
        _programs.value = next
        persist()
        // The result lists moved programs in the iteration order of ids; a program already in the
        // destination is not refused and is rewritten with a new updatedAt.
        return result
    }

    fun copyBuiltInSample(id: String, destinationFolderId: String = "library-my-programs"): CncProgram? {
        val library = ProgramLibraryTree(_folders.value)
        val program = _programs.value.firstOrNull { it.id == id } ?: return null
        val sourceFolderId = program.folderId ?: return null
        val destination = library.folder(destinationFolderId) ?: return null
        // Only programs inside the sample hierarchy can be copied this way, and only into a
        // writable program destination.
        if (!library.isInBuiltInSamples(sourceFolderId) || !library.isWritableProgramDestination(destinationFolderId)) return null
        val now = System.currentTimeMillis()
        val copyId = UUID.randomUUID().toString()
        // The copy gets a new random id and the sample name plus " Copy", numbered when taken,
        // e.g. "Turning Demo Copy (2)".
        val copy = copyForLibraryDestination(
            program,
            copyId,
            uniqueProgramName("${program.name} Copy", destinationFolderId),
            destination,
            now,
        )
        _programs.value = _programs.value + copy
        return copy.also { persist() }
    }

    fun copyProgram(
        id: String,
        destinationFolderId: String = "library-my-programs",
        requestedName: String? = null,
        conflictResolution: ImportConflictResolution = ImportConflictResolution.CREATE_COPY,
        conflictCopyName: String? = null,
    ): CncProgram? {
        val library = ProgramLibraryTree(_folders.value)
        val program = _programs.value.firstOrNull { it.id == id } ?: return null
        val sourceFolderId = program.folderId ?: return null
        val destination = library.folder(destinationFolderId) ?: return null
        // Any source outside the trash may be copied, samples included; the destination must
        // accept programs.
        if (library.isInTrash(sourceFolderId) || !library.isWritableProgramDestination(destinationFolderId)) return null
        // A null or blank requestedName falls back to the source's name.
        var targetName = requestedName?.trim().orEmpty().ifBlank { program.name }
        // The source itself counts as a conflict when it is copied into its own folder.
        _programs.value.firstOrNull {
            it.folderId == destinationFolderId && it.name == targetName
        }?.let { conflict ->
            when (conflictResolution) {
                // CREATE_COPY numbers the name in the destination: copying "Part" into its own
                // folder gives "Part (2)".
                ImportConflictResolution.CREATE_COPY -> {
                    targetName = uniqueProgramName(
                        conflictCopyName.orEmpty().ifBlank { targetName }, destinationFolderId,
                    )
                }
                ImportConflictResolution.REPLACE -> {
                    // REPLACE returns null when the conflict is the source itself; otherwise the
                    // conflicting program leaves the flow before the copy is appended, and any
                    // other resolution keeps the name.
                    if (conflict.id == program.id) return null
                    _programs.value = _programs.value.filterNot { it.id == conflict.id }
                }
                else -> Unit
            }
        }
        val now = System.currentTimeMillis()
        val copyId = UUID.randomUUID().toString()
        // Built by copyForLibraryDestination, so the copy has a new id and the source's references
        // are not passed to it.
        val copy = copyForLibraryDestination(
            program,
            copyId,
            targetName,
            destination,
            now,
        )
        _programs.value = _programs.value + copy
        return copy.also { persist() }
    }

    fun copyFolder(
        id: String,
        destinationParentId: String,
        conflictResolution: ImportConflictResolution = ImportConflictResolution.CREATE_COPY,
        conflictCopyName: String? = null,
    ): CncFolder? {
        val library = ProgramLibraryTree(_folders.value)
        val source = library.folder(id) ?: return null
        // Only a user folder outside samples and trash can be copied, into a parent that accepts
        // new folders, and never into itself or its own subtree.
        if (source.kind != LibraryFolderKind.USER ||
            library.isInBuiltInSamples(id) ||
            library.isInTrash(id) ||
            !library.canCreateFolderIn(destinationParentId) ||
            id == destinationParentId ||
            library.isDescendant(destinationParentId, id)
        ) return null

        // Snapshots taken before any change: the recursive copy reads source folders and programs
        // from them, so what it adds, or what REPLACE removes, never alters what is copied, even
        // when the source lies inside the folder REPLACE removes.
        val foldersBackup = _folders.value
        val programsBackup = _programs.value
        val workingFolders = _folders.value.toMutableList()
        val workingPrograms = _programs.value.toMutableList()
        val now = System.currentTimeMillis()
        // Only a sibling folder with the same name counts as a conflict; a same-named program in
        // the parent does not.
        val conflict = workingFolders.firstOrNull {
            it.parentFolderId == destinationParentId && it.name == source.name
        }
        if (conflict != null) {
            // REPLACE removes the conflicting folder, its descendants and their programs from the
            // working lists; a conflict that is the source itself returns null.
            if (conflictResolution == ImportConflictResolution.REPLACE) {
                if (conflict.id == source.id) return null
                val replacedIds = ProgramLibraryTree(workingFolders).descendantsOf(conflict.id) + conflict.id
                workingPrograms.removeAll { it.folderId in replacedIds }
                workingFolders.removeAll { it.id in replacedIds }
            }
        }
        // Copies one folder under parentId with a new id, kind USER, fresh timestamps and no trash
        // marker, copies its direct programs under their own names, then recurses into its
        // children depth-first.
        fun copy(
            sourceFolder: CncFolder,
            parentId: String,
            rootName: String? = null,
        ): CncFolder {
            val newId = UUID.randomUUID().toString()
            // Only the top-level call passes rootName, and only for a CREATE_COPY conflict; it is
            // numbered against both folders and programs in the parent, so copying "Parts" beside
            // "Parts" gives "Parts (2)".
            val name = rootName
                ?.takeIf { conflictResolution == ImportConflictResolution.CREATE_COPY }
                ?.let { uniqueName(it.ifBlank { sourceFolder.name }) { candidate ->
                    workingFolders.any { it.parentFolderId == parentId && it.name == candidate } ||
                        workingPrograms.any { it.folderId == parentId && it.name == candidate }
                } } ?: sourceFolder.name
            val folder = sourceFolder.copy(
                id = newId,
                name = name,
                parentFolderId = parentId,
                kind = LibraryFolderKind.USER,
                createdAt = now,
                updatedAt = now,
                trashedFromFolderId = null,
            )
            workingFolders += folder
            // Programs are copied from the snapshot with new ids into the new folder, with no
            // references passed.
            workingPrograms += programsBackup.filter { it.folderId == sourceFolder.id }.map { program ->
                copyForLibraryDestination(
                    program,
                    UUID.randomUUID().toString(),
                    program.name,
                    folder,
                    now,
                )
            }
            foldersBackup.filter { it.parentFolderId == sourceFolder.id }.forEach { copy(it, newId) }
            return folder
        }
        // The flows are replaced and saved only after the whole subtree has been copied.
        return copy(
            source,
            destinationParentId,
            rootName = if (conflict != null && conflictResolution == ImportConflictResolution.CREATE_COPY) {
                conflictCopyName.orEmpty().ifBlank { source.name }
            } else null,
        ).also {
            _folders.value = workingFolders
            _programs.value = workingPrograms
            persist()
        }
    }

    fun ensureFirstUseG71Program(): CncProgram? {
        val library = ProgramLibraryTree(_folders.value)
        val destination = library.folder("library-my-programs") ?: return null
        // A program with the G71 sample's name already in My Programs is returned as it is,
        // without saving, so repeated calls add nothing.
        _programs.value.firstOrNull { it.folderId == destination.id && it.name == "G71 外径粗削循环" }
            ?.let { return it }
        // Otherwise the program of that name inside the sample hierarchy is copied; null when My
        // Programs or that sample is missing.
        val sample = _programs.value.firstOrNull {
            it.name == "G71 外径粗削循环" && it.folderId?.let(library::isInBuiltInSamples) == true
        } ?: return null
        val now = System.currentTimeMillis()
        val copyId = UUID.randomUUID().toString()
        // The check above means the name is free in My Programs, so the copy keeps the sample's
        // name with no Copy suffix.
        val copy = copyForLibraryDestination(
            sample,
            copyId,
            uniqueProgramName(sample.name, destination.id),
            destination,
            now,
        )
        _programs.value = _programs.value + copy
        persist()
        return copy
    }

    /** File names that clash, ignoring case, with the destination or with earlier inputs. */
    fun importConflicts(inputs: List<ImportedCncProgram>, destinationFolderId: String): List<String> {
        val library = ProgramLibraryTree(_folders.value)
        // An unusable destination reports every input name, so the whole batch shows as
        // conflicting.
        if (!library.isWritableImportDestination(destinationFolderId)) return inputs.map { it.fileName }
        val names = _programs.value
            .filter { it.folderId == destinationFolderId }
            .map { it.fileName.lowercase() }
            .toMutableSet()
        // Importing "A.nc" and "a.NC" into an empty folder reports "a.NC"; a name repeated three
        // times is reported once after distinct.
        return inputs.mapNotNull { incoming ->
            if (!names.add(incoming.fileName.lowercase())) incoming.fileName else null
        }.distinct()
    }

    fun importPrograms(
        inputs: List<ImportedCncProgram>,
        destinationFolderId: String,
        resolution: ImportConflictResolution,
    ): List<CncProgram> {
        val library = ProgramLibraryTree(_folders.value)
        val destination = library.folder(destinationFolderId) ?: return emptyList()
        // A writable import destination also admits the library root.
        if (!library.isWritableImportDestination(destinationFolderId)) return emptyList()
        // Inputs are applied one at a time to this working list, so a later input can conflict
        // with, replace or be numbered against an earlier one from the same batch.
        val next = _programs.value.toMutableList()
        val imported = inputs.map { incoming ->
            val conflictIndex = next.indexOfFirst {
                it.folderId == destinationFolderId &&
                    it.fileName.equals(incoming.fileName, ignoreCase = true)
            }
            // Non-null only for REPLACE with a conflict; that program is removed, and its id,
            // createdAt, references and unreadable flag pass to the imported one.
            val replacement = next.takeIf {
                conflictIndex >= 0 && resolution == ImportConflictResolution.REPLACE
            }?.get(conflictIndex)
            replacement?.let { next.removeAt(conflictIndex) }
            // CREATE_COPY numbers the file name before its extension: "part.nc" beside "PART.NC"
            // becomes "part (2).nc"; any other resolution keeps the incoming name.
            val fileName = if (conflictIndex >= 0 && resolution == ImportConflictResolution.CREATE_COPY) {
                uniqueFileName(incoming.fileName) { candidate ->
                    next.any {
                        it.folderId == destinationFolderId &&
                            it.fileName.equals(candidate, ignoreCase = true)
                    }
                }
            } else incoming.fileName
            // The name is the file name up to its last dot and the extension what follows, case
            // unchanged, so "part (2).nc" gives "part (2)" and "nc"; without a dot the whole file
            // name is the name and incoming.fileExtension is used.
            CncProgram(
                id = replacement?.id ?: UUID.randomUUID().toString(),
                name = fileName.substringBeforeLast('.', fileName),
                folder = destination.name,
                controller = incoming.controller,
                content = incoming.content,
                folderId = destinationFolderId,
                createdAt = replacement?.createdAt ?: System.currentTimeMillis(),
                machineType = incoming.machineType,
                fileExtension = fileName.substringAfterLast('.', incoming.fileExtension),
                references = replacement?.references ?: emptyList(),
                unreadableReferenceMetadata = replacement?.unreadableReferenceMetadata,
            ).also(next::add)
        }
        _programs.value = next
        persist()
        return imported
    }

    /**
     * Looks only one level down: a folder or a program directly in the parent with exactly this
     * name.
     */
    fun folderImportHasRootConflict(rootName: String, destinationParentId: String): Boolean {
        val library = ProgramLibraryTree(_folders.value)
        return library.children(destinationParentId).any { it.name == rootName } ||
            _programs.value.any { it.folderId == destinationParentId && it.name == rootName }
    }

    fun importFolder(
        source: ImportedCncFolder,
        destinationParentId: String,
        resolution: ImportConflictResolution,
    ): Pair<CncFolder, List<CncProgram>>? {
        val library = ProgramLibraryTree(_folders.value)
        // A blank root name or a parent that cannot take new folders returns null before anything
        // changes.
        if (source.name.isBlank() || !library.canCreateFolderIn(destinationParentId)) return null
        if (folderImportHasRootConflict(source.name, destinationParentId)) {
            val conflictFolder = library.children(destinationParentId).firstOrNull { it.name == source.name }
            val conflictProgram = _programs.value.firstOrNull {
                it.folderId == destinationParentId && it.name == source.name
            }
            when (resolution) {
                // REPLACE removes a same-named user folder with its whole subtree, else a
                // same-named program; a same-named built-in folder with no same-named program
                // returns null. These removals go straight to the flows and are saved by the
                // persist below.
                ImportConflictResolution.REPLACE ->
                    if (conflictFolder != null && conflictFolder.kind == LibraryFolderKind.USER) {
                        removeFolderHierarchy(conflictFolder.id)
                    } else if (conflictProgram != null) {
                        _programs.value = _programs.value.filterNot { it.id == conflictProgram.id }
                    } else return null
                else -> Unit
            }
        }
        // Working copies are taken after any REPLACE removal, so removed items stay out.
        val folders = _folders.value.toMutableList()
        val programs = _programs.value.toMutableList()
        // Checked again after removals; a CREATE_COPY conflict gives a numbered root such as
        // "Parts (2)".
        val entryName = if (folderImportHasRootConflict(source.name, destinationParentId) &&
            resolution == ImportConflictResolution.CREATE_COPY
        ) {
            uniqueName(source.name) { candidate ->
                folders.any { it.parentFolderId == destinationParentId && it.name == candidate } ||
                    programs.any { it.folderId == destinationParentId && it.name == candidate }
            }
        } else source.name

        // Creates one folder under parentId, imports its programs, then recurses into its
        // children. The name always goes through importFolderEntryName, so every created folder,
        // the root included, gets a name free among its parent's folders and programs whatever the
        // resolution.
        fun addFolder(
            folder: ImportedCncFolder,
            parentId: String,
            name: String = folder.name,
        ): Pair<CncFolder, List<CncProgram>> {
            val created = CncFolder(
                name = importFolderEntryName(folders, programs, name, parentId),
                parentFolderId = parentId,
            )
            folders += created
            // File names are numbered against programs already in the new folder, ignoring case,
            // so two "A.nc" files in one source folder become "A.nc" and "A (2).nc".
            val imported = folder.programs.map { item ->
                val fileName = uniqueFileName(item.fileName) { candidate ->
                    programs.any { it.folderId == created.id && it.fileName.equals(candidate, true) }
                }
                // The program and folder ids come from the constructor defaults; name and
                // extension are split at the last dot as in importPrograms.
                CncProgram(
                    name = fileName.substringBeforeLast('.', fileName),
                    folder = created.name,
                    controller = item.controller,
                    content = item.content,
                    folderId = created.id,
                    machineType = item.machineType,
                    fileExtension = fileName.substringAfterLast('.', item.fileExtension),
                ).also(programs::add)
            }
            // Programs are listed depth-first: a folder's own programs come before those of its
            // children.
            val all = imported + folder.children.flatMap { addFolder(it, created.id).second }
            return created to all
        }
        // Flows are replaced and saved once the whole tree is built; the result pairs the new root
        // folder with every imported program.
        return addFolder(source, destinationParentId, entryName).also {
            _folders.value = folders
            _programs.value = programs
            persist()
        }
    }

    /**
     * Numbers the requested name with " (n)" until no folder or program directly under parentId
     * has exactly that name.
     */
    private fun importFolderEntryName(
        folders: List<CncFolder>,
        programs: List<CncProgram>,
        requested: String,
        parentId: String,
    ): String = uniqueName(requested) { candidate ->
        folders.any { it.parentFolderId == parentId && it.name == candidate } ||
            programs.any { it.folderId == parentId && it.name == candidate }
    }

    /**
     * Lists the distinct folder names stored on programs, not folder ids, in plain String order;
     * folders holding no program do not appear.
     */
    fun folders(): List<String> = _programs.value.map { it.folder }.distinct().sorted()

    fun foldersIn(parentFolderId: String): List<CncFolder> = ProgramLibraryTree(_folders.value).children(parentFolderId)

    /**
     * Root first, ending with the folder itself; an unknown id gives an empty list.
     */
    fun folderPath(folderId: String): List<CncFolder> = ProgramLibraryTree(_folders.value).ancestors(folderId)

    /**
     * Direct contents only; programsInHierarchy also covers subfolders.
     */
    fun programsIn(folderId: String): List<CncProgram> = _programs.value.filter { it.folderId == folderId }

    fun programsInHierarchy(folderId: String): List<CncProgram> {
        val ids = ProgramLibraryTree(_folders.value).descendantsOf(folderId) + folderId
        return _programs.value.filter { it.folderId in ids }
    }

    /** Updates only programs owned by a user folder subtree; root, samples and trash are fixed. */
    fun updateFolderProgramMetadata(
        folderId: String,
        controller: Controller,
        machineType: MachineType,
    ): Int {
        val library = ProgramLibraryTree(_folders.value)
        val folder = library.folder(folderId) ?: return 0
        val protected = folder.kind != LibraryFolderKind.USER ||
            library.isInBuiltInSamples(folderId) ||
            library.isInTrash(folderId)
        if (protected) return 0
        // Covers the folder and every descendant.
        val ids = library.descendantsOf(folderId) + folderId
        val now = System.currentTimeMillis()
        // changed counts every program in scope, even one whose controller and machine type
        // already matched; when none is in scope nothing is saved.
        var changed = 0
        val updated = _programs.value.map {
            if (it.folderId !in ids) return@map it
            changed += 1
            it.copy(controller = controller, machineType = machineType, updatedAt = now)
        }
        _programs.value = updated
        if (changed > 0) persist()
        return changed
    }

    fun createFolder(name: String, parentFolderId: String = "library-root"): CncFolder? {
        val clean = name.trim()
        val library = ProgramLibraryTree(_folders.value)
        if (clean.isEmpty() || !library.canCreateFolderIn(parentFolderId)) return null
        // Only sibling folders are checked for a clash, case-sensitively; a program of that name
        // in the parent does not block it. The new folder's id comes from the CncFolder defaults.
        if (library.children(parentFolderId).any { it.name == clean }) return null
        return CncFolder(name = clean, parentFolderId = parentFolderId).also {
            _folders.value = _folders.value + it
            persist()
        }
    }

    fun renameFolder(id: String, name: String): Boolean {
        val library = ProgramLibraryTree(_folders.value)
        val index = _folders.value.indexOfFirst { it.id == id }
        if (index < 0) return false
        val folder = _folders.value[index]
        val clean = name.trim()
        if (clean.isEmpty()) return false
        val editable = folder.kind == LibraryFolderKind.USER &&
            !library.isInBuiltInSamples(id) &&
            !library.isInTrash(id)
        // A folder with no parent is checked against children of the empty id; sibling names are
        // compared exactly, skipping the folder itself.
        if (!editable || library.children(folder.parentFolderId ?: "").any { it.id != id && it.name == clean }) return false
        val renamed = folder.copy(name = clean, updatedAt = System.currentTimeMillis())
        val foldersSnapshot = _folders.value.toMutableList().also { it[index] = renamed }
        val now = System.currentTimeMillis()
        _folders.value = foldersSnapshot
        // Programs store their folder's name beside its id, so programs directly in this folder
        // get the new name; those in subfolders keep theirs.
        _programs.value = _programs.value.map {
            if (it.folderId == id) it.copy(folder = clean, updatedAt = now) else it
        }
        persist()
        return true
    }

    /** Moves a user folder as an intact subtree. Same-name root conflicts are explicit. */
    fun moveFolder(
        id: String,
        destinationParentId: String,
        conflictResolution: ImportConflictResolution = ImportConflictResolution.CREATE_COPY,
        conflictCopyName: String? = null,
    ): Boolean {
        val library = ProgramLibraryTree(_folders.value)
        val index = _folders.value.indexOfFirst { it.id == id }
        // Moving a folder onto itself or into its own subtree is refused.
        if (index < 0 || id == destinationParentId ||
            library.isDescendant(destinationParentId, id)
        ) return false
        val source = _folders.value[index]
        // Only user folders outside the trash can move, and the new parent must accept new
        // folders.
        if (source.kind != LibraryFolderKind.USER || library.isInTrash(id) ||
            !library.canCreateFolderIn(destinationParentId)
        ) return false
        // Only folders count as conflicts, not same-named programs.
        val conflict = _folders.value.firstOrNull {
            it.id != source.id && it.parentFolderId == destinationParentId && it.name == source.name
        }
        if (conflict != null && conflictResolution == ImportConflictResolution.REPLACE) {
            // REPLACE is refused when the conflict is not a user folder, lies in samples, or
            // contains the moved folder, since removing its subtree would remove the source as
            // well.
            if (conflict.kind != LibraryFolderKind.USER || library.isInBuiltInSamples(conflict.id) ||
                library.isDescendant(id, conflict.id)
            ) return false
            removeFolderHierarchy(conflict.id)
        }
        // Looked up again because removing the conflicting subtree can shift positions.
        val movedIndex = _folders.value.indexOfFirst { it.id == id }
        if (movedIndex < 0) return false
        // CREATE_COPY numbers the name among the destination's folders: moving "Parts" beside
        // "Parts" gives "Parts (2)".
        val name = if (conflict != null && conflictResolution == ImportConflictResolution.CREATE_COPY) {
            uniqueFolderName(conflictCopyName.orEmpty().ifBlank { source.name }, destinationParentId, id)
        } else source.name
        // Only the folder's parent changes, so its whole subtree follows without being rewritten.
        val moved = source.copy(
            name = name,
            parentFolderId = destinationParentId,
            updatedAt = System.currentTimeMillis(),
        )
        _folders.value = _folders.value.toMutableList().also { it[movedIndex] = moved }
        persist()
        return true
    }

    fun conflictingItemNames(
        programIds: Set<String>,
        folderIds: Set<String>,
        destinationId: String,
        copying: Boolean,
        requestedProgramNames: Map<String, String> = emptyMap(),
    ): List<String> {
        // Each selected program is paired with its requested name, or its own name when none or a
        // blank one is given; unknown ids are skipped.
        val programs = programIds.mapNotNull { id ->
            _programs.value.firstOrNull { it.id == id }?.let { it to requestedProgramNames[id].orEmpty().ifBlank { it.name } }
        }
        val folders = folderIds.mapNotNull { id -> _folders.value.firstOrNull { it.id == id } }
        // Names used more than once within the selection, counted separately for programs and for
        // folders.
        val batch = programs.groupingBy { it.second }.eachCount().filterValues { it > 1 }.keys +
            folders.groupingBy { it.name }.eachCount().filterValues { it > 1 }.keys
        // Names already taken in the destination: program names against programs, folder names
        // against child folders. When moving, an item does not conflict with itself; when copying,
        // it does.
        val target = programs.mapNotNull { (source, name) ->
            name.takeIf { _programs.value.any { it.folderId == destinationId && it.name == name && (copying || it.id != source.id) } }
        } + folders.mapNotNull { folder ->
            folder.name.takeIf { name -> _folders.value.any { it.parentFolderId == destinationId && it.name == name && (copying || it.id != folder.id) } }
        }
        // The sorted set removes duplicates, so a name clashing both inside the batch and in the
        // destination is listed once.
        return (batch + target).toSortedSet().toList()
    }

    /**
     * Returns false when the selection cannot be applied with REPLACE: duplicate names in the
     * selection, a missing source, or a conflict that is the source itself or a protected folder.
     */
    fun canReplaceConflictingItems(
        programIds: Set<String>,
        folderIds: Set<String>,
        destinationId: String,
        copying: Boolean,
        requestedProgramNames: Map<String, String> = emptyMap(),
    ): Boolean {
        val selectedProgramNames = programIds.mapNotNull { id ->
            requestedProgramNames[id] ?: _programs.value.firstOrNull { it.id == id }?.name
        }
        val selectedFolderNames = folderIds.mapNotNull { id -> _folders.value.firstOrNull { it.id == id }?.name }
        if (selectedProgramNames.groupingBy { it }.eachCount().any { it.value > 1 } ||
            selectedFolderNames.groupingBy { it }.eachCount().any { it.value > 1 }
        ) return false

        val tree = ProgramLibraryTree(_folders.value)
        // Only the first same-named program in the destination is checked; a target equal to the
        // source means a program would replace itself.
        programIds.forEach { id ->
            val source = _programs.value.firstOrNull { it.id == id } ?: return false
            val name = requestedProgramNames[id].orEmpty().ifBlank { source.name }
            val target = _programs.value.firstOrNull { it.folderId == destinationId && it.name == name } ?: return@forEach
            // Copying into the source's own folder cannot replace a same-named program.
            if (target.id == source.id || (copying && source.folderId == destinationId)) return false
        }
        folderIds.forEach { id ->
            val source = _folders.value.firstOrNull { it.id == id } ?: return false
            val target = _folders.value.firstOrNull { it.parentFolderId == destinationId && it.name == source.name }
                ?: return@forEach
            // A folder target must be a user folder outside samples; matching the source, or
            // copying within the source's own parent, also fails.
            if (target.id == source.id || (copying && source.parentFolderId == destinationId) ||
                target.kind != LibraryFolderKind.USER || tree.isInBuiltInSamples(target.id)
            ) return false
        }
        return true
    }

    fun moveFolderToTrash(id: String): Boolean {
        val library = ProgramLibraryTree(_folders.value)
        val index = _folders.value.indexOfFirst { it.id == id }
        if (index < 0) return false
        val folder = _folders.value[index]
        // Only user folders outside samples and trash can be trashed.
        val editable = folder.kind == LibraryFolderKind.USER &&
            !library.isInBuiltInSamples(id) &&
            !library.isInTrash(id)
        if (!editable) return false
        // Named uniquely among folders already directly in the trash.
        val trashedName = uniqueFolderName(folder.name, "library-trash", id)
        // Only the folder is reparented; its subfolders and programs keep their parent ids and
        // count as trashed through the hierarchy checks.
        val trashed = folder.copy(
            name = trashedName,
            parentFolderId = "library-trash",
            trashedFromFolderId = folder.parentFolderId,
            updatedAt = System.currentTimeMillis(),
        )
        _folders.value = _folders.value.toMutableList().also { it[index] = trashed }
        persist()
        return true
    }

    fun permanentlyDeleteFolder(id: String): Boolean {
        val library = ProgramLibraryTree(_folders.value)
        // The trash folder itself cannot be removed; any folder inside the trash hierarchy takes
        // its subtree and their programs with it.
        if (id == "library-trash" || !library.isInTrash(id)) return false
        val ids = library.descendantsOf(id) + id
        _programs.value = _programs.value.filterNot { it.folderId in ids }
        _folders.value = _folders.value.filterNot { it.id in ids }
        persist()
        return true
    }

    /** Returns the id of the parent folder the folder was restored into, or null. */
    fun restoreFolderFromTrash(id: String): String? {
        val library = ProgramLibraryTree(_folders.value)
        val index = _folders.value.indexOfFirst { it.id == id }
        if (index < 0 || id == "library-trash" || !library.isInTrash(id)) return null
        val folder = _folders.value[index]
        // Returns to the recorded parent while it can still take folders (exists, root or
        // writable, outside samples and trash), otherwise to library-root.
        val destination = folder.trashedFromFolderId
            ?.takeIf(library::canCreateFolderIn)
            ?: "library-root"
        // The name is made unique among the destination's folders, skipping the folder itself.
        val restored = folder.copy(
            name = uniqueFolderName(folder.name, destination, folder.id),
            parentFolderId = destination,
            trashedFromFolderId = null,
            updatedAt = System.currentTimeMillis(),
        )
        _folders.value = _folders.value.toMutableList().also { it[index] = restored }
        persist()
        return destination
    }

    fun emptyTrash(): Boolean {
        val library = ProgramLibraryTree(_folders.value)
        // Descendants only, so the trash folder itself is kept.
        val trashFolderIds = library.descendantsOf("library-trash")
        // Returns false without saving when there is nothing to remove.
        val changed = _programs.value.any { it.folderId?.let(library::isInTrash) == true } ||
            trashFolderIds.isNotEmpty()
        if (!changed) return false
        // Programs directly in the trash are removed as well as those in trashed subfolders.
        _programs.value = _programs.value.filterNot { it.folderId?.let(library::isInTrash) == true }
        _folders.value = _folders.value.filterNot { it.id in trashFolderIds }
        persist()
        return true
    }

    /**
     * Numbers with a plain space, so a taken "Scan" gives "Scan 2", checked only among programs in
     * library-scanned; excludingId lets a program keep its own name.
     */
    fun uniqueScannedProgramName(requested: String, excludingId: String? = null): String =
        uniqueName(requested, parenthesizedSuffix = false) { candidate ->
            _programs.value.any {
                it.id != excludingId && it.folderId == "library-scanned" && it.name == candidate
            }
        }

    /**
     * Unique among programs directly in folderId; the excluded id lets a program keep its own name
     * when renamed, moved or restored.
     */
    private fun uniqueProgramName(
        requested: String,
        folderId: String,
        excludingProgramId: String? = null,
    ): String = uniqueName(requested) { candidate ->
        _programs.value.any { it.id != excludingProgramId && it.folderId == folderId && it.name == candidate }
    }

    /**
     * The same rule for sibling folders under parentFolderId.
     */
    private fun uniqueFolderName(requested: String, parentFolderId: String?, excludingFolderId: String? = null): String =
        uniqueName(requested) { candidate ->
            _folders.value.any {
                it.id != excludingFolderId && it.parentFolderId == parentFolderId && it.name == candidate
            }
        }

    /**
     * Trims the request and uses Untitled when empty; returns it if free, else tries suffixes from
     * 2 upward until conflicts is false: with "Part" and "Part (2)" taken the result is "Part
     * (3)", and a taken "Part (2)" becomes "Part (2) (2)".
     */
    private fun uniqueName(
        requested: String,
        parenthesizedSuffix: Boolean = true,
        conflicts: (String) -> Boolean,
    ): String {
        val base = requested.trim().ifEmpty { "Untitled" }
        if (!conflicts(base)) return base
        var index = 2
        while (conflicts(numberedName(parenthesizedSuffix, base, index))) index++
        return numberedName(parenthesizedSuffix, base, index)
    }

    private fun numberedName(parenthesized: Boolean, base: String, index: Int): String =
        if (parenthesized) "$base ($index)" else "$base $index"

    private fun uniqueNameIn(requested: String, conflicts: (String) -> Boolean): String =
        uniqueName(requested, parenthesizedSuffix = true, conflicts = conflicts)

    /**
     * Leaves the name untrimmed and puts the number before the last extension: "part.nc" gives
     * "part (2).nc", "README" gives "README (2)", and "a.b.nc" gives "a.b (2).nc".
     */
    private fun uniqueFileName(requested: String, conflicts: (String) -> Boolean): String {
        if (!conflicts(requested)) return requested
        val extension = requested.substringAfterLast('.', "")
        val base = requested.substringBeforeLast('.', requested)
        var index = 2
        while (true) {
            val candidate = if (extension.isEmpty()) {
                "$base ($index)"
            } else {
                "$base ($index).$extension"
            }
            if (!conflicts(candidate)) return candidate
            index++
        }
    }

    /**
     * Removes the folder, all descendants and their programs from the flows without saving; its
     * callers persist afterwards.
     */
    private fun removeFolderHierarchy(folderId: String) {
        val ids = ProgramLibraryTree(_folders.value).descendantsOf(folderId) + folderId
        _programs.value = _programs.value.filterNot { it.folderId in ids }
        _folders.value = _folders.value.filterNot { it.id in ids }
    }

    private fun resolveFolder(program: CncProgram): CncFolder {
        val library = ProgramLibraryTree(_folders.value)
        // Order: a stored folderId that exists, then the first folder whose name matches
        // program.folder, then the built-in mappings below, and last a new folder.
        program.folderId?.let(library::folder)?.let { return it }
        library.folderIdForLegacyName(program.folder)?.let { return requireNotNull(library.folder(it)) }
        val defaultId = when (program.folder) {
            "OCR" -> "library-scanned"
            else -> "library-my-programs"
        }
        // Legacy "My Programs" and "OCR" map to the built-in folders; any other name
        // gets a new folder under the library root.
        if (program.folder == "My Programs" || program.folder == "OCR") {
            return requireNotNull(library.folder(defaultId))
        }
        // Added to the flow but not saved here; save persists it with the program. A blank name
        // becomes My Programs.
        val folder = CncFolder(
            name = program.folder.ifBlank { "My Programs" },
            parentFolderId = "library-root",
        )
        _folders.value = _folders.value + folder
        return folder
    }

    fun updateReferences(id: String, transform: (List<ProgramReference>) -> List<ProgramReference>) {
        // first throws NoSuchElementException for an unknown id; the require checks below throw
        // IllegalArgumentException with their messages.
        val program = _programs.value.first { it.id == id }
        val library = ProgramLibraryTree(_folders.value)
        val folderId = program.folderId
        // References can change only on programs in an existing folder outside samples and trash.
        require(folderId != null && library.folder(folderId) != null &&
            !library.isInBuiltInSamples(folderId) && !library.isInTrash(folderId)
        ) { "请先复制到我的程序 / Copy to My Programs first" }
        require(program.unreadableReferenceMetadata == null) {
            "附件信息损坏，请先备份并联系客服 / Damaged reference metadata; back up and contact support"
        }
        val updatedReferences = transform(program.references)
        // Runs before anything is saved, so an exception from it leaves storage and flows
        // unchanged.
        referenceFiles.validateCapacity(updatedReferences)
        val updatedPrograms = _programs.value.map {
            if (it.id == id) it.copy(references = updatedReferences) else it
        }
        // Save the reference change before collecting files that are no longer referenced.
        storage.save(_folders.value, updatedPrograms)
        // The flow changes only after the save returns.
        _programs.value = updatedPrograms
        // Collection is skipped while any program has unreadable reference metadata, as in
        // persist.
        if (updatedPrograms.none { it.unreadableReferenceMetadata != null }) {
            referenceFiles.collectUnused(updatedPrograms.flatMap(CncProgram::references))
        }
    }

    /**
     * Saves both lists, then has ReferenceFiles collect files that no program's references list,
     * unless some program's reference metadata is unreadable; mutating methods call it after
     * replacing the flows.
     */
    private fun persist() {
        storage.save(_folders.value, _programs.value)
        if (_programs.value.any { it.unreadableReferenceMetadata != null }) return
        referenceFiles.collectUnused(_programs.value.flatMap(CncProgram::references))
    }

    private fun bootstrapLibrary(): StoredProgramLibrary {
        // Saved storage takes precedence over shared preferences.
        storage.load()?.let { saved ->
            if (preferences.getInt(builtInSampleCatalogVersionKey, 0) == 2) {
                return saved
            }
            // Otherwise the built-in samples are synchronized, saving only when that changed
            // something, and the version is recorded so later starts skip this.
            val synchronized = BuiltInSampleCatalog.synchronize(saved)
            if (synchronized != saved) storage.save(synchronized.folders, synchronized.programs)
            preferences.edit { putInt(builtInSampleCatalogVersionKey, 2) }
            return synchronized
        }
        // No saved storage: read shared preferences instead, seeding the two demo programs when no
        // program record is found.
        val legacy = loadLegacyLibrary()
        // Every program's name and extension are normalized, e.g. "cut.tap" becomes name "cut"
        // with extension "tap".
        val initialPrograms = legacy.programs.ifEmpty {
            samplePrograms(legacy.folders)
        }.map(::normalizeProgramFileMetadata)
        val initial = BuiltInSampleCatalog.synchronize(
            StoredProgramLibrary(legacy.folders, initialPrograms),
        )
        storage.save(initial.folders, initial.programs)
        preferences.edit { putInt(builtInSampleCatalogVersionKey, 2) }
        // Drop the legacy preferences only once the new storage can be read back.
        if (storage.load() != null) {
            preferences.edit { remove(programsKey).remove(foldersKey) }
        }
        return initial
    }

    private fun loadLegacyLibrary(): StoredProgramLibrary {
        val loadedFolders = loadFolders()
        // With no readable folder records the default tree is used.
        val folders = loadedFolders.ifEmpty { ProgramLibraryTree.defaultFolders() }.toMutableList()
        var library = ProgramLibraryTree(folders)
        // Each line is one record of Base64 fields joined by |; an empty preference yields one
        // empty line that decodes to a single field and is dropped.
        val storedPrograms = preferences.getString(programsKey, "").orEmpty()
            .lineSequence()
            .mapNotNull { raw ->
                val fields = decodeFields(raw) ?: return@mapNotNull null
                // Six fields: id, name, folder name, controller, content and one timestamp used
                // for both updatedAt and createdAt, with the folder id found by name. Eight add a
                // folder id (empty means none) and a separate createdAt; nine also add the machine
                // type.
                when (fields.size) {
                    // A bad enum name or timestamp makes runCatching yield null, so that record is
                    // skipped.
                    6 -> runCatching {
                        val legacyFolder = fields[2]
                        CncProgram(
                            id = fields[0],
                            name = fields[1],
                            folder = legacyFolder,
                            controller = Controller.valueOf(fields[3]),
                            content = fields[4],
                            updatedAt = fields[5].toLong(),
                            folderId = library.folderIdForLegacyName(legacyFolder),
                            createdAt = fields[5].toLong(),
                        )
                    }.getOrNull()
                    8 -> runCatching {
                        CncProgram(
                            id = fields[0],
                            name = fields[1],
                            folder = fields[2],
                            controller = Controller.valueOf(fields[3]),
                            content = fields[4],
                            updatedAt = fields[5].toLong(),
                            folderId = fields[6].ifEmpty { null },
                            createdAt = fields[7].toLong(),
                        )
                    }.getOrNull()
                    9 -> runCatching {
                        CncProgram(
                            id = fields[0],
                            name = fields[1],
                            folder = fields[2],
                            controller = Controller.valueOf(fields[3]),
                            content = fields[4],
                            updatedAt = fields[5].toLong(),
                            folderId = fields[6].ifEmpty { null },
                            createdAt = fields[7].toLong(),
                            machineType = MachineType.valueOf(fields[8]),
                        )
                    }.getOrNull()
                    else -> null
                }
            }
            .toList()

        // Recreate folders that legacy records name but that no longer exist.
        storedPrograms.map { it.folder }
            .filter { it != "My Programs" && it != "OCR" }
            .distinct()
            .forEach { name ->
                if (library.folderIdForLegacyName(name) == null) {
                    // The tree is rebuilt after each added folder so the name lookups below find
                    // it.
                    folders += CncFolder(name = name, parentFolderId = "library-root")
                    library = ProgramLibraryTree(folders)
                }
            }

        // A program without a folderId is placed by folder name, else in library-scanned for OCR
        // and in My Programs for anything else.
        val programs = storedPrograms.map { program ->
            val folderId = program.folderId
                ?: library.folderIdForLegacyName(program.folder)
                ?: if (program.folder == "OCR") "library-scanned" else "library-my-programs"
            // Records without a machine type keep the constructor default, so the sample named
            // Turning Demo in library-samples is set to TURNING here.
            program.copy(
                folderId = folderId,
                machineType = if (
                    folderId == "library-samples" &&
                    program.name == "Turning Demo"
                ) {
                    MachineType.TURNING
                } else {
                    program.machineType
                },
            )
        }
        return StoredProgramLibrary(folders, programs)
    }

    /**
     * Each record needs exactly six Base64 fields: id, name, parent id (empty means none), kind,
     * createdAt and updatedAt; other counts or a bad kind or number drop the line.
     */
    private fun loadFolders(): List<CncFolder> =
        preferences.getString(foldersKey, "").orEmpty().lineSequence().mapNotNull { raw ->
            val fields = decodeFields(raw) ?: return@mapNotNull null
            if (fields.size != 6) return@mapNotNull null
            runCatching {
                CncFolder(
                    id = fields[0],
                    name = fields[1],
                    parentFolderId = fields[2].ifEmpty { null },
                    kind = LibraryFolderKind.valueOf(fields[3]),
                    createdAt = fields[4].toLong(),
                    updatedAt = fields[5].toLong(),
                )
            }.getOrNull()
        }.toList()

    /**
     * require throws IllegalArgumentException unless the samples folder is present; ids and
     * timestamps come from CncProgram defaults, and bootstrapLibrary fills in file extensions when
     * it normalizes them.
     */
    private fun samplePrograms(folders: List<CncFolder>): List<CncProgram> {
        require(folders.any { it.id == "library-samples" })
        return listOf(
            CncProgram(
                name = "Milling Demo",
                folder = "Sample Programs",
                folderId = "library-samples",
                machineType = MachineType.MILLING,
                content = """
                    O1000
                    G21 G90
                    G00 X0 Y0
                    G01 X40 Y0 F300
                    G01 X40 Y30
                    G01 X0 Y30
                    G01 X0 Y0
                    M30
                """.trimIndent(),
            ),
            CncProgram(
                name = "Turning Demo",
                folder = "Sample Programs",
                folderId = "library-samples",
                machineType = MachineType.TURNING,
                content = """
                    O2000
                    G21 G90
                    G00 X40 Z2
                    G01 X20 Z0 F0.2
                    G01 X20 Z-30
                    M30
                """.trimIndent(),
            ),
        )
    }

    private fun encode(value: String): String = Base64.encodeToString(value.toByteArray(), Base64.NO_WRAP)

    /**
     * Splits on | and Base64-decodes each field; one invalid field makes the whole line null.
     */
    private fun decodeFields(raw: String): List<String>? = runCatching {
        raw.split("|").map { String(Base64.decode(it, Base64.NO_WRAP)) }
    }.getOrNull()

}
