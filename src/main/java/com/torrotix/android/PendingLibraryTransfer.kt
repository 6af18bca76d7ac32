/*
 * Describes a transfer of programs and folders, picked by id, into one destination id; the copying
 * flag tells whether it copies.
 */
package com.torrotix.android

internal data class PendingLibraryTransfer(
    val programIds: Set<String>,
    val folderIds: Set<String>,
    val destinationId: String,
    val copying: Boolean,
    val requestedProgramNames: Map<String, String> = emptyMap(),
    val editCopiedProgramId: String? = null,
)
