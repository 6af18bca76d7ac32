/*
 * How a library selection is shared, chosen from its size.
 */
package com.torrotix.android.data

enum class ProgramLibraryShareMode {
    NONE,
    SINGLE_PROGRAM,
    SINGLE_FOLDER,
    ZIP
}
