/*
 * Turns CNC source text into editor diagnostics. The program's controller and machine type select
 * a CncSystem, and custom instructions are resolved against that system. Problems found in the
 * custom mappings become diagnostics, and preflight validation of the resolved text adds the rest.
 * In the returned list, mapping diagnostics always come before validator diagnostics.
 */
package com.torrotix.android

import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.instructions.CustomInstructionResolver
import com.torrotix.android.parser.instructions.CustomMappingStatus
import com.torrotix.android.parser.validation.CncDiagnosticSeverity
import com.torrotix.android.parser.validation.CncPreflightValidator
import com.torrotix.android.simulation.DiagnosticLevel
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.simulation.Diagnostic

/**
 * Takes the controller and machine type from the program. The program itself is not validated;
 * only the given source is.
 */
fun editorSyntaxDiagnostics(
    source: String,
    program: CncProgram,
    customInstructions: List<CustomInstructionDefinition>
): List<Diagnostic> {
    return syntaxDiagnostics(source, program.controller, program.machineType, customInstructions)
}

/**
 * The editor's syntax check: custom instructions are resolved first (their disabled, conflicting,
 * cyclic or unsupported mappings are reported as the simulation reports them), then
 * CncPreflightValidator checks the resolved text for the program's CNC system.
 */
fun syntaxDiagnostics(
    source: String,
    controller: Controller,
    machineType: MachineType,
    customInstructions: List<CustomInstructionDefinition>
): List<Diagnostic> {
    // Any machine type other than TURNING selects a milling system; for example, SIEMENS with a
    // non-turning type gives SIEMENS_MILLING.
    val turning = machineType == MachineType.TURNING
    val system = when (controller) {
        Controller.FANUC -> if (turning) CncSystem.FANUC_TURNING else CncSystem.FANUC_MILLING
        Controller.SIEMENS -> if (turning) CncSystem.SIEMENS_TURNING else CncSystem.SIEMENS_MILLING
    }
    // The validator sees the resolved text, not the source, so custom codes are checked as their
    // targets. Line numbers for mapping problems come from the resolver's mappings.
    val (resolved, mappings) = CustomInstructionResolver.normalizeProgram(source, system, customInstructions)
    // Only the four problem statuses produce a diagnostic, and mapNotNull drops every other
    // status. Disabled mappings are warnings; the other three are errors.
    val mappingDiagnostics = mappings.mapNotNull { mapping ->
        when (mapping.status) {
            CustomMappingStatus.DISABLED -> Diagnostic(mapping.line, DiagnosticLevel.WARNING, "自定义指令映射已停用：${mapping.sourceCode.orEmpty()}", "CUSTOM_MAPPING_DISABLED")
            CustomMappingStatus.CONFLICT -> Diagnostic(mapping.line, DiagnosticLevel.ERROR, "自定义指令映射冲突：${mapping.sourceCode.orEmpty()}", "CUSTOM_MAPPING_CONFLICT")
            CustomMappingStatus.CYCLE -> Diagnostic(mapping.line, DiagnosticLevel.ERROR, "自定义指令映射形成循环：${mapping.sourceCode.orEmpty()}", "CUSTOM_MAPPING_CYCLE")
            // Unlike the other cases, this message names the target code instead of the source
            // code. A null code gives an empty name.
            CustomMappingStatus.TARGET_UNSUPPORTED -> Diagnostic(mapping.line, DiagnosticLevel.ERROR, "自定义指令映射目标不受支持：${mapping.targetCode.orEmpty()}", "CUSTOM_MAPPING_TARGET_UNSUPPORTED")
            else -> null
        }
    }
    // Validator severities map one to one onto DiagnosticLevel, and line, message, id and source
    // are carried over unchanged.
    return mappingDiagnostics + CncPreflightValidator(system).validate(resolved).map { diagnostic ->
        Diagnostic(
            line = diagnostic.line,
            level = when (diagnostic.severity) {
                CncDiagnosticSeverity.ERROR -> DiagnosticLevel.ERROR
                CncDiagnosticSeverity.WARNING -> DiagnosticLevel.WARNING
                CncDiagnosticSeverity.INFO -> DiagnosticLevel.INFO
            },
            text = diagnostic.message,
            diagnosticId = diagnostic.diagnosticId,
            source = diagnostic.source,
        )
    }
}
