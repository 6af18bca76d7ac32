/*
 * Turns cncCodeEditorUpdate into a callback that takes a NativeCncEditor, storing the settings,
 * text value, visible range, selection and controller it was created with.
 */
package com.torrotix.android.editor

import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.ranges.IntRange

/**
 * The ten handlers are held as State objects rather than plain functions and are forwarded without
 * being unwrapped. The editor passed to invoke is appended as the final argument.
 */
class CncCodeEditorUpdateLambda(val readOnly: Boolean, val textSize: Int, val lineMarkers: Map<*, *>, val showLineNumbers: Boolean, val selectedLine: Int?, val markedLines: Set<*>, val value: TextFieldValue, val items: List<*>, val visibleRange: IntRange, val selectionStart: Int?, val selectionEnd: Int?, val controller: CncCodeEditorController, val valueChangeState: State<*>, val dismissState: State<*>, val lineClickState: State<*>, val lineLongClickState: State<*>, val undoState: State<*>, val redoState: State<*>, val focusChangeState: State<*>, val editorReadyState: State<*>) : (NativeCncEditor) -> Unit {
    override fun invoke(editor: NativeCncEditor) {
        cncCodeEditorUpdate(readOnly, textSize, lineMarkers, showLineNumbers, selectedLine, markedLines, value, items, visibleRange, selectionStart, selectionEnd, controller, valueChangeState, dismissState, lineClickState, lineLongClickState, undoState, redoState, focusChangeState, editorReadyState, editor)
    }
}
