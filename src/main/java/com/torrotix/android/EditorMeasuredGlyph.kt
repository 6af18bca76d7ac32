/*
 * Names seven editor glyphs; the private enum is visible only in this file.
 */
package com.torrotix.android

private enum class EditorMeasuredGlyph { SELECT, CUT, COPY, PASTE, SEARCH, CLEAR, MORE }
