/*
 * Finds the bracket pair next to the caret, searching only within the caret's own line.
 * matchingPair looks at the character before the caret first and then the one after it. An opening
 * bracket goes to a forward scan and a closing bracket to a backward scan. Each scan counts
 * nesting depth and returns the inclusive range between the two partner brackets.
 */
package com.torrotix.android.editor

import kotlin.ranges.IntRange

object EditorDelimiterMatcher {

    /** Returns the delimiter pair that starts or ends at the character
     *  immediately before or after the caret. Matches may not span
     *  lines; an invalid unmatched delimiter therefore remains local and cheap. */
    fun matchingPair(source: CharSequence, caret: Int): IntRange? {
        if (caret !in 0..source.length) return null
        // At the start or end of the text only one candidate remains; when both neighbours are
        // brackets, the earlier one wins.
        val candidates = listOf(caret - 1, caret).filter { it in source.indices }
        for (index in candidates) {
            val result = when (source[index]) {
                '(' -> findForward(source, index, open = '(', close = ')')
                ')' -> findBackward(source, index, open = '(', close = ')')
                '[' -> findForward(source, index, open = '[', close = ']')
                ']' -> findBackward(source, index, open = '[', close = ']')
                else -> null
            }
            if (result != null) return result
        }
        return null
    }

    private fun findForward(source: CharSequence, start: Int, open: Char, close: Char): IntRange? {
        var depth = 0
        // For "(a(b))" scanned from 0, depth goes 1, 2, 1, 0 and the scan returns 0..5; brackets
        // of the other kind are ignored.
        val lineEnd = source.indexOf('\n', start).let { if (it < 0) source.length else it }
        for (index in start until lineEnd) {
            when (source[index]) {
                open -> depth += 1
                close -> {
                    depth -= 1
                    if (depth == 0) return start..index
                }
            }
        }
        return null
    }

    private fun findBackward(source: CharSequence, end: Int, open: Char, close: Char): IntRange? {
        var depth = 0
        // The scan stops at the first character after the previous newline and returns null if the
        // line runs out before depth returns to 0.
        val lineStart = source.lastIndexOf('\n', end).let { if (it < 0) 0 else it + 1 }
        for (index in end downTo lineStart) {
            when (source[index]) {
                close -> depth += 1
                open -> {
                    depth -= 1
                    if (depth == 0) return index..end
                }
            }
        }
        return null
    }
}
