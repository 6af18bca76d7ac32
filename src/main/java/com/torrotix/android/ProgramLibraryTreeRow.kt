/*
 * One row of the flattened library tree: either a folder or a program, plus the depth used to
 * indent it.
 */
package com.torrotix.android

import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram

sealed interface ProgramLibraryTreeRow {
    val depth: Int

    data class Folder(
        val value: CncFolder,
        override val depth: Int
    ) : ProgramLibraryTreeRow

    data class Program(
        val value: CncProgram,
        override val depth: Int
    ) : ProgramLibraryTreeRow
}
