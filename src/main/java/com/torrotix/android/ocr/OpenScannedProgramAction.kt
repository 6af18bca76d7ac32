package com.torrotix.android.ocr

import androidx.compose.runtime.MutableState
import com.torrotix.android.AppLanguage
import com.torrotix.android.data.Controller
import com.torrotix.android.data.ProgramRepository

/**
 * Captures the same state as SaveScannedProgramAction, but invoke runs saveScannedAndOpenInEditor instead of
 * saveScannedAndShowInLibrary.
 */
internal class OpenScannedProgramAction(
    private val repository: ProgramRepository,
    private val language: AppLanguage,
    private val defaultProgramName: String,
    private val previewText: MutableState<String>,
    private val programName: MutableState<String>,
    private val savedProgramId: MutableState<String?>,
    private val controller: MutableState<Controller>,
    private val error: MutableState<String?>,
    private val onOpenInLibrary: (String) -> Unit,
    private val onOpenInEditor: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // This is a positional call. Swapping same-typed arguments, such as previewText and
        // programName, still compiles but feeds the wrong state.
        saveScannedAndOpenInEditor(repository, language, defaultProgramName, previewText, programName, savedProgramId, controller, error, onOpenInLibrary, onOpenInEditor)
    }
}
