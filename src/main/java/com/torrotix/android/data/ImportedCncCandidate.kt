/*
 * Holds one imported file's name, text and controller, plus an optional machine type.
 */
package com.torrotix.android.data

data class ImportedCncCandidate(
    val fileName: String,
    val content: String,
    val controller: Controller,
    val detectedMachineType: MachineType?,
)
