/*
 * Bundles every input a simulation analysis takes into one value: program and subprogram sources,
 * controller, machine type, custom instructions, tool compensations and axis mapping. As a data
 * class, its equals and hashCode cover all nine properties.
 */
package com.torrotix.android

import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.simulation.MillingAxisMappingProfile
import com.torrotix.android.simulation.ToolCompensationEntry

/**
 * Equality compares map entries and list elements in order, so reordering customInstructions or
 * toolCompensations yields an unequal identity.
 */
internal data class SimulationAnalysisIdentity(
    val programId: String,
    val source: String,
    val controller: Controller,
    val machineType: MachineType,
    val subprogramSources: Map<String, String>,
    val customArcStepLengthMm: Double?,
    val customInstructions: List<CustomInstructionDefinition>,
    val toolCompensations: List<ToolCompensationEntry>,
    val millingAxisMapping: MillingAxisMappingProfile
)
