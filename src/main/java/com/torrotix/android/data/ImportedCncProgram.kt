/*
 * An imported program with a required machine type, whose extension and base name are derived from
 * its file name.
 */
package com.torrotix.android.data

data class ImportedCncProgram(
    val fileName: String,
    val content: String,
    val controller: Controller,
    val machineType: MachineType,
) {
    /**
     * Lowercased text after the last dot, or empty when there is no dot, so "Part.NC" gives "nc".
     */
    val fileExtension: String get() = fileName.substringAfterLast('.', "").lowercase()
    /**
     * With no dot, the whole file name is returned.
     */
    val baseName: String get() = fileName.substringBeforeLast('.', fileName)
}
