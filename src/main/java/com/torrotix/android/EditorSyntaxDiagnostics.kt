package com.torrotix.android

import com.torrotix.android.data.CncProgram
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.simulation.Diagnostic

/**
 * Controller and machine type come from the program, so the same source can give different
 * diagnostics.
 */
fun editorSyntaxDiagnostics(
    source: String,
    program: CncProgram,
    customInstructions: List<CustomInstructionDefinition>
): List<Diagnostic> {
    return syntaxDiagnostics(source, program.controller, program.machineType, customInstructions)
}
