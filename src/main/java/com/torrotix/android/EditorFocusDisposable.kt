/*
 * Releases editor input when the Compose effect is disposed: hides the soft keyboard if there is
 * one, then clears focus in Compose and in the native editor.
 */
package com.torrotix.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.torrotix.android.editor.CncCodeEditorController

class EditorFocusDisposable(
    private val softwareKeyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val nativeEditorController: CncCodeEditorController
) : DisposableEffectResult {
    override fun dispose() {
        softwareKeyboardController?.hide()
        // With force = true, focus is cleared even if the focused node would otherwise keep it.
        focusManager.clearFocus(force = true)
        nativeEditorController.clearFocus()
    }
}
