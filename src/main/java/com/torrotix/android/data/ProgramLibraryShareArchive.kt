/*
 * Turns a selection of programs and folders into ordered zip entries and writes them to a file.
 * entries first emits selected programs that no selected folder already covers, then walks each
 * top-level selected folder through addFolder, which emits the folder, its programs and its
 * subfolders recursively. Every name passes through sanitizeComponent and uniqueName, so names
 * within one directory never collide, ignoring case.
 */
package com.torrotix.android.data

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ProgramLibraryShareArchive {
    const val FILE_NAME = "CNC_Path_Programs.zip"

    /**
     * Counts programs and folders together: one program gives SINGLE_PROGRAM, one folder gives
     * SINGLE_FOLDER, and any two items, even two programs, give ZIP.
     */
    fun mode(selectedProgramIds: Set<String>, selectedFolderIds: Set<String>): ProgramLibraryShareMode =
        when (selectedProgramIds.size + selectedFolderIds.size) {
            0 -> ProgramLibraryShareMode.NONE
            1 -> if (selectedProgramIds.isNotEmpty()) ProgramLibraryShareMode.SINGLE_PROGRAM
            else ProgramLibraryShareMode.SINGLE_FOLDER
            else -> ProgramLibraryShareMode.ZIP
        }

    fun entries(
        programs: List<CncProgram>,
        folders: List<CncFolder>,
        selectedProgramIds: Set<String>,
        selectedFolderIds: Set<String>
    ): List<ProgramLibraryShareEntry> {
        val tree = ProgramLibraryTree(folders)
        val foldersById = folders.associateBy { it.id }
        // Selected folders that are nested inside another selected folder are exported through their ancestor.
        val topLevelFolders = selectedFolderIds
            .mapNotNull(foldersById::get)
            .filter { folder -> selectedFolderIds.none { other -> folder.id != other && tree.isDescendant(folder.id, other) } }
            .sortedWith(compareBy<CncFolder>({ it.name.lowercase() }, { it.id }))
        // Programs anywhere under an exported folder are collected so they are not also written as
        // root files; programs with no folder never land here.
        val programsInExportedFolders = programs
            .filter { program -> program.folderId?.let { folderId ->
                topLevelFolders.any { folder -> tree.isInHierarchy(folderId, folder.id) }
            } == true }
            .map(CncProgram::id)
            .toSet()

        val entries = mutableListOf<ProgramLibraryShareEntry>()
        // Root files and top-level folders share this set, and files are added first, so a folder
        // "Jobs" beside a file "jobs" becomes "Jobs (2)".
        val usedTopLevelNames = linkedSetOf<String>()
        val rootPrograms = programs
            .filter { it.id in selectedProgramIds && it.id !in programsInExportedFolders }
            .sortedWith(compareBy<CncProgram>({ it.fileName.lowercase() }, { it.id }))
        for (program in rootPrograms) {
            val name = uniqueName(sanitizeComponent(program.fileName, "CNC-Program.nc"), usedTopLevelNames, isFile = true)
            entries += ProgramLibraryShareEntry("$name", program.content.toByteArray(Charsets.UTF_8))
        }
        for (folder in topLevelFolders) {
            addFolder(entries, programs, tree, folder, "", folder.name, usedTopLevelNames)
        }
        return entries
    }

    private fun addFolder(
        entries: MutableList<ProgramLibraryShareEntry>,
        programs: List<CncProgram>,
        tree: ProgramLibraryTree,
        folder: CncFolder,
        parentPath: String,
        requestedName: String,
        usedTopLevelNames: MutableSet<String>
    ) {
        // For nested folders this set is the parent's file-name set, so a subfolder never shares a
        // name with a sibling file.
        val folderName = uniqueName(sanitizeComponent(requestedName, "Folder"), usedTopLevelNames, isFile = false)
        val folderPath = if (parentPath.isEmpty()) folderName else "$parentPath/$folderName"
        // A null-content path ending in a slash marks the directory, so empty folders still appear
        // in the zip.
        entries += ProgramLibraryShareEntry("$folderPath/")
        val usedLocalFileNames = linkedSetOf<String>()
        programs
            .filter { it.folderId == folder.id }
            .sortedWith(compareBy<CncProgram>({ it.fileName.lowercase() }, { it.id }))
            .forEach { program ->
                val fileName = uniqueName(sanitizeComponent(program.fileName, "CNC-Program.nc"), usedLocalFileNames, isFile = true)
                entries += ProgramLibraryShareEntry(
                    path = "$folderPath/$fileName",
                    content = program.content.toByteArray(Charsets.UTF_8)
                )
            }
        // Sorting by lowercase name, then id, keeps the output order the same across runs.
        tree.children(folder.id)
            .sortedWith(compareBy<CncFolder>({ it.name.lowercase() }, { it.id }))
            .forEach { child ->
                addFolder(entries, programs, tree, child, folderPath, child.name, usedLocalFileNames)
            }
    }

    fun writeZip(output: File, entries: List<ProgramLibraryShareEntry>) {
        output.parentFile?.mkdirs()
        ZipOutputStream(BufferedOutputStream(output.outputStream()), Charsets.UTF_8).use { zip ->
            entries.forEach { entry ->
                val zipEntry = ZipEntry(entry.path).apply {
                    // A fixed timestamp keeps the archive bytes independent of when it was
                    // written.
                    time = 0L
                }
                zip.putNextEntry(zipEntry)
                // Directory entries have no content, so only their header is written.
                entry.content?.let(zip::write)
                zip.closeEntry()
            }
        }
    }

    /**
     * Replaces control characters and path or reserved symbols, then trims spaces and trailing
     * dots: " a/b.. " becomes "a_b", and an empty result falls back.
     */
    private fun sanitizeComponent(value: String, fallback: String): String {
        val cleaned = value
            .replace(Regex("[\\u0000-\\u001F\\u007F/\\\\:*?\"<>|]"), "_")
            .trim()
            .trimEnd('.')
        return cleaned.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: fallback
    }

    // Appends " (n)" (before the extension for files) until the name is unused, case-insensitively.
    private fun uniqueName(requested: String, usedLowercase: MutableSet<String>, isFile: Boolean): String {
        var candidate = requested
        var index = 2
        // add fails when the lowercase name is taken, so requesting "part.nc" three times yields
        // "part.nc", "part (2).nc", "part (3).nc".
        while (!usedLowercase.add(candidate.lowercase())) {
            // The extension always comes from the requested name, so suffixes never stack; a name
            // without a dot gets the suffix at its end.
            val extension = if (isFile) requested.substringAfterLast('.', "") else ""
            val stem = if (isFile && extension.isNotEmpty()) requested.dropLast(extension.length + 1) else requested
            candidate = if (extension.isEmpty()) "$stem ($index)" else "$stem ($index).$extension"
            index += 1
        }
        return candidate
    }
}
