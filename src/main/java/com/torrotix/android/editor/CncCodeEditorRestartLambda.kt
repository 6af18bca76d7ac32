/*
 * Captures the full argument list of cncCodeEditorRestart so the call can be run again later as a
 * (Composer, Int) block.
 */
package com.torrotix.android.editor

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.ranges.IntRange

/**
 * The fields mirror cncCodeEditorRecomposeLambda's field for field, including the three change
 * masks and the default mask. These masks must stay in step with cncCodeEditorRestart's parameter
 * order, or the flags would be read against the wrong arguments.
 */
class CncCodeEditorRestartLambda(val value: TextFieldValue, val onValueChange: Function1<*, *>, val readOnly: Boolean, val modifier: Modifier, val controller: CncCodeEditorController, val textSize: Int, val lineMarkers: Map<*, *>, val showLineNumbers: Boolean, val listState: LazyListState, val selectedLine: Int?, val markedLines: Set<*>, val items: List<*>, val visibleRange: IntRange, val selectionStart: Int?, val selectionEnd: Int?, val onDismiss: Function0<*>, val onLineClick: Function1<*, *>, val onLineLongClick: Function1<*, *>, val onUndo: Function0<*>, val onRedo: Function0<*>, val onFocusChange: Function1<*, *>, val onEditorReady: Function1<*, *>, val changedFlags: Int, val changedFlags1: Int, val changedFlags2: Int, val defaultFlags: Int) : (Composer, Int) -> Unit {
    /**
     * Each run reuses the stored arguments as they were captured. Only composer and the changed
     * value passed in here are new, and both go at the end of the call.
     */
    override fun invoke(composer: Composer, changed: Int) {
        cncCodeEditorRestart(value, onValueChange, readOnly, modifier, controller, textSize, lineMarkers, showLineNumbers, listState, selectedLine, markedLines, items, visibleRange, selectionStart, selectionEnd, onDismiss, onLineClick, onLineLongClick, onUndo, onRedo, onFocusChange, onEditorReady, changedFlags, changedFlags1, changedFlags2, defaultFlags, composer, changed)
    }
}
