/*
 * Holds one contour-cycle block: its line number, parsed words and body text.
 */
package com.torrotix.android.parser.validation

import com.torrotix.android.parser.common.CommonLineParser

private data class ContourCycleItem(
    val line: Int,
    val parsed: CommonLineParser.ParsedLine,
    val body: String,
)
