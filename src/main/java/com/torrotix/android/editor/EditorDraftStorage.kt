/*
 * Stores one EditorDraft per program id as a file under the app's files directory, encoded and
 * decoded by EditorDraftArchive. save writes a temp file and then moves it onto the target. load
 * returns null when the file is missing, fails to decode or holds another program's id.
 */
package com.torrotix.android.editor

import android.content.Context
import android.util.Base64
import java.io.File
import kotlin.text.Charsets

class EditorDraftStorage(context: Context) {
    private val directory = File(context.filesDir, "editor-drafts-v1").also(File::mkdirs)

    fun load(programId: String): EditorDraft? {
        val file = fileFor(programId)
        if (!file.isFile) return null
        return runCatching { EditorDraftArchive.decode(file.readBytes()) }
            .getOrNull()
            ?.takeIf { it.programId == programId }
    }

    fun save(draft: EditorDraft) {
        directory.mkdirs()
        val target = fileFor(draft.programId)
        val temp = File(directory, "${target.name}.tmp")
        temp.writeBytes(EditorDraftArchive.encode(draft))
        // If the rename fails, the temp file is copied over the target instead, and its deletion
        // must succeed or check throws.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            check(temp.delete()) { "Unable to commit editor draft." }
        }
    }

    fun delete(programId: String) {
        fileFor(programId).delete()
        File(directory, "${fileFor(programId).name}.tmp").delete()
    }

    private fun fileFor(programId: String): File {
        // URL-safe, unpadded, unwrapped Base64 turns any id into one file name, so "A1" becomes
        // "QTE.draft".
        val encoded = Base64.encodeToString(
            programId.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        return File(directory, "$encoded.draft")
    }
}
