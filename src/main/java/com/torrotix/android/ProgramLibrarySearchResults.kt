/*
 * Pairs the folders and programs that matched a search, each list already sorted.
 */
package com.torrotix.android

import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram

data class ProgramLibrarySearchResults(
    val folders: List<CncFolder>,
    val programs: List<CncProgram>
)
