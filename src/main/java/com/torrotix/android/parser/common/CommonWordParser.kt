/*
 * Splits one CNC program line into classified words. The line is first passed through
 * maskQuotedCode and then scanned left to right with the combined token regex. Each match is
 * classified in a fixed priority order: G code, M code, macro variable, CR radius, R-variable
 * assignment, address, and finally keyword. Address words may be widened over a longer expression
 * found by AddressExpressionScanner, and a running position makes later matches inside that
 * widened span be skipped. Each ParsedWord keeps text from the unmasked line, with an inclusive
 * start and an exclusive end.
 */
package com.torrotix.android.parser.common

class CommonWordParser {
    sealed interface Kind {
        data class GCode(val value: Double) : Kind
        data class MCode(val value: Int) : Kind
        data class Address(val letter: String, val value: String?) : Kind
        data class MacroVariable(val value: String) : Kind
        data class Keyword(val value: String) : Kind
    }

    data class ParsedWord(
        val kind: Kind,
        val rawText: String,
        val start: Int,
        val end: Int
    )

    fun parseWords(line: String): List<ParsedWord> {
        val result = mutableListOf<ParsedWord>()
        val maskedLine = maskQuotedCode(line)
        var pos = 0
        token.findAll(maskedLine).forEach { match ->
            if (match.range.first < pos) return@forEach
            var text = match.value
            var upper = text.uppercase()
            val start = match.range.first
            pos = match.range.last + 1
            val kind = when {
                gCode.matches(upper) -> Kind.GCode(upper.drop(1).toDouble())
                // toIntOrNull guards against digit runs that overflow Int; such a word is not an M
                // code and falls through to the later cases.
                mCode.matches(upper) && upper.drop(1).toIntOrNull() != null -> Kind.MCode(upper.drop(1).toInt())
                upper.startsWith('#') || CncTokenClassifier.isSiemensSystemVariable(upper) ->
                    Kind.MacroVariable(upper)
                radiusAddress.containsMatchIn(text) ->
                    Kind.Address("CR", text.substringAfter('=').trim().ifEmpty { null })
                // This checks the original line after the token, so "R1=5" (token "R1", remainder
                // "=5") is a variable assignment, while a bare "R1" falls through to the address
                // case.
                rVariable.matches(upper) && line.substring(pos).trimStart().startsWith("=") ->
                    Kind.MacroVariable(upper)
                upper.firstOrNull()
                    ?.toString()
                    ?.let { CncTokenClassifier.addressLetters.contains(it) } == true &&
                    (upper.length <= 1 || !upper[1].isLetter() && upper[1] != '_') -> {
                    val letter = upper.first().toString()
                    // Only an expression starting exactly at this word's start is used to widen
                    // it.
                    val expression = AddressExpressionScanner.find(maskedLine, letter, start)
                        ?.takeIf { it.start == start }
                    // Extend the word to cover the full address expression
                    if (expression != null && expression.end > pos) {
                        text = line.substring(start, expression.end)
                        upper = text.uppercase()
                        pos = expression.end
                    }
                    // The scanned expression's value wins; otherwise the value is the text after
                    // the letter with an optional = removed, so "X=10" gives "10" and a bare "X"
                    // gives null.
                    Kind.Address(
                        letter,
                        expression?.value ?: upper.drop(1).trim().removePrefix("=").trim().ifEmpty { null }
                    )
                }
                else -> Kind.Keyword(upper)
            }
            result.add(ParsedWord(kind, text, start, pos))
        }
        return result
    }

    private companion object {
        val gCode = Regex("""^G\d+(?:\.\d+)?$""")
        val mCode = Regex("""^M\d+$""")
        val radiusAddress = Regex("""^CR\s*=""", RegexOption.IGNORE_CASE)
        val rVariable = Regex("""^R\d+$""")
        val expressionFunctionToken = CncTokenClassifier.expressionFunctions
            .sortedByDescending(String::length)
            .joinToString("|")
        // Token alternatives: mirror keywords, expression functions, $/$$ variables, G codes, M codes,
        // # variables, CR=, sign-aware addresses with optional values, keywords.
        val token = Regex(
            """(?:AMIRROR|MIRROR)(?![A-Za-z0-9_])|""" +
                """(?:$expressionFunctionToken)(?=\s*[\[(])|""" +
                """\${'$'}{1,2}[A-Za-z_][A-Za-z0-9_]*|""" +
                """[Gg]\d+(?:\.\d+)?|[Mm]\d+|#\d+|""" +
                """[Cc][Rr]\s*=\s*[^\s]+|""" +
                """[XYZABCUVWIJKRFSTPQLNODHxyzabcuvwijkrfstpqInodh](?![A-Za-z_])\s*=?\s*""" +
                """(?:[-+]?\d+(?:\.\d*)?|[-+]?\.\d+|[-+]?(?:#\d+|[Rr]\d+)|[-+]?\([^)]*\))?|""" +
                """[A-Za-z_][A-Za-z0-9_]*""",
            RegexOption.IGNORE_CASE
        )
    }
}
