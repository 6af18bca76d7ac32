/*
 * Splits a string on '\n' into a read-only list, recording each line's start offset once so every
 * lookup is a substring.
 */
package com.torrotix.android.editor

internal class IndexedProgramLines(
    private val source: String,
) : AbstractList<String>() {
    private val lineStarts: IntArray = run {
        var lineCount = 1
        source.forEach { if (it == '\n') lineCount++ }
        IntArray(lineCount).also { starts ->
            var nextLine = 1
            source.forEachIndexed { index, character ->
                if (character == '\n') starts[nextLine++] = index + 1
            }
        }
    }

    override val size: Int get() = lineStarts.size

    override fun get(index: Int): String {
        val start = lineStarts[index]
        var end = lineStarts.getOrNull(index + 1) ?: source.length
        // Drops the newline itself, and a trailing newline yields a final empty line.
        if (end > start && source[end - 1] == '\n') end--
        return source.substring(start, end)
    }
}
