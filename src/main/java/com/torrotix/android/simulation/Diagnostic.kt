/*
 * Holds one diagnostic for a program line, defaulting to the common validation id and validation
 * source.
 */
package com.torrotix.android.simulation

import com.torrotix.android.parser.validation.CncDiagnosticSource

data class Diagnostic(
    val line: Int,
    val level: DiagnosticLevel,
    val text: String,
    val diagnosticId: String = "COMMON_VALIDATION_MESSAGE",
    val source: CncDiagnosticSource = CncDiagnosticSource.VALIDATION
)
