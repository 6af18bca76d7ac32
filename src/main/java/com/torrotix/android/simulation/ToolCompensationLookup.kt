/*
 * Finds the compensation entry for a tool within one CNC system. It tries the tool number first
 * and falls back to the compensation code. Both sides are reduced to digit candidate sets, so
 * differently formatted identifiers can still match.
 */
package com.torrotix.android.simulation

import com.torrotix.android.parser.contract.CncSystem

object ToolCompensationLookup {
    fun matchedEntry(
        entries: List<ToolCompensationEntry>,
        system: CncSystem,
        toolIdentifier: String,
        compensationCode: String?
    ): ToolCompensationEntry? {
        val toolCandidates = identifierCandidates(toolIdentifier)
        val directMatch = entries.firstOrNull { entry ->
            entry.system == system && identifierCandidates(entry.toolNumber).any { it in toolCandidates }
        }
        // The code is consulted only when no tool number matches, and the first matching entry in
        // list order wins.
        if (directMatch != null) return directMatch
        // A null code yields no candidates, so the fallback then finds nothing.
        val codeCandidates = identifierCandidates(compensationCode.orEmpty())
        return entries.firstOrNull { entry ->
            entry.system == system && identifierCandidates(entry.code).any { it in codeCandidates }
        }
    }

    internal fun identifierCandidates(value: String): Set<String> {
        val digits = value
            .uppercase()
            .removePrefix("T")
            .removePrefix("D")
            .removePrefix("H")
            .filter(Char::isDigit)
        // Entries whose identifier has no digits, such as an empty toolNumber, can never match.
        if (digits.isEmpty()) return emptySet()
        val candidates = mutableSetOf(digits.trimStart('0').ifEmpty { "0" })
        // Even-length ids of four or more digits also match each half, e.g. "T0102" gives {"102",
        // "1", "2"}.
        if (digits.length >= 4 && digits.length % 2 == 0) {
            val half = digits.length / 2
            candidates += digits.take(half).trimStart('0').ifEmpty { "0" }
            candidates += digits.drop(half).trimStart('0').ifEmpty { "0" }
        }
        return candidates
    }
}
