/*
 * Serializes the user's Program Library to a binary stream and restores it, using DataOutputStream
 * and DataInputStream with one fixed field order. write first drops sample folders, their
 * descendants and the programs filed in them. It then emits a header, the folders, the programs
 * with length-prefixed content and reference metadata, and each distinct referenced asset keyed by
 * its digest. read accepts versions 1 to 3 and counts recoverable losses in a skipped total
 * instead of failing. The restored snapshot passes through validate, so any structural
 * inconsistency rejects the whole backup.
 */
package com.torrotix.android.data

import com.torrotix.android.references.ProgramReference
import com.torrotix.android.references.ReferenceCodec
import com.torrotix.android.references.ReferenceFiles
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Versioned local archive for the user Program Library and folder structure, excluding sample folders. */
internal object ProgramLibraryBackupArchive {
    /**
     * Compared first on read, so a stream from some other source fails before any counts are
     * trusted.
     */
    private const val MAGIC = "TorroTix-Android-Program-Library"
    /**
     * The version written by write; read also accepts every lower version down to 1.
     */
    private const val VERSION = 3
    /**
     * Upper bound for the folder, program and asset counts, checked by readSafeCount so a corrupt
     * count cannot trigger a huge list allocation.
     */
    private const val MAX_ITEMS = 100_000
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes, checked against the UTF-8 encoded content on both write
     * and read.
     */
    private const val MAX_PROGRAM_BYTES = 32 * 1024 * 1024

    /**
     * readUnchecked reads these fields by position, so any change in their order or type must be
     * mirrored there. readAsset defaults to the snapshot's referenceAssets map and throws if a
     * digest is absent.
     */
    fun write(
        snapshot: StoredProgramLibrary,
        output: OutputStream,
        readAsset: (String) -> ByteArray = {
            requireNotNull(snapshot.referenceAssets[it]) { "Missing attachment: $it" }
        },
    ) {
        val library = userSnapshot(snapshot)
        DataOutputStream(BufferedOutputStream(output)).use { stream ->
            stream.writeUTF(MAGIC)
            stream.writeInt(VERSION)
            stream.writeInt(library.folders.size)
            library.folders.forEach { folder ->
                stream.writeUTF(folder.id)
                stream.writeUTF(folder.name)
                stream.writeNullableUTF(folder.parentFolderId)
                stream.writeUTF(folder.kind.name)
                stream.writeLong(folder.createdAt)
                stream.writeLong(folder.updatedAt)
                stream.writeNullableUTF(folder.trashedFromFolderId)
            }
            stream.writeInt(library.programs.size)
            library.programs.forEach { program ->
                stream.writeUTF(program.id)
                stream.writeUTF(program.name)
                stream.writeUTF(program.folder)
                stream.writeUTF(program.controller.name)
                stream.writeLong(program.updatedAt)
                stream.writeNullableUTF(program.folderId)
                stream.writeLong(program.createdAt)
                stream.writeUTF(program.machineType.name)
                stream.writeNullableUTF(program.trashedFromFolderId)
                stream.writeUTF(program.fileExtension)
                // Content goes out as a length-prefixed byte array rather than through writeUTF,
                // whose modified UTF-8 form is limited to 65,535 bytes.
                val bytes = program.content.toByteArray(Charsets.UTF_8)
                require(bytes.size <= MAX_PROGRAM_BYTES) { "Program ${program.fileName} exceeds the backup size limit." }
                stream.writeInt(bytes.size)
                stream.write(bytes)
                // Metadata that failed to parse on an earlier read is written back unchanged, so a
                // round trip does not lose it.
                val references = program.unreadableReferenceMetadata ?: ReferenceCodec.encode(program.references)
                val referenceBytes = references.toByteArray(Charsets.UTF_8)
                stream.writeInt(referenceBytes.size)
                stream.write(referenceBytes)
            }
            // Digests come from the filtered library only, so assets used solely by sample
            // programs are left out, and the set drops digests shared by several references.
            val assetDigests = library.programs.flatMap { it.references }.flatMap { it.assets }.toSet()
            stream.writeInt(assetDigests.size)
            assetDigests.forEach { digest ->
                val bytes = readAsset(digest)
                require(bytes.size <= 50 * 1024 * 1024)
                // Each asset must hash to its own digest, so read would not later count it as
                // corrupt.
                require(ReferenceFiles.digest(bytes) == digest)
                stream.writeUTF(digest)
                stream.writeInt(bytes.size)
                stream.write(bytes)
            }
        }
    }

    /**
     * Failures surface as IllegalArgumentException. require errors and unknown enum names from
     * valueOf pass through unchanged, while stream errors such as EOFException are wrapped with a
     * generic message.
     */
    fun read(
        input: InputStream,
        consumeAsset: ((String, ByteArray) -> Unit)? = null,
    ): StoredProgramLibrary = try {
        readUnchecked(input, consumeAsset)
    } catch (error: IllegalArgumentException) {
        throw error
        } catch (error: Exception) {
            throw IllegalArgumentException("The selected backup is incomplete or damaged.", error)
    }

    private fun readUnchecked(input: InputStream, consumeAsset: ((String, ByteArray) -> Unit)?): StoredProgramLibrary =
        DataInputStream(BufferedInputStream(input)).use { stream ->
        require(stream.readUTF() == MAGIC) { "Not a CNC Path Android backup." }
        val version = stream.readInt()
        require(version in 1..VERSION) { "Unsupported backup version." }
            val folders = List(stream.readSafeCount()) {
                CncFolder(
                    id = stream.readUTF(),
                    name = stream.readUTF(),
                    parentFolderId = stream.readNullableUTF(),
                    kind = LibraryFolderKind.valueOf(stream.readUTF()),
                    createdAt = stream.readLong(),
                    updatedAt = stream.readLong(),
                    trashedFromFolderId = stream.readNullableUTF(),
                )
            }
            // Counts unreadable reference metadata, corrupt assets and referenced assets that are absent.
            var skipped = 0
            val programs = List(stream.readSafeCount()) {
                val id = stream.readUTF(); val name = stream.readUTF(); val folder = stream.readUTF()
                val controller = Controller.valueOf(stream.readUTF()); val updatedAt = stream.readLong()
                val folderId = stream.readNullableUTF(); val createdAt = stream.readLong()
                val machineType = MachineType.valueOf(stream.readUTF()); val trashedFrom = stream.readNullableUTF()
                val extension = stream.readUTF(); val contentSize = stream.readInt()
                // The range check runs before the allocation, so a negative or oversized length
                // fails before any ByteArray is created.
                require(contentSize in 0..MAX_PROGRAM_BYTES) { "Invalid program content length." }
                val contentBytes = ByteArray(contentSize).also(stream::readFully)
                val content = contentBytes.toString(Charsets.UTF_8)
                val references: List<ProgramReference>
                val unreadableMetadata: String?
                if (version >= 3) {
                    val referenceMetadataSize = stream.readInt()
                    require(referenceMetadataSize in 0..24 * 1024 * 1024)
                    val metadataBytes = ByteArray(referenceMetadataSize).also(stream::readFully)
                    val metadata = metadataBytes.toString(Charsets.UTF_8)
                    val parsed = runCatching { ReferenceCodec.decode(metadata) }
                    // The raw text is kept only when decoding failed, and it becomes
                    // unreadableReferenceMetadata for a later write.
                    unreadableMetadata = metadata.takeUnless { parsed.isSuccess }
                    references = parsed.getOrElse { skipped++; emptyList() }
                } else {
                    references = emptyList()
                    unreadableMetadata = null
                }
                CncProgram(id, name, folder, controller, content, updatedAt, folderId, createdAt, machineType, trashedFrom, extension, references, unreadableMetadata)
            }
            val assets = linkedMapOf<String, ByteArray>()
            val assetDigests = linkedSetOf<String>()
            // A digest mismatch skips just that asset, but a second valid copy of the same digest
            // fails the whole read through require.
            if (version >= 3) repeat(stream.readSafeCount()) {
                val digest = stream.readUTF(); val size = stream.readInt()
                require(size in 1..50 * 1024 * 1024)
                val bytes = ByteArray(size).also(stream::readFully)
                if (ReferenceFiles.digest(bytes) == digest) {
                    require(assetDigests.add(digest))
                    val consumer = consumeAsset
                    // When a consumer is given, the bytes are handed off and not kept in assets.
                    // assetDigests still records the digest for the absence count below.
                    if (consumer != null) consumer(digest, bytes) else assets[digest] = bytes
                } else {
                    skipped++
                }
            }
            val referencedAssets = programs.flatMap { it.references }.flatMap { it.assets }.toSet()
            // Example: if two digests are referenced and only one valid asset was read, skipped
            // grows by 1. Programs whose metadata failed to parse carry no references, so they add
            // nothing here.
            skipped += referencedAssets.count { it !in assetDigests }
            validate(StoredProgramLibrary(folders, programs, assets, skipped))
        }

    /**
     * Collects every folder of kind SAMPLES or with id library-samples, plus all descendants that
     * ProgramLibraryTree reports for it. Those folders and the programs whose folderId is in that
     * set are dropped.
     */
    private fun userSnapshot(snapshot: StoredProgramLibrary): StoredProgramLibrary {
        val reference = ProgramLibraryTree(snapshot.folders)
        val samples = snapshot.folders.asSequence()
            .filter { it.kind == LibraryFolderKind.SAMPLES || it.id == "library-samples" }
            .flatMap { sequenceOf(it.id) + reference.descendantsOf(it.id).asSequence() }
            .toSet()
        return StoredProgramLibrary(
            snapshot.folders.filterNot { it.id in samples },
            snapshot.programs.filterNot { it.folderId in samples },
        )
    }

    /**
     * Rejects duplicate folder or program ids, a missing library-root folder, parent or program
     * folder ids that name no folder, and any folder whose first ancestor entry is not
     * library-root.
     */
    private fun validate(snapshot: StoredProgramLibrary): StoredProgramLibrary {
        require(snapshot.folders.map { it.id }.toSet().size == snapshot.folders.size) { "Duplicate folder identity." }
        require(snapshot.programs.map { it.id }.toSet().size == snapshot.programs.size) { "Duplicate program identity." }
        val ids = snapshot.folders.map { it.id }.toSet()
        require("library-root" in ids) { "Program Library root is missing." }
        snapshot.folders.forEach { folder -> require(folder.parentFolderId == null || folder.parentFolderId in ids) { "A folder parent is missing." } }
        snapshot.programs.forEach { program -> require(program.folderId != null && program.folderId in ids) { "A program folder is missing." } }
        ProgramLibraryTree(snapshot.folders).let {
            snapshot.folders.forEach { folder -> require(it.ancestors(folder.id).firstOrNull()?.id == "library-root") { "Folder hierarchy is invalid." } }
        }
        return snapshot
    }

    /**
     * A boolean flag comes before the string so null and present values stay distinguishable.
     * readNullableUTF reads the same pair.
     */
    private fun DataOutputStream.writeNullableUTF(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeUTF(value)
    }

    private fun DataInputStream.readNullableUTF(): String? = if (readBoolean()) readUTF() else null
    private fun DataInputStream.readSafeCount(): Int { val count = readInt(); require(count in 0..MAX_ITEMS) { "Invalid backup item count." }; return count }
}
