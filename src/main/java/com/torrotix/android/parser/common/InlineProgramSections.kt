/*
 * Every line is tested with programName, and the resulting header indices cut the line list into
 * sections. Text before the first split-off header becomes the main source. Each split-off header
 * starts a section that runs up to the next header or to the end of the source.
 */
package com.torrotix.android.parser.common

import com.torrotix.android.data.Controller

/**
 * Splits a source into its main program and inline subprograms, keyed by their O number
 * (or PROC name for Siemens). Subprogram sources are padded with leading newlines so their
 * line numbers match the original source.
 */
object InlineProgramSections {
    data class Result(
        val mainSource: String,
        val sources: Map<String, String>
    )

    private val fanucProgramHeaderPattern = Regex("""^\s*(O\d+)\b""", RegexOption.IGNORE_CASE)
    private val siemensProgramHeaderPattern = Regex("""^\s*PROC\s+([A-Z_][A-Z0-9_]*)""", RegexOption.IGNORE_CASE)

    fun split(source: String, controller: Controller): Result {
        /**
         * Turning every line ending into \n keeps line indices, and therefore the newline padding,
         * consistent whatever line endings the input uses.
         */
        val normalized = source.replace("\r\n", "\n").replace('\r', '\n')
        val lines = normalized.lines()
        val headerIndices = lines.indices.filter { programName(lines[it], controller) != null }
        if (headerIndices.isEmpty()) return Result(lines.joinToString("\n"), emptyMap())

        val firstNonBlank = lines.indexOfFirst { it.isNotBlank() && it.trim() != "%" }
        val mainStart = if (firstNonBlank >= 0 && firstNonBlank == headerIndices.first()) 1 else 0
        val mainEnd = headerIndices.getOrNull(mainStart) ?: lines.size
        val sources = linkedMapOf<String, String>()
        headerIndices.drop(mainStart).forEachIndexed { index, start ->
            val end = headerIndices.getOrNull(index + mainStart + 1) ?: lines.size
            val name = programName(lines[start], controller) ?: return@forEachIndexed
            // If a program name appears twice, the later section replaces the earlier one.
            sources[name] = "\n".repeat(start) + lines.subList(start, end).joinToString("\n")
        }
        return Result(lines.subList(0, mainEnd).joinToString("\n"), sources.toMap())
    }

    private fun programName(line: String, controller: Controller): String? {
        fanucProgramHeaderPattern.find(line)?.let { return it.groupValues[1].uppercase() }
        if (controller == Controller.SIEMENS) {
            siemensProgramHeaderPattern.find(line)?.let { return it.groupValues[1].uppercase() }
        }
        return null
    }
}
