/*
 * Describes one resolved instruction by its category, optional code and text, tagged with an
 * execution index and its source line and program.
 */
package com.torrotix.android.simulation

data class ResolvedInstruction(
    val lineNumber: Int,
    val displayLineNumber: Int? = null,
    val sourceProgramName: String? = null,
    val executionIndex: Int,
    val kind: ResolvedInstructionKind,
    val code: String? = null,
    val text: String,
)
