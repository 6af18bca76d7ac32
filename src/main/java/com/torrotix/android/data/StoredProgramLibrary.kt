/*
 * Bundles folders and programs with optional reference asset bytes and a warning count.
 */
package com.torrotix.android.data

data class StoredProgramLibrary(
    val folders: List<CncFolder>,
    val programs: List<CncProgram>,
    val referenceAssets: Map<String, ByteArray> = emptyMap(),
    val referenceWarnings: Int = 0
)
