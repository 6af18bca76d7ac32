/*
 * Holds an uppercased token prefix and the text range it replaces.
 */
package com.torrotix.android.editor

data class CncSuggestionContext(
    val prefix: String,
    val start: Int,
    val endExclusive: Int
)
