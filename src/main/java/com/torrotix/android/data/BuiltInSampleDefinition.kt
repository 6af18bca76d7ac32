/*
 * Describes one bundled sample program and the category path that places it.
 */
package com.torrotix.android.data

internal data class BuiltInSampleDefinition(
    val id: String,
    val name: String,
    val controller: Controller,
    val machineType: MachineType,
    val fileExtension: String,
    val categoryPath: List<String>,
    val content: String
)
