/*
 * Serializes an EditorDraft to a fixed big-endian layout and reads it back with checks. encode
 * writes a magic number, version, program id, selection, viewport line, timestamp and
 * length-prefixed UTF-8 content. decode reads the same fields in the same order and rejects
 * anything that does not match. Any change to the layout must be made in both methods together.
 */
package com.torrotix.android.editor

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** Compact explicit binary format for editor draft snapshots; content is stored as UTF-8. */
object EditorDraftArchive {
    private const val MAGIC = 0x434E4344 // CNCD
    private const val VERSION = 1
    private const val MAX_CONTENT_BYTES = 20 * 1024 * 1024

    fun encode(draft: EditorDraft): ByteArray = ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use { output ->
            val encoded = draft.content.toByteArray(Charsets.UTF_8)
            require(encoded.size <= MAX_CONTENT_BYTES) { "Editor draft is too large." }
            output.writeInt(MAGIC)
            output.writeInt(VERSION)
            // writeUTF throws UTFDataFormatException when the id encodes to more than 65535 bytes,
            // and encode does not convert it.
            output.writeUTF(draft.programId)
            output.writeInt(draft.selectionStart)
            output.writeInt(draft.selectionEnd)
            output.writeInt(draft.firstVisibleLine)
            output.writeLong(draft.savedAt)
            output.writeInt(encoded.size)
            output.write(encoded)
        }
        bytes.toByteArray()
    }

    fun decode(bytes: ByteArray): EditorDraft = try {
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            require(input.readInt() == MAGIC) { "Invalid editor draft." }
            require(input.readInt() == VERSION) { "Unsupported editor draft version." }
            val programId = input.readUTF()
            val start = input.readInt()
            val end = input.readInt()
            val line = input.readInt()
            val savedAt = input.readLong()
            val contentBytes = input.readInt()
            // The length is checked before allocation, so a damaged length cannot request more
            // than the size limit.
            require(contentBytes in 0..MAX_CONTENT_BYTES) { "Invalid editor draft size." }
            val encoded = ByteArray(contentBytes)
            input.readFully(encoded)
            val content = String(encoded, Charsets.UTF_8)
            require(input.read() == -1) { "Unexpected editor draft data." }
            // The selection is checked against the decoded character count, not the byte count.
            require(start in 0..content.length && end in 0..content.length) { "Invalid editor selection." }
            require(line >= 1) { "Invalid editor viewport." }
            EditorDraft(programId, content, start, end, line, savedAt)
        }
    } catch (error: IllegalArgumentException) {
        throw error
    } catch (error: Exception) {
        throw IllegalArgumentException("Editor draft is incomplete or damaged.", error)
    }
}
