/*
 * Defines the case-insensitive regexes that find N labels, G70-G73 commands and their P and Q
 * numbers; the lookbehinds keep matches from starting inside longer words.
 */
@file:JvmName("ControlFlowCoverageResolverKt")

package com.torrotix.android.parser.execution

internal val fanucSequenceLabelPattern = Regex("^\\s*N(\\d+)\\b", RegexOption.IGNORE_CASE)

internal val fanucContourCyclePattern = Regex(
    "(?<![A-Z0-9_])G\\s*7[0-3](?!\\d)",
    RegexOption.IGNORE_CASE
)

internal val fanucContourStartPattern = Regex(
    "(?<![A-Z0-9_])P\\s*=?\\s*(\\d+)",
    RegexOption.IGNORE_CASE
)

internal val fanucContourEndPattern = Regex(
    "(?<![A-Z0-9_])Q\\s*=?\\s*(\\d+)",
    RegexOption.IGNORE_CASE
)
