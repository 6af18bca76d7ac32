/*
 * Holds one library folder. An omitted id or createdAt defaults to a random UUID or the current
 * time, and updatedAt defaults to createdAt. Its kind alone sets the two derived flags, and no
 * kind sets both.
 */
package com.torrotix.android.data

import java.util.UUID

data class CncFolder(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val parentFolderId: String? = null,
    val kind: LibraryFolderKind = LibraryFolderKind.USER,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val trashedFromFolderId: String? = null
) {
    val isWritable: Boolean
        get() = kind == LibraryFolderKind.USER ||
            kind == LibraryFolderKind.MY_PROGRAMS ||
            kind == LibraryFolderKind.SCANNED

    val isProtected: Boolean
        get() = kind == LibraryFolderKind.ROOT ||
            kind == LibraryFolderKind.SAMPLES ||
            kind == LibraryFolderKind.TRASH
}
