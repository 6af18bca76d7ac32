/*
 * Pure helpers for the editor: cutting a selection, finding and replacing literal text, centering
 * a line in a scroll viewport, and cleaning pasted text. Each function returns a new value built
 * from its arguments and keeps no state between calls.
 */
package com.torrotix.android.editor

import kotlin.math.max
import kotlin.math.min

internal object EditorTextOperations {
    data class CutResult(
        val text: String,
        val caret: Int,
        val clipboardText: String,
    )

    data class Match(
        val start: Int,
        val endExclusive: Int,
    )

    /**
     * Endpoints may arrive in either order and are clamped to the text, and an empty range gives
     * null. Example: "hello" with 4 and 1 cuts 1..4, which leaves "ho" with caret 1 and clipboard
     * "ell".
     */
    fun cutSelection(text: String, selectionStart: Int, selectionEnd: Int): CutResult? {
        val start = min(selectionStart, selectionEnd).coerceIn(0, text.length)
        val end = max(selectionStart, selectionEnd).coerceIn(start, text.length)
        if (start == end) return null
        return CutResult(
            text = text.removeRange(start, end),
            caret = start,
            clipboardText = text.substring(start, end),
        )
    }

    fun findAll(text: String, query: String): List<Match> {
        if (query.isEmpty()) return emptyList()
        val matches = mutableListOf<Match>()
        var startIndex = 0
        // Matches never overlap because the search resumes after each hit: "aaa" with "aa" yields
        // only 0..2.
        while (startIndex <= text.length - query.length) {
            val index = text.indexOf(query, startIndex)
            if (index < 0) break
            matches += Match(index, index + query.length)
            startIndex = index + query.length
        }
        return matches
    }

    fun replaceAt(text: String, match: Match, replacement: String): String =
        text.replaceRange(match.start, match.endExclusive, replacement)

    /**
     * An empty query returns the text unchanged.
     */
    fun replaceAll(text: String, query: String, replacement: String): String =
        if (query.isEmpty()) text else text.replace(query, replacement)

    fun centeredScrollOffset(
        lineTop: Int,
        lineBottom: Int,
        viewportHeight: Int,
        contentHeight: Int,
    ): Int {
        // Example: a line at 100..140 in a 200 viewport over 1000 of content centers at 120, which
        // gives 20. Results are clamped to 0..(content minus viewport), so short content always
        // gives 0.
        val safeViewport = viewportHeight.coerceAtLeast(1)
        val maxOffset = (contentHeight - safeViewport).coerceAtLeast(0)
        val lineCenter = (lineTop + lineBottom) / 2
        return (lineCenter - safeViewport / 2).coerceIn(0, maxOffset)
    }

    data class PasteNormalization(
        val text: String,
        val didChange: Boolean,
    )

    fun normalizePastedText(source: String): PasteNormalization {
        /**
         * Joining the pairs first makes each one a single newline rather than two.
         */
        val normalizedLineBreaks = source.replace("\r\n", "\n")
        val builder = StringBuilder(normalizedLineBreaks.length)
        var changed = normalizedLineBreaks != source
        /**
         * Each character is mapped at most once. The full-width range is shifted down by 0xFEE0,
         * so 0xFF01 becomes 0x21, and the map is checked only after that range.
         */
        normalizedLineBreaks.forEach { character ->
            val replacement = when (character) {
                '\r', '\u0085', '\u2028', '\u2029' -> '\n'
                '\u3000' -> ' '
                // Full-width ASCII forms map onto their ASCII counterparts.
                in '\uFF01'..'\uFF5E' -> (character.code - 0xFEE0).toChar()
                in EDITOR_PUNCTUATION -> EDITOR_PUNCTUATION.getValue(character)
                else -> character
            }
            if (replacement != character) changed = true
            builder.append(replacement)
        }
        return PasteNormalization(builder.toString(), changed)
    }

    private val EDITOR_PUNCTUATION = mapOf(
        '\uFF0C' to ',',
        '\u3002' to '.',
        '\u3001' to ',',
        '\uFF1A' to ':',
        '\uFF1B' to ';',
        '\uFF08' to '(',
        '\uFF09' to ')',
        '\u3010' to '[',
        '\u3011' to ']',
        '\u201C' to '"',
        '\u201D' to '"',
        '\u2018' to '\'',
        '\u2019' to '\'',
    )
}
