/*
 * Holds decoded candidates and per-file failures; any candidate lacking a detected machine type
 * requires a choice.
 */
package com.torrotix.android.data

data class ImportPreparation(
    val candidates: List<ImportedCncCandidate>,
    val failures: List<String>
) {
    val requiresMachineChoice: Boolean
        get() = candidates.any { it.detectedMachineType == null }

    val unresolvedCount: Int
        get() = candidates.count { it.detectedMachineType == null }
}
