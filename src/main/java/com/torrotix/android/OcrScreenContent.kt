/*
 * Supplies the OCR screen as a composable lambda and turns its two program-id callbacks into
 * navigation by writing shared Compose state. Opening a program in the library stores the id as
 * both the requested library program and the selection. Opening it in the editor selects the id
 * and makes the library the screen the editor returns to.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.ocr.OcrScreen

private class OcrScreenContent(
    private val repository: ProgramRepository,
    private val screen: MutableState<Screen>,
    private val requestedLibraryProgramId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val editorReturnScreen: MutableState<Screen>,
    private val preferenceState: State<AppPreferenceState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OcrScreen(
            repository = repository,
            language = preferenceState.value.language,
            onOpenInLibrary = remember(
                requestedLibraryProgramId,
                selectedId,
                screen,
            ) {
                { programId: String ->
                    requestedLibraryProgramId.value = programId
                    selectedId.value = programId
                    // The screen is switched only after both ids are written, so whatever reacts
                    // to the new screen value finds them already set.
                    screen.value = Screen.LIBRARY
                }
            },
            onOpenInEditor = remember(selectedId, editorReturnScreen, screen) {
                { programId: String ->
                    selectedId.value = programId
                    // The return target is always the library, whatever screen was showing before
                    // the OCR screen.
                    editorReturnScreen.value = Screen.LIBRARY
                    screen.value = Screen.EDITOR
                }
            },
        )
    }
}
