/*
 * Holds every argument of a cncCodeEditorRecompose call so the call can be replayed later as a
 * (Composer, Int) block.
 */
package com.torrotix.android.editor

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.ranges.IntRange

/**
 * The last four Int fields keep the change and default bitmasks passed to the first call. They go
 * back to cncCodeEditorRecompose in the same positions, so adding, removing or reordering a
 * parameter there means changing this constructor and the forwarding call together.
 */
class CncCodeEditorRecomposeLambda(val value: TextFieldValue, val onValueChange: Function1<*, *>, val readOnly: Boolean, val modifier: Modifier, val controller: CncCodeEditorController, val textSize: Int, val lineMarkers: Map<*, *>, val showLineNumbers: Boolean, val listState: LazyListState, val selectedLine: Int?, val markedLines: Set<*>, val items: List<*>, val visibleRange: IntRange, val selectionStart: Int?, val selectionEnd: Int?, val onDismiss: Function0<*>, val onLineClick: Function1<*, *>, val onLineLongClick: Function1<*, *>, val onUndo: Function0<*>, val onRedo: Function0<*>, val onFocusChange: Function1<*, *>, val onEditorReady: Function1<*, *>, val changedFlags: Int, val changedFlags1: Int, val changedFlags2: Int, val defaultFlags: Int) : (Composer, Int) -> Unit {
    /**
     * Everything stored is forwarded unchanged. Only composer and changed come from the caller of
     * invoke, and they go after the stored flags.
     */
    override fun invoke(composer: Composer, changed: Int) {
        cncCodeEditorRecompose(value, onValueChange, readOnly, modifier, controller, textSize, lineMarkers, showLineNumbers, listState, selectedLine, markedLines, items, visibleRange, selectionStart, selectionEnd, onDismiss, onLineClick, onLineLongClick, onUndo, onRedo, onFocusChange, onEditorReady, changedFlags, changedFlags1, changedFlags2, defaultFlags, composer, changed)
    }
}
