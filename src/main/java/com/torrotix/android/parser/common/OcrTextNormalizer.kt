/*
 * Cleans OCR-read NC program text. Each character is folded from full-width to ASCII and mapped
 * through the punctuation table, then line endings are unified and each line is repaired.
 * Everything is uppercased last, so the line rules still see lowercase o, q and l. Repair copies
 * comments and quoted text unchanged, turns look-alike letters in address values into digits, and
 * may rewrite a leading 6 as G.
 */
package com.torrotix.android.parser.common

import java.util.Locale

/**
 * Normalizes full-width characters and common OCR confusions in NC program text.
 */
object OcrTextNormalizer {
    private val punctuation = mapOf(
        '，' to ',', '。' to '.', '：' to ':', '；' to ';',
        '（' to '(', '）' to ')', '【' to '[', '】' to ']',
        '［' to '[', '］' to ']', '＋' to '+', '－' to '-',
        '＊' to '*', '／' to '/'
    )

    fun normalize(source: String): String {
        val builder = StringBuilder(source.length)
        source.forEach { raw ->
            val char = toHalfWidth(raw)
            val normalized = punctuation[char] ?: char
            builder.append(normalized)
        }
        return builder.toString()
            .replace("\r\n", "\n").replace('\r', '\n')
            .lineSequence()
            .map(::normalizeLine)
            .joinToString("\n")
            .uppercase(Locale.ROOT)
    }

    /**
     * Full-width forms from U+FF01 to U+FF5E lie exactly 0xFEE0 above their ASCII counterparts, so
     * 'Ａ' becomes 'A'. The ideographic space becomes a plain space.
     */
    private fun toHalfWidth(char: Char): Char = when (char) {
        '　' -> ' '
        in '！' until '｟' -> char - 0xfee0
        else -> char
    }

    private fun normalizeLine(line: String): String {
        // A line holding only 0, Ø or ø plus three or more digits is taken as a program number, so
        // "0123" becomes "O123" and the rest of the repair is skipped.
        Regex("""^\s*[0Øø](\d{3,})\s*$""").matchEntire(line)
            ?.let { return "O${it.groupValues[1]}" }

        // A standalone 6 may be read as a misread G only when some G word with digits stands alone
        // between line edges, whitespace or semicolons.
        val lineHasNumericCode = Regex("""(?:^|[\s;])G\d+(?=$|[\s;])""", RegexOption.IGNORE_CASE)
            .containsMatchIn(line)
        // shortForm also needs a real digit, or a G followed by one or two O's. So "GO" is
        // repaired to G0, while a line of letter-only values is not.
        val commentFreeLine = line.substringBefore(';')
        // The line consists only of address words, so letter O in values may stand for zero.
        val shortForm = commentFreeLine
            .matches(Regex("""^\s*(?:[NGMXYZIJKRFS][+-]?(?:[0-9OoQqØøl]+(?:\.[0-9OoQqØøl]*)?|\.[0-9OoQqØøl]+)\s*)+$""", RegexOption.IGNORE_CASE)) &&
            (commentFreeLine.any { it.isDigit() } || Regex("""(?:^|\s)G[Oo]{1,2}(?=\s|$)""", RegexOption.IGNORE_CASE).containsMatchIn(commentFreeLine))

        val output = StringBuilder()
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                char == ';' -> {
                    output.append(line, index, line.length)
                    index = line.length
                }
                // Nested parentheses are tracked so the whole comment is copied unchanged; an
                // unclosed one runs to line end.
                char == '(' -> {
                    var depth = 1
                    output.append(char)
                    index++
                    while (index < line.length && depth > 0) {
                        val current = line[index]
                        output.append(current)
                        if (current == '(') depth++
                        if (current == ')') depth--
                        index++
                    }
                }
                char == '"' -> {
                    output.append(char)
                    index++
                    while (index < line.length) {
                        output.append(line[index])
                        if (line[index++] == '"') break
                    }
                }
                // On "601 X5 G90" the 6 starts "601", which correctedMisreadGCode turns into
                // "G01". When it declines, only the 6 is copied and the following digits pass
                // through one by one.
                lineHasNumericCode && char == '6' && isAddressBoundary(line, index) -> {
                    val corrected = correctedMisreadGCode(line, index)
                    if (corrected != null) {
                        output.append(corrected.first)
                        index = corrected.second
                    } else {
                        output.append(char)
                        index++
                    }
                }
                isAsciiLetter(char) && isAddressBoundary(line, index) -> {
                    output.append(char)
                    val start = ++index
                    while (index < line.length && (
                            line[index].isDigit() || line[index] in ".+-OolQqØø"
                            )
                    ) index++
                    val value = line.substring(start, index)
                    // Values with a digit or Ø/ø are always repaired, e.g. X1O.5 becomes X10.5.
                    // Values made only of O's, signs and dots are repaired only on a shortForm
                    // line.
                    val shouldNormalize = (
                        shortForm &&
                            value.any { it == 'O' || it == 'o' } &&
                            value.all { it == 'O' || it == 'o' || it == '.' || it == '+' || it == '-' }
                        ) || value.any { it.isDigit() || it == 'Ø' || it == 'ø' }
                    val normalized = if (!shouldNormalize) value else value.map {
                        when (it) {
                            'O', 'Q' -> '0'
                            'l' -> '1'
                            'o', 'q', 'Ø', 'ø' -> '0'
                            else -> it
                        }
                    }.joinToString("")
                    output.append(normalized)
                }
                else -> {
                    output.append(char)
                    index++
                }
            }
        }
        return output.toString()
    }

    /**
     * Yields the replacement and the index after the digit run, or null in three cases. These are:
     * the nearest earlier non-space character is a letter; the run is followed by anything but
     * whitespace, a semicolon or line end; or the two digits after the 6 are not supported. So 601
     * gives G01, but 612 and 6010 stay.
     */
    private fun correctedMisreadGCode(line: String, start: Int): Pair<String, Int>? {
        val before = line.substring(0, start).lastOrNull { !it.isWhitespace() }
        if (before != null && isAsciiLetter(before)) return null
        var end = start
        while (end < line.length && line[end].isDigit()) end++
        if (end < line.length && !line[end].isWhitespace() && line[end] != ';') return null
        val number = line.substring(start, end).drop(1)
        return if (number.length == 2 && supportedGCodes.contains(number)) "G$number" to end else null
    }

    private fun isAddressBoundary(line: String, index: Int): Boolean =
        index == 0 || line[index - 1].isWhitespace() || line[index - 1] in "[](),;*/=+-"

    private fun isAsciiLetter(char: Char): Boolean = char in 'A'..'Z' || char in 'a'..'z'

    private val supportedGCodes = setOf(
        "00", "01", "02", "03", "04", "17", "18", "19", "20", "21", "28",
        "40", "41", "42", "43", "49", "54", "55", "56", "57", "58", "59", "73", "74", "76", "80", "81", "82",
        "83", "84", "85", "90", "91", "92", "94", "95", "96", "97", "98", "99"
    )
}
