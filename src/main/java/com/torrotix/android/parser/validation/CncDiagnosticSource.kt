/*
 * Tags which stage produced a diagnostic; every diagnostic the preflight validator builds uses
 * VALIDATION.
 */
package com.torrotix.android.parser.validation

enum class CncDiagnosticSource {
    VALIDATION,
    EXECUTION,
    PATH,
    MACRO,
}
