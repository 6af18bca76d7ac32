/*
 * Runs the G-code analyzer once for a program, on the caller's coroutine. It passes the shared
 * cancel flag down to the analyzer and writes each progress update into Compose state as it
 * arrives. A result is returned only if the token is still unset once analysis ends.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.MachineType
import com.torrotix.android.parser.contract.SimulationExecutionLimits
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.simulation.AnalysisResult
import com.torrotix.android.simulation.BasicGCodeAnalyzer
import com.torrotix.android.simulation.MillingAxisMappingProfile
import com.torrotix.android.simulation.MotionPlaneGeometry
import com.torrotix.android.simulation.SimulationAnalysisProgress
import com.torrotix.android.simulation.ToolCompensationEntry
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun runSimulationAnalysis(
    program: CncProgram,
    sources: Map<String, String>,
    defaultPlane: MotionPlaneGeometry.Plane,
    customInstructions: List<CustomInstructionDefinition>,
    toolCompensations: List<ToolCompensationEntry>,
    millingAxisMapping: MillingAxisMappingProfile,
    token: AtomicBoolean,
    customArcStepLengthMm: MutableState<Double?>,
    analysisProgress: MutableState<SimulationAnalysisProgress?>
): AnalysisResult {
    // Read once, so changing this state during a run does not affect the pass already under way.
    val customArcStep = customArcStepLengthMm.value
    // Turning machines only use the X and Z axes.
    val axes = if (program.machineType == MachineType.TURNING) setOf("X", "Z") else setOf("X", "Y", "Z")
    // Variables start empty, and both block and path-point counts are capped by the shared limits.
    // shouldCancel reads the token live on every call.
    val result = BasicGCodeAnalyzer.analyze(
        program.content,
        program.controller,
        sources,
        initialVariables = emptyMap(),
        defaultPlane = defaultPlane,
        machineType = program.machineType,
        customArcStepLengthMm = customArcStep,
        customInstructions = customInstructions,
        toolCompensations = toolCompensations,
        millingAxisMapping = millingAxisMapping,
        maximumExecutedBlockCount = SimulationExecutionLimits.maximumExecutedBlockCount,
        maximumGeneratedPathPointCount = SimulationExecutionLimits.maximumGeneratedPathPointCount,
        requiredProgramStartAxes = axes,
        shouldCancel = { token.get() },
        onProgress = { progress -> analysisProgress.value = progress }
    )
    // Checked after analyze returns as well, so a cancelled run throws instead of handing back its
    // result.
    if (token.get()) throw CancellationException("Simulation analysis cancelled")
    result.executionSteps.size
    return result
}
