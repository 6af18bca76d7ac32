/*
 * Wraps the editor's shared state holders into one function object, so a caller that expects a
 * plain (TextFieldValue) -> Unit can pass each new editor value to commit along with the editor
 * text, undo and redo lists, diagnostics and their flags.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.torrotix.android.simulation.Diagnostic

internal class EditorCommitHandler(
    private val editorValueState: MutableState<TextFieldValue>,
    private val undoHistory: MutableState<List<TextFieldValue>>,
    private val redoHistory: MutableState<List<TextFieldValue>>,
    private val diagnostics: MutableState<List<Diagnostic>>,
    private val showingDiagnostics: MutableState<Boolean>,
    private val isCheckingDiagnostics: MutableState<Boolean>,
) : Function1<TextFieldValue, Unit> {
    /**
     * Passes the held MutableState objects themselves, not their current values, so every call
     * reads and writes whatever the states hold at that moment.
     */
    override fun invoke(newValue: TextFieldValue) {
        commit(
            editorValue = editorValueState,
            undoHistory = undoHistory,
            redoHistory = redoHistory,
            diagnosticsValue = diagnostics,
            showingDiagnosticsValue = showingDiagnostics,
            isCheckingDiagnosticsValue = isCheckingDiagnostics,
            newValue = newValue,
        )
    }
}
