/*
 * Gives one syntax kind to the half-open character range from start to endExclusive.
 */
package com.torrotix.android.editor

data class EditorSyntaxToken(
    val start: Int,
    val endExclusive: Int,
    val kind: EditorSyntaxKind
)
