package com.torrotix.android.data

/** Stable local IDs for managed library folders. */
object ProgramLibraryFolderIds {
    /**
     * Merge maps the archive's root and orphaned folders onto these ids.
     */
    const val ROOT = "library-root"
    const val MY_PROGRAMS = "library-my-programs"
    const val SCANNED = "library-scanned"
    const val SAMPLES = "library-samples"
    const val TRASH = "library-trash"
}
