/*
 * Persists a library of folders and CNC programs under a root directory. Two index files hold one
 * row per folder or program, and each program's text lives in its own file under a content
 * directory. Each row is a set of URL-safe Base64 fields joined by '|'. A save writes changed
 * content files first, then the folder index, then the program index, each through a synced
 * temporary file that is moved into place. Loading reads the primary index pair and falls back to
 * the .bak pair when the primary pair cannot be fully decoded.
 */
package com.torrotix.android.data

import com.torrotix.android.references.ReferenceCodec
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.UUID

class ProgramLibraryStorage(private val root: File) {
  private val programsIndex = File(root, "programs.v2")
  private val foldersIndex = File(root, "folders.v2")
  private val contentDirectory = File(root, "content")
  /**
   * Maps program id to content as of the last successful load or save. It starts empty, so the
   * first save without a load rewrites every content file.
   */
  private var persistedContent = emptyMap<String, String>()

  fun load(): StoredProgramLibrary? {
    val primary = load(programsIndex, foldersIndex)
    // The two backup files are only read when the primary pair yields null. A null result from
    // both leaves persistedContent unchanged.
    return (primary ?: load(backupOf(programsIndex), backupOf(foldersIndex))).also {
      if (it != null) {
        persistedContent = it.programs.associate { program -> program.id to program.content }
      }
    }
  }

  /**
   * Holding the instance lock keeps two saves from interleaving their file writes and their
   * persistedContent updates.
   */
  @Synchronized
  fun save(folders: List<CncFolder>, programs: List<CncProgram>) {
    root.mkdirs()
    contentDirectory.mkdirs()
    programs.forEach { program ->
      val file = contentFile(program.id)
      // Only rewrite content that changed since the last load or save, or whose file is missing.
      if (
        persistedContent[program.id] != program.content ||
        !file.isFile
      ) {
        // Content files get no .bak copy; only the two index files are backed up.
        atomicWrite(
          file,
          program.content.toByteArray(Charsets.UTF_8),
          backup = false
        )
      }
    }
    // The column order must match the indices the folder decoder reads. Null ids are stored as
    // empty strings, which load turns back into null.
    val folderRows = folders.joinToString("\n") { f ->
      encodeFields(
        f.id,
        f.name,
        f.parentFolderId ?: "",
        f.kind.name,
        f.createdAt.toString(),
        f.updatedAt.toString(),
        f.trashedFromFolderId ?: ""
      )
    }
    // The eleventh column holds any metadata that could not be decoded, unchanged. Otherwise it
    // holds the freshly encoded references.
    val programRows = programs.joinToString("\n") { p ->
      encodeFields(
        p.id,
        p.name,
        p.folder,
        p.controller.name,
        p.updatedAt.toString(),
        p.folderId ?: "",
        p.createdAt.toString(),
        p.machineType.name,
        p.trashedFromFolderId ?: "",
        p.fileExtension,
        p.unreadableReferenceMetadata ?: ReferenceCodec.encode(p.references)
      )
    }
    // The folder index is replaced before the program index.
    atomicWrite(foldersIndex, folderRows.toByteArray(Charsets.UTF_8))
    atomicWrite(programsIndex, programRows.toByteArray(Charsets.UTF_8))
    // Remove content files that no longer belong to any program, leaving in-flight temporaries alone.
    val keep = programs.mapTo(mutableSetOf()) { contentFile(it.id).name }
    // listFiles returns null when the directory cannot be listed, and cleanup is then skipped.
    contentDirectory.listFiles()
      ?.filter { it.isFile && it.name !in keep && !it.name.endsWith(".tmp") }
      ?.forEach { it.delete() }
    persistedContent = programs.associate { it.id to it.content }
  }

  private fun load(
    programIndex: File,
    folderIndex: File
  ): StoredProgramLibrary? {
    if (!programIndex.isFile || !folderIndex.isFile) return null
    val folders = decodeRows(folderIndex) { f ->
      if (f.size !in 6..7) return@decodeRows null
      runCatching {
        CncFolder(
          f[0], f[1], f[2].takeIf { it.isNotEmpty() },
          LibraryFolderKind.valueOf(f[3]),
          f[4].toLong(), f[5].toLong(),
          f.getOrNull(6)?.takeIf { it.isNotEmpty() }
        )
      }.getOrNull()
    } ?: return null
    // A library without a "library-root" folder is treated as unreadable.
    if (folders.none { it.id == "library-root" }) return null
    val programs = decodeRows(programIndex) { f ->
      if (f.size !in 8..11) return@decodeRows null
      // A single missing content file makes the whole index pair fail to load.
      val content = contentFile(f[0])
        .takeIf(File::isFile)
        ?.readText(Charsets.UTF_8)
        ?: return@decodeRows null
      val metadata = f.getOrNull(10).orEmpty()
      // If decoding fails, the program gets an empty reference list and keeps the raw text. The
      // next save writes that text back.
      val decodedReferences = runCatching {
        ReferenceCodec.decode(metadata)
      }
      runCatching {
        val controller = Controller.valueOf(f[3])
        val program = CncProgram(
          f[0], f[1], f[2], controller, content, f[4].toLong(),
          f[5].takeIf { it.isNotEmpty() }, f[6].toLong(),
          MachineType.valueOf(f[7]),
          f.getOrNull(8)?.takeIf { it.isNotEmpty() },
          f.getOrNull(9)?.takeIf { it.isNotEmpty() }
            ?: defaultProgramExtension(controller),
          decodedReferences.getOrElse { emptyList() },
          if (decodedReferences.isFailure) metadata else null
        )
        // Rows written before the extension column existed need their file metadata normalized.
        if (f.size < 10) normalizeProgramFileMetadata(program)
        else program
      }.getOrNull()
    } ?: return null
    return StoredProgramLibrary(folders, programs)
  }

  private fun <T : Any> decodeRows(
    file: File,
    transform: (List<String>) -> T?
  ): List<T>? {
    val text = runCatching { file.readText(Charsets.UTF_8) }
      .getOrNull() ?: return null
    // An empty file yields no rows. For folders, the root check then rejects it.
    if (text.isEmpty()) return emptyList()
    val result = ArrayList<T>()
    text.lineSequence().forEach { line ->
      if (line.isBlank()) return@forEach
      // One bad line or one row rejected by transform discards the entire file.
      val fields = decodeFields(line) ?: return null
      result += transform(fields) ?: return null
    }
    return result
  }

  private fun contentFile(id: String): File {
    // For example, id "a1" becomes "YTE.cnc". The URL-safe alphabet keeps '/' out of file names.
    val encoded = Base64.getUrlEncoder()
      .withoutPadding()
      .encodeToString(id.toByteArray(Charsets.UTF_8))
    return File(contentDirectory, "$encoded.cnc")
  }

  // Each field is URL-safe Base64 so the '|' separator never appears inside a value.
  private fun encodeFields(vararg values: String): String =
    values
      .joinToString("|") { value ->
        Base64.getUrlEncoder()
          .withoutPadding()
          .encodeToString(value.toByteArray(Charsets.UTF_8))
      }

  private fun decodeFields(row: String): List<String>? =
    runCatching {
      row.split('|').map { field ->
        String(Base64.getUrlDecoder().decode(field), Charsets.UTF_8)
      }
    }.getOrNull()

  private fun atomicWrite(
    target: File,
    bytes: ByteArray,
    backup: Boolean = true
  ) {
    target.parentFile?.mkdirs()
    // The temporary file sits in the same directory as its target, so the move stays on one
    // filesystem. Its leading "." and ".tmp" suffix exclude it from cleanup in save.
    val temporary = File(
      target.parentFile,
      ".${target.name}.${UUID.randomUUID()}.tmp"
    )
    temporary.outputStream().use { stream ->
      stream.write(bytes)
      // Syncing before the move means the target never points at unflushed bytes.
      stream.fd.sync()
    }
    if (backup && target.isFile) {
      // The current version is copied aside before being replaced, so the .bak file holds the
      // previous save.
      target.copyTo(backupOf(target), overwrite = true)
    }
    try {
      Files.move(
        temporary.toPath(),
        target.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING
      )
    } catch (_: AtomicMoveNotSupportedException) {
      // This fallback replaces the file without atomicity.
      Files.move(
        temporary.toPath(),
        target.toPath(),
        StandardCopyOption.REPLACE_EXISTING
      )
    }
  }

  /**
   * For example, "programs.v2" maps to "programs.v2.bak".
   */
  private fun backupOf(file: File): File = File(file.parentFile, "${file.name}.bak")
}
