package com.torrotix.android.data

/** Result of restoring a content archive. */
data class ProgramLibraryRestoreSummary(
    val restoredFolders: Int = 0,
    val restoredPrograms: Int = 0,
    val skippedPrograms: Int = 0,
    val conflictCopies: Int = 0,
    val referenceWarnings: Int = 0,
)
