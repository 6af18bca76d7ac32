/*
 * Reports whether a line holds an M2 or M30 word from CommonWordParser. Such a word does not count
 * when it is part of an assignment.
 */
package com.torrotix.android.parser.common

/**
 * Detects any DIN/ISO main-program end code.
 */
object CommonProgramEnd {
    private val wordParser = CommonWordParser()

    fun isPresent(text: String): Boolean {
        if (text.indexOf('M', ignoreCase = true) < 0) return false
        return wordParser.parseWords(text).any {
            it.kind is CommonWordParser.Kind.MCode
                && (it.kind as CommonWordParser.Kind.MCode).value in setOf(2, 30)
                && !isVariableUse(text, it.start, it.end)
        }
    }

    /**
     * Returns true when the nearest non-whitespace character after or before the word is '=', as
     * in M30 = 5.
     */
    private fun isVariableUse(text: String, wordStart: Int, wordEnd: Int): Boolean {
        var index = wordEnd
        while (index < text.length && text[index].isWhitespace()) index++
        if (text.getOrNull(index) == '=') return true

        index = wordStart - 1
        while (index >= 0 && text[index].isWhitespace()) index--
        return text.getOrNull(index) == '='
    }
}
