/*
 * Pairs a shortcut title with its text and a cursor offset into that text, which defaults to the
 * text's length.
 */
package com.torrotix.android.editor

public data class CncShortcutTemplate(
    val title: String,
    val text: String,
    val cursorOffset: Int = text.length,
)
