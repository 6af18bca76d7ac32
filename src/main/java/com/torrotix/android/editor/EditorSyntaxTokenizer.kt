/*
 * Splits text into syntax tokens one line at a time. It recognizes comments, macro references and
 * keywords, letter-address words and signed numbers. Characters that match no rule are skipped
 * without a token. Each branch moves the index past what it emitted, so tokens come out in
 * ascending order, never overlap and never cross a newline.
 */
package com.torrotix.android.editor

object EditorSyntaxTokenizer {
    private val macroKeywords = setOf(
        "IF", "ELSE", "ENDIF", "WHILE", "ENDWHILE", "FOR", "ENDFOR",
        "REPEAT", "UNTIL", "DEF", "MIRROR", "AMIRROR"
    )

    /**
     * Tokenization is scoped to one line at a time.
     */
    fun tokens(text: String): List<EditorSyntaxToken> {
        val result = mutableListOf<EditorSyntaxToken>()
        var lineStart = 0
        while (lineStart <= text.length) {
            // A line without a newline ends at text.length. For example, "G1\nX2" gives the lines
            // [0,2) and [3,5).
            val newline = text.indexOf('\n', lineStart).takeIf { it >= 0 } ?: text.length
            result += tokenizeLine(text, lineStart, newline)
            if (newline == text.length) break
            lineStart = newline + 1
        }
        return result
    }

    private fun tokenizeLine(
        text: String,
        lineStart: Int,
        lineEnd: Int
    ): List<EditorSyntaxToken> {
        val result = mutableListOf<EditorSyntaxToken>()
        var i = lineStart
        while (i < lineEnd) {
            val char = text[i]
            when {
                // A semicolon comments out the rest of the line.
                char == ';' -> {
                    result += EditorSyntaxToken(i, lineEnd, EditorSyntaxKind.COMMENT)
                    i = lineEnd
                }
                char == '(' -> {
                    // The range check rejects a ')' that lies on a later line. An unclosed '(' is
                    // then skipped and the text after it is tokenized normally.
                    val end = text.indexOf(')', i + 1).takeIf { it in (i + 1)..<lineEnd }
                    if (end != null) {
                        result += EditorSyntaxToken(i, end + 1, EditorSyntaxKind.COMMENT)
                        i = end + 1
                    } else {
                        i++
                    }
                }
                char == '#' -> {
                    // '#' plus the digits after it form one token; "#12" covers three characters.
                    // A bare '#' still gets a one-character token.
                    val end = scanWhile(text, i + 1, lineEnd) { it.isDigit() }
                    result += EditorSyntaxToken(i, end.coerceAtLeast(i + 1), EditorSyntaxKind.MACRO)
                    i = end.coerceAtLeast(i + 1)
                }
                char == '$' -> {
                    val end = scanWhile(text, i + 1, lineEnd) {
                        it.isLetterOrDigit() || it == '_' || it == '$'
                    }
                    result += EditorSyntaxToken(i, end.coerceAtLeast(i + 1), EditorSyntaxKind.MACRO)
                    i = end.coerceAtLeast(i + 1)
                }
                char == '[' -> {
                    // A matched bracket group, including nested ones, becomes a single token. An
                    // unmatched '[' gets one character, and its contents are tokenized normally.
                    val end = balancedEnd(text, i, lineEnd, '[', ']')
                    if (end != null) {
                        result += EditorSyntaxToken(i, end, EditorSyntaxKind.MACRO)
                        i = end
                    } else {
                        result += EditorSyntaxToken(i, i + 1, EditorSyntaxKind.MACRO)
                        i++
                    }
                }
                char.isLetter() -> {
                    val address = char.uppercaseChar()
                    val letterEnd = scanWhile(text, i + 1, lineEnd) {
                        it.isLetterOrDigit() || it == '_'
                    }
                    // The whole identifier is read only to test for a keyword, without regard to
                    // case. Otherwise only the first letter counts as the address.
                    val word = text.substring(i, letterEnd).uppercase()
                    if (word in macroKeywords) {
                        result += EditorSyntaxToken(i, letterEnd, EditorSyntaxKind.MACRO)
                        i = letterEnd
                    } else {
                        // The value starts right after the letter. So "ABC" yields three
                        // one-letter address tokens, and "G01" yields one G_COMMAND token three
                        // characters long.
                        val tokenEnd = scanAddressEnd(text, i + 1, lineEnd)
                        val kind = when (address) {
                            'G' -> EditorSyntaxKind.G_COMMAND
                            'M' -> EditorSyntaxKind.M_COMMAND
                            'N', 'O' -> EditorSyntaxKind.SEQUENCE
                            'X' -> EditorSyntaxKind.X_COORDINATE
                            'Y' -> EditorSyntaxKind.Y_COORDINATE
                            'Z' -> EditorSyntaxKind.Z_COORDINATE
                            'F' -> EditorSyntaxKind.FEED
                            'S' -> EditorSyntaxKind.SPINDLE
                            'T' -> EditorSyntaxKind.TOOL
                            'H', 'D' -> EditorSyntaxKind.OFFSET
                            else -> EditorSyntaxKind.OTHER_ADDRESS
                        }
                        // X and Y words color only the address letter.
                        val visibleEnd = if (address == 'X' || address == 'Y') {
                            i + 1
                        } else {
                            tokenEnd.coerceAtLeast(i + 1)
                        }
                        result += EditorSyntaxToken(i, visibleEnd, kind)
                        // The index moves past the whole value even for X and Y. So "X10.5" colors
                        // only 'X', and its digits get no NUMBER token.
                        i = tokenEnd.coerceAtLeast(i + 1)
                    }
                }
                // A sign starts a number only if a digit follows it directly.
                char.isDigit() || ((char == '+' || char == '-') && i + 1 < lineEnd && text[i + 1].isDigit()) -> {
                    val end = scanNumberEnd(text, i, lineEnd)
                    result += EditorSyntaxToken(i, end, EditorSyntaxKind.NUMBER)
                    i = end
                }
                else -> i++
            }
        }
        return result
    }

    private fun scanAddressEnd(text: String, start: Int, end: Int): Int {
        var i = start
        // Accepts an optional '=', an optional sign, then digits and dots, then a '#' with digits
        // or a bracket group. So "Z=-#5" is one word.
        if (i < end && text[i] == '=') i++
        if (i < end && (text[i] == '+' || text[i] == '-')) i++
        while (i < end && (text[i].isDigit() || text[i] == '.')) i++
        if (i < end && (text[i] == '#' || text[i] == '[')) {
            val open = text[i]
            val close = when (open) {
                '[' -> ']'
                '(' -> ')'
                else -> null
            }
            if (close == null) {
                i = scanWhile(text, i + 1, end) { it.isDigit() }
            } else {
                // An unbalanced '[' consumes only the bracket itself.
                i = balancedEnd(text, i, end, open, close) ?: i + 1
            }
        }
        return i
    }

    private fun scanNumberEnd(text: String, start: Int, end: Int): Int {
        var i = start
        // Dots are not counted, so "1.2.3" is a single NUMBER token.
        if (i < end && (text[i] == '+' || text[i] == '-')) i++
        return scanWhile(text, i, end) { it.isDigit() || it == '.' }
    }

    private fun scanWhile(
        text: String,
        start: Int,
        end: Int,
        predicate: (Char) -> Boolean
    ): Int {
        var i = start
        while (i < end && predicate(text[i])) i++
        return i
    }

    /**
     * Expects text[start] to be the opening character. It returns the index after the matching
     * close, for example start+7 for "[1+[2]]", or null if the line ends first.
     */
    private fun balancedEnd(
        text: String,
        start: Int,
        end: Int,
        open: Char,
        close: Char
    ): Int? {
        var depth = 0
        var i = start
        while (i < end) {
            if (text[i] == open) depth++
            if (text[i] == close) {
                depth--
                if (depth == 0) return i + 1
            }
            i++
        }
        return null
    }
}
