/*
 * Ranks diagnostics; the validator sorts same-line entries by this ordinal, so ERROR comes first.
 */
package com.torrotix.android.parser.validation

enum class CncDiagnosticSeverity {
    ERROR,
    WARNING,
    INFO,
}
