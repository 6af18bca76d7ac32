/*
 * Finds the value written after an address letter in a line of program text, such as "10.5" in
 * "X10.5 Y2". find walks the line and tracks double quotes, brackets and parentheses, so only
 * top-level letters count, and passes each plausible address start to readAt. readAt reads an
 * optional '=' and the value. It ends the value at a top-level ',' or ';', or where another
 * address, a NAME= assignment or a G or M code plausibly begins. All state is local to each call.
 */
package com.torrotix.android.parser.common

import java.util.regex.Pattern

object AddressExpressionScanner {
    /**
     * Matches an identifier followed by '=' or a G or M followed by a digit, ignoring case. It is
     * consulted only when non-ASCII text could change the outcome.
     */
    private val followingNonAddressWord = Pattern.compile("(?:[A-Z_][A-Z0-9_]*\\s*=|[GM]\\s*\\d)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)

    /**
     * letter is the upper-cased address and value is the trimmed value text. start indexes the
     * letter, and end is the exclusive index where the next token or separator begins.
     */
    data class Match(
        val letter: String,
        val value: String,
        val start: Int,
        val end: Int,
    )

    fun find(text: String, wantedLetter: String, fromIndex: Int = 0): Match? {
        val target = wantedLetter.uppercase()
        var inQuote = false
        var bracketDepth = 0
        var parenDepth = 0
        for (index in fromIndex.coerceAtLeast(0) until text.length) {
            val character = text[index]
            if (character == '"') {
                inQuote = !inQuote
            }
            // A letter counts only at top level, outside quotes, and not right after another
            // letter or an underscore. In "AX5" the X is skipped, but in "1X5" it is tried.
            if (!inQuote && bracketDepth == 0 && parenDepth == 0 && character.uppercaseChar().toString() == target && isAddressStart(text, index)) {
                val match = readAt(text, index)
                // If readAt finds no value here, the scan keeps going, so a later occurrence of
                // the letter can still match.
                if (match != null && match.letter == target) {
                    return match
                }
            }
            if (!inQuote) {
                // Depths change after the check, and an unmatched closer never drives them below
                // zero.
                when (character) {
                    '(' -> parenDepth += 1
                    ')' -> if (parenDepth > 0) parenDepth -= 1
                    '[' -> bracketDepth += 1
                    ']' -> if (bracketDepth > 0) bracketDepth -= 1
                }
            }
        }
        return null
    }

    private fun readAt(text: String, start: Int): Match? {
        val address = text[start].uppercaseChar().toString()
        if (address !in CncTokenClassifier.addressLetters) {
            return null
        }
        var index = start + 1
        while (index < text.length && text[index].isWhitespace()) {
            index++
        }
        // With '=', identifiers can start the value, so "X=ABC" matches while "XABC" does not.
        val hasEquals = index < text.length && text[index] == '='
        if (hasEquals) {
            do {
                index += 1
            } while (index < text.length && text[index].isWhitespace())
        }
        if (index >= text.length || !canStartValue(text, index, hasEquals)) {
            return null
        }
        // The value ends at a top-level ',' or ';', or where the next address or keyword begins.
        val candidates = ArrayList<Int>()
        var bracketDepth = 0
        var parenDepth = 0
        var cursor = index
        while (cursor < text.length) {
            when (text[cursor]) {
                '[' -> bracketDepth += 1
                ']' -> if (bracketDepth > 0) bracketDepth -= 1
                '(' -> parenDepth += 1
                ')' -> if (parenDepth > 0) parenDepth -= 1
                ',', ';' -> if (bracketDepth == 0 && parenDepth == 0) break
            }
            // Only top-level positions can end the value, and a whitespace position is moved on to
            // the next token. In "X10 Y20" the space yields candidate 4 ('Y'), so the value is
            // "10". In "X1 + Y2" the '+' before Y blocks the end, so the value is "1 + Y2".
            if (bracketDepth == 0 && parenDepth == 0) {
                val candidate = if (text[cursor].isWhitespace()) nextNonWhitespace(text, cursor + 1) else cursor
                if (candidate > index && candidate < text.length && canEndBefore(text, candidate) && (isFollowingAddress(text, candidate) || isFollowingNonAddressWord(text, candidate))) {
                    candidates.add(candidate)
                }
            }
            cursor += 1
        }
        // Without a candidate, the value runs to the top-level ',' or ';' that stopped the loop,
        // or to the end of the text.
        val end = candidates.firstOrNull() ?: cursor
        val value = text.substring(index, end).trim()
        return if (value.isNotEmpty()) Match(address, value, start, end) else null
    }

    /**
     * Index 0 has no previous character, so a letter there always passes the neighbour test.
     */
    private fun isAddressStart(text: String, index: Int): Boolean {
        val character = text[index]
        if (!character.isLetter()) {
            return false
        }
        if ((character.uppercaseChar().toString() !in CncTokenClassifier.addressLetters)) {
            return false
        }
        val previous = text.getOrNull(index - 1) ?: return true
        return !previous.isLetter() && previous != '_'
    }

    /**
     * True when the letter is a valid address start and, after optional spaces and an optional
     * '=', something can start a value, as in "Y 20" or "F=#1".
     */
    private fun isFollowingAddress(text: String, index: Int): Boolean {
        if (!isAddressStart(text, index)) {
            return false
        }
        var cursor = index + 1
        while (cursor < text.length && text[cursor].isWhitespace()) {
            cursor++
        }
        if (cursor < text.length && text[cursor] == '=') {
            cursor++
            while (cursor < text.length && text[cursor].isWhitespace()) {
                cursor++
            }
            return cursor < text.length && canStartValue(text, cursor, true)
        }
        return cursor < text.length && canStartValue(text, cursor, false)
    }

    /**
     * Handles ASCII directly and defers to the pattern whenever a non-ASCII character could affect
     * the result. "G1" and "m 3" give true, and "FEED =" gives true through the '=' check.
     */
    private fun isFollowingNonAddressWord(text: String, index: Int): Boolean {
        if (index == text.length) return false

        val first = text[index].code
        if (first < 0x80) {
            if (!isAsciiIdentifierStart(first.toChar())) {
                return false
            }

            if (first == 'G'.code || first == 'M'.code || first == 'g'.code || first == 'm'.code) {
                var cursor = index + 1
                while (cursor < text.length && isAsciiSpace(text[cursor])) {
                    cursor += 1
                }
                if (cursor < text.length && text[cursor] in '0'..'9') {
                    return true
                }
                if (cursor < text.length && text[cursor].code >= 0x80) {
                    return followingNonAddressWord.matcher(text).region(index, text.length).lookingAt()
                }
            }

            var cursor = index + 1
            while (cursor < text.length && (isAsciiIdentifierStart(text[cursor]) || text[cursor] in '0'..'9')) {
                cursor += 1
            }
            while (cursor < text.length && isAsciiSpace(text[cursor])) {
                cursor += 1
            }
            // An identifier running to the end of the text has no '=' after it, so it is not a
            // word boundary.
            if (cursor == text.length) {
                return false
            }
            if (text[cursor].code < 0x80) {
                return text[cursor] == '='
            }
        }
        return followingNonAddressWord.matcher(text).region(index, text.length).lookingAt()
    }

    private fun isAsciiIdentifierStart(character: Char): Boolean =
        character in 'A'..'Z' || character in 'a'..'z' || character == '_'

    private fun isAsciiSpace(character: Char): Boolean =
        character == ' ' || character in '\u0009'..'\u000D'

    /**
     * The last non-space character before index must not be an operator, comma or opening bracket.
     * This keeps "X1+Y2" as one value.
     */
    private fun canEndBefore(text: String, index: Int): Boolean {
        var cursor = index - 1
        while (cursor >= 0 && text[cursor].isWhitespace()) {
            cursor--
        }
        return cursor < 0 || text[cursor] !in "=+-*/^,[("
    }

    /**
     * Accepts a digit, '.', '#', '[' or '('. A sign is accepted when one of those follows it, or a
     * letter follows it after '='. So are R plus a digit, as in "R1", and any letter or underscore
     * after '='.
     */
    private fun canStartValue(text: String, index: Int, hasEquals: Boolean): Boolean {
        val character = text[index]
        return character.isDigit() ||
            character == '.' ||
            character == '#' ||
            character == '[' ||
            character == '(' ||
            ((character == '+' || character == '-') && nextNonWhitespace(text, index + 1) < text.length && (text[nextNonWhitespace(text, index + 1)].isDigit() || text[nextNonWhitespace(text, index + 1)] in ".#[(" || (hasEquals && (text[nextNonWhitespace(text, index + 1)].isLetter() || text[nextNonWhitespace(text, index + 1)] == '_')))) ||
            (character.equals('R', ignoreCase = true) && text.getOrNull(index + 1)?.isDigit() == true) ||
            (hasEquals && (character.isLetter() || character == '_'))
    }

    /**
     * Returns text.length when only whitespace remains, and callers check for that before
     * indexing.
     */
    private fun nextNonWhitespace(text: String, index: Int): Int {
        var cursor = index
        while (cursor < text.length && text[cursor].isWhitespace()) {
            cursor++
        }
        return cursor
    }
}
