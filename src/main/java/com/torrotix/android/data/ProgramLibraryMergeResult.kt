/*
 * Pairs the merged library with the counts describing the restore.
 */
package com.torrotix.android.data

data class ProgramLibraryMergeResult(
    val library: StoredProgramLibrary,
    val summary: ProgramLibraryRestoreSummary,
)
