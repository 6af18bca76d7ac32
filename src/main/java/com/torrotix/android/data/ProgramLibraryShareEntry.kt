/*
 * Holds one zip path and its bytes; null content marks a directory.
 */
package com.torrotix.android.data

data class ProgramLibraryShareEntry(
    val path: String,
    val content: ByteArray? = null
) {
    val isDirectory: Boolean get() = content == null
}
