package com.torrotix.android.data

/** Kind of a library folder. */
enum class LibraryFolderKind {
    ROOT,
    SAMPLES,
    MY_PROGRAMS,
    SCANNED,
    TRASH,
    USER,
}
