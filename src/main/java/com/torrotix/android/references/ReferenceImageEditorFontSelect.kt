/*
 * Captures the font name, size and design together with the editor's font, colour, stroke,
 * opacity, rotation, alignment and settings-panel state as a function object. Invoking it hands
 * all nineteen values, including the preferences store and the mark being edited, to
 * selectReferenceFontSettings.
 */
package com.torrotix.android.references

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.torrotix.android.AppLanguage

/**
 * fontName, fontSize and fontDesign are plain values fixed at construction, so a changed font
 * needs a new instance; the rest are holders shared with the editor.
 */
internal class ReferenceImageEditorFontSelect(
    private val fontName: String,
    private val fontSize: Float,
    private val fontDesign: ReferenceFontDesign,
    private val language: AppLanguage,
    private val fontChoice: MutableState<String>,
    private val fonts: MutableState<List<ReferenceFontChoice>>,
    private val fontExpanded: MutableState<Boolean>,
    private val colorChoice: MutableState<ReferenceFontColor>,
    private val colorExpanded: MutableState<Boolean>,
    private val strokeChoice: MutableState<ReferenceFontStroke>,
    private val strokeExpanded: MutableState<Boolean>,
    private val opacity: MutableState<ReferenceFontOpacity>,
    private val opacityExpanded: MutableState<Boolean>,
    private val rotation: MutableState<ReferenceFontRotation>,
    private val alignment: MutableFloatState,
    private val rotationExpanded: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val preferences: SharedPreferences,
    private val editing: MutableState<ReferenceMark?>
) : () -> Unit {
    /**
     * Arguments follow the constructor order one for one.
     */
    override fun invoke() = selectReferenceFontSettings(fontName, fontSize, fontDesign, language, fontChoice, fonts, fontExpanded, colorChoice, colorExpanded, strokeChoice, strokeExpanded, opacity, opacityExpanded, rotation, alignment, rotationExpanded, showSettings, preferences, editing)
}
