/*
 * Links one resolved instruction to the basic motions produced from it.
 */
package com.torrotix.android.simulation

data class LoweringTraceEntry(
    val sourceInstruction: ResolvedInstruction,
    val displayLineNumber: Int? = sourceInstruction.displayLineNumber,
    val basicMotions: List<ResolvedBasicMotion>
) {
    /**
     * Always read from the instruction, unlike the overridable display number.
     */
    val lineNumber: Int get() = sourceInstruction.lineNumber
}
