/*
 * Severity levels a diagnostic can carry: error, warning or info.
 */
package com.torrotix.android.simulation

enum class DiagnosticLevel {
    ERROR,
    WARNING,
    INFO
}
