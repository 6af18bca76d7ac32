/*
 * Carries one diagnostic: its id, line, severity, producing stage and message text.
 */
package com.torrotix.android.parser.validation

data class CncDiagnostic(
    val diagnosticId: String,
    val line: Int,
    val severity: CncDiagnosticSeverity,
    val source: CncDiagnosticSource,
    val message: String,
)
