/*
 * Rewrites CNC program lines by replacing a user-defined alias token with the code it maps to.
 * normalizeProgram feeds each line to resolveLine and collects every result except NO_MAPPING.
 * resolveLine picks one source token on the line, follows enabled links to a final code, and
 * checks that code against InstructionLibrary before rewriting.
 */
package com.torrotix.android.parser.instructions

import com.torrotix.android.parser.contract.CncSystem

/** Resolves custom instruction aliases on a line to their canonical target code. */
object CustomInstructionResolver {
    fun resolveLine(
        line: String,
        system: CncSystem,
        definitions: List<CustomInstructionDefinition>,
    ): CustomMappingResult {
        val applicable = definitions.filter { system in it.systems }
        if (applicable.isEmpty()) return CustomMappingResult(CustomMappingStatus.NO_MAPPING, line)

        // One source code shared by several definitions yields several pairs.
        val matched = applicable
            .flatMap { d -> d.sourceCodes.filter { containsToken(it, line) }.map { it to d } }
        if (matched.isEmpty()) return CustomMappingResult(CustomMappingStatus.NO_MAPPING, line)

        // Only one source is rewritten per line: the longest match wins, and on a length tie the
        // first in definition order wins.
        val maxLength = matched.maxOf { it.first.length }
        val longest = matched.filter { it.first.length == maxLength }
        val source = longest.first().first
        // Exact string equality, so a differently cased spelling of the same source is not a
        // candidate here.
        val sourceCandidates = longest.filter { it.first == source }.map { it.second }

        if (sourceCandidates.any { it.isEnabled }) {
            val enabledByThisToken = sourceCandidates.filter { it.isEnabled }
            // A set, so repeated identical targets are no conflict, while two distinct targets
            // are.
            val targets = enabledByThisToken.map { it.targetCode }.toSet()
            if (targets.size != 1) {
                return CustomMappingResult(CustomMappingStatus.CONFLICT, line, source)
            }

            val initialTarget = targets.single()
            if (initialTarget.isBlank()) {
                return CustomMappingResult(
                    status = CustomMappingStatus.RECOGNIZED_ONLY,
                    normalizedText = "",
                    sourceCode = source,
                )
            }

            var target = initialTarget
            // Seeding with the source catches loops back to it: with A→B and B→A the chain reaches
            // A again and ends in CYCLE.
            val visited = mutableSetOf(source)
            while (true) {
                if (!visited.add(target)) {
                    return CustomMappingResult(CustomMappingStatus.CYCLE, line, source, target)
                }

                // Links match the current code against sourceCodes by exact string, not by the
                // token regex, and disabled definitions never continue a chain.
                val nextCandidates = applicable
                    .filter { it.isEnabled && target in it.sourceCodes }
                if (nextCandidates.isEmpty()) break

                val nextTargets = nextCandidates.map { it.targetCode }.toSet()
                val nextTarget = nextTargets.singleOrNull()
                // This is null when enabled definitions disagree, so both disagreement and a blank
                // next target give CONFLICT.
                if (nextTarget.isNullOrBlank()) {
                    return CustomMappingResult(CustomMappingStatus.CONFLICT, line, source, target)
                }
                target = nextTarget
            }

            val supportsTarget = InstructionLibrary.definitions
                .any { it.appliesTo(system) && it.matches(target) }
            if (!supportsTarget) {
                return CustomMappingResult(
                    status = CustomMappingStatus.TARGET_UNSUPPORTED,
                    normalizedText = line,
                    sourceCode = source,
                    targetCode = target,
                )
            }

            return CustomMappingResult(
                status = CustomMappingStatus.MAPPED,
                normalizedText = replaceToken(source, target, line),
                sourceCode = source,
                targetCode = target,
            )
        }

        // A disabled custom definition is reported, but deliberately does not rewrite or
        // borrow another enabled custom code.
        return CustomMappingResult(CustomMappingStatus.DISABLED, line, source)
    }

    fun normalizeProgram(
        source: String,
        system: CncSystem,
        definitions: List<CustomInstructionDefinition>,
    ): Pair<String, List<CustomMappingResult>> {
        val results = mutableListOf<CustomMappingResult>()
        // lines() also splits on \r\n and \r while the output joins with \n, so line endings
        // change even when nothing maps.
        val lines = source.lines().mapIndexed { index, text ->
            val result = resolveLine(text, system, definitions)
            // Line numbers are 1-based.
            if (result.status != CustomMappingStatus.NO_MAPPING) results += result.copy(line = index + 1)
            result.normalizedText
        }
        return lines.joinToString("\n") to results
    }

    private fun containsToken(token: String, line: String): Boolean = tokenRegex(token).containsMatchIn(line)

    private fun replaceToken(source: String, target: String, line: String): String =
        tokenRegex(source).replace(line, target)

    private fun tokenRegex(token: String): Regex {
        val escaped = Regex.escape(token)
        // G or M codes with a number get looser bounds: a digit may come before them and a letter
        // after, so G1 matches in N10G1X5 but not in G10 or G1.5.
        val looksLikeNumericG = Regex("""^[GM]\d+(?:\.\d+)?$""", RegexOption.IGNORE_CASE).matches(token)
        val boundary = if (looksLikeNumericG) """(?<![A-Z_.])$escaped(?![0-9_.])"""
        else """(?<![A-Z0-9_.])$escaped(?![A-Z0-9_.])"""
        return Regex(boundary, RegexOption.IGNORE_CASE)
    }
}
