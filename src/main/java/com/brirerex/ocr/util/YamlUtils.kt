package com.brirerex.ocr.util

internal object YamlUtils {
    /**
     * Counts leading spaces; an empty or all-space line returns its length.
     */
    fun leadingSpaces(line: String): Int {
        val index = line.indexOfFirst { it != ' ' }
        return if (index < 0) line.length else index
    }
}
