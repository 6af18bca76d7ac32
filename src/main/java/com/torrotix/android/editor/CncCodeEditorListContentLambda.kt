/*
 * Captures the arguments for cncCodeEditorListContent so the lazy list's content block can be
 * passed around as a value.
 */
package com.torrotix.android.editor

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.TextStyle

/**
 * When the list runs this block, the stored lines, markers, handlers and styles go to
 * cncCodeEditorListContent in the same order, with the scope last.
 */
class CncCodeEditorListContentLambda(val lines: IndexedProgramLines, val lineMarkers: Map<*, *>, val onLineClick: Function1<*, *>, val selectedLine: Int?, val onLineLongClick: Function1<*, *>, val textStyle: TextStyle, val markedLines: Set<*>, val lineNumberStyle: TextStyle) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        cncCodeEditorListContent(lines, lineMarkers, onLineClick, selectedLine, onLineLongClick, textStyle, markedLines, lineNumberStyle, scope)
    }
}
