/*
 * Runs mainLambda266 with a captured draft path, draft storage and program, plus two setter
 * callbacks and two state holders. program and pendingEditorDraftPath are non-null, while
 * editorDraftStorage and repository may be null. Changes flow back through setProgram,
 * setPendingEditorDraftPath and the two MutableState fields.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.editor.EditorDraftStorage

/**
 * Editor draft action: forwards the captured draft, program and screen state to [mainLambda266].
 */

internal class MainActivityLambda266(
    private val `$pendingEditorDraftPath`: String,
    private val `$editorDraftStorage`: EditorDraftStorage?,
    private val `$program`: CncProgram,
    private val `$setProgram`: (CncProgram?) -> Unit,
    private val `$repository`: ProgramRepository?,
    private val `$importedFileName`: MutableState<String>,
    private val `$setPendingEditorDraftPath`: (String?) -> Unit,
    private val `$lastClosedProgramFileName`: MutableState<String?>
) : Function0<Unit> {
    /**
     * Path and program are both fixed at construction, so a call made after the pending draft path
     * changes still uses the old path and program.
     */
    override fun invoke() {
        mainLambda266(`$pendingEditorDraftPath`, `$editorDraftStorage`, `$program`, `$setProgram`, `$repository`, `$importedFileName`, `$setPendingEditorDraftPath`, `$lastClosedProgramFileName`)
    }
}
