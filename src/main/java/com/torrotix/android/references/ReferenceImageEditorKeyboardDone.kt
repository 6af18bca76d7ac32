/*
 * Wraps the end of a text edit as a function object. Invoking it passes the language, the mark
 * being edited, the typed draft, the style states, the preferences, the measured text size, the
 * colour, the scale, the layer and the focus and keyboard controllers to finishReferenceTextEdit.
 */
package com.torrotix.android.references

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import com.torrotix.android.AppLanguage

/**
 * Style values here are Float state holders and scale is a MutableFloatState.
 */
internal class ReferenceImageEditorKeyboardDone(
    private val language: AppLanguage,
    private val editing: MutableState<ReferenceMark?>,
    private val draft: MutableState<String>,
    private val fontChoice: MutableState<String>,
    private val fontSize: MutableState<Float>,
    private val strokeWidth: MutableState<Float>,
    private val opacity: MutableState<Float>,
    private val rotation: MutableState<Float>,
    private val alignment: MutableState<ReferenceFontAlignment>,
    private val preferences: SharedPreferences,
    private val showSettings: MutableState<Boolean>,
    private val textSize: MutableState<IntSize>,
    private val textColor: MutableState<Color?>,
    private val scale: MutableFloatState,
    private val layer: MutableState<Int>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?
) : () -> Unit {
    /**
     * keyboard is forwarded unchanged, null included.
     */
    override fun invoke() = finishReferenceTextEdit(language, editing, draft, fontChoice, fontSize, strokeWidth, opacity, rotation, alignment, preferences, showSettings, textSize, textColor, scale, layer, focusManager, keyboard)
}
