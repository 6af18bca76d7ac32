/*
 * Splits NC source into 1-based lines after unifying CRLF and CR endings. Each line keeps its raw
 * text plus a trimmed text, with controller comments removed when a controller is given. Siemens
 * lines are cut by siemensSourceCode and get straight quotes; other controllers lose parenthesized
 * text and anything after a top-level semicolon.
 */
package com.torrotix.android.parser.common

import com.torrotix.android.data.Controller

class NcTextNormalizer {
    data class NormalizedLine(
        val lineNumber: Int,
        val rawText: String,
        val text: String,
        val isEmpty: Boolean = text.isEmpty()
    )

    fun normalize(source: String, system: Controller? = null): List<NormalizedLine> =
        source.replace("\r\n", "\n").replace('\r', '\n').split('\n').mapIndexed { index, rawLine ->
            val text = system?.let { stripControllerComments(rawLine, it) } ?: rawLine
            NormalizedLine(index + 1, rawLine, text.trim())
        }

    private fun stripControllerComments(line: String, system: Controller): String {
        if (system == Controller.SIEMENS) return siemensSourceCode(line)
            .replace('“', '"')
            .replace('”', '"')
        val output = StringBuilder()
        var depth = 0
        for (char in line) {
            when (char) {
                '(' -> depth++
                ')' -> { if (depth > 0) depth-- else output.append(char) }
                ';', '；' -> if (depth == 0) break
                else -> if (depth == 0) output.append(char)
            }
        }
        return output.toString()
    }
}
