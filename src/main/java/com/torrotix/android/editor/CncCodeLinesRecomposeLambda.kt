/*
 * Stores the arguments of a cncCodeLinesRecompose call so the line view can be drawn again later
 * through a (Composer, Int) block.
 */
package com.torrotix.android.editor

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * The text, line count, markers, selection bounds and handlers are forwarded unchanged.
 * changedFlags and defaultFlags keep their positions just before the composer and the changed
 * value given to invoke.
 */
class CncCodeLinesRecomposeLambda(val text: String, val lineCount: Int, val lineMarkers: Map<*, *>, val listState: LazyListState, val selectedLine: Int?, val markedLines: Set<*>, val selectionStart: Int?, val selectionEnd: Int?, val onLineClick: Function1<*, *>, val onDismiss: Function0<*>, val onTextChange: Function1<*, *>, val onFocusChange: Function1<*, *>, val modifier: Modifier, val changedFlags: Int, val defaultFlags: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        cncCodeLinesRecompose(text, lineCount, lineMarkers, listState, selectedLine, markedLines, selectionStart, selectionEnd, onLineClick, onDismiss, onTextChange, onFocusChange, modifier, changedFlags, defaultFlags, composer, changed)
    }
}
