/*
 * Packs everything needed to commit a text mark into an object that can be called like a plain ()
 * -> Unit. It holds the state objects themselves, not their values, so confirmText sees whatever
 * they contain when the action runs, not when it was built.
 */
package com.torrotix.android.references

import android.content.SharedPreferences

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.torrotix.android.AppLanguage

/**
 * Because it implements Function0<Unit>, an instance can be passed anywhere a () -> Unit is
 * expected, such as an onClick.
 */
internal class ConfirmTextAction(
    private val language: AppLanguage,
    private val textDraft: MutableState<ReferenceMark?>,
    private val requestedFonts: MutableState<List<ReferenceFontAsset>>,
    private val afterFontDownload: MutableState<(() -> Unit)?>,
    private val widthOpen: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val project: MutableState<ReferenceProject>,
    private val undo: MutableState<List<ReferenceProject>>,
    private val redo: MutableState<List<ReferenceProject>>,
    private val fontPreferences: SharedPreferences,
    private val recentFonts: MutableState<List<String>>,
    private val textDesign: MutableState<ReferenceFontDesign>,
    private val textFontName: MutableState<String?>,
    private val textWeight: MutableFloatState,
    private val selected: MutableState<String?>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
) : Function0<Unit> {
    override fun invoke() {
        // Named arguments keep same-typed parameters apart, such as undo and redo, which are both
        // MutableState<List<ReferenceProject>>; keyboard may be null and is passed on unchanged.
        confirmText(
            language = language,
            textDraft = textDraft,
            requestedFonts = requestedFonts,
            afterFontDownload = afterFontDownload,
            widthOpen = widthOpen,
            error = error,
            project = project,
            undo = undo,
            redo = redo,
            fontPreferences = fontPreferences,
            recentFonts = recentFonts,
            textDesign = textDesign,
            textFontName = textFontName,
            textWeight = textWeight,
            selected = selected,
            focus = focus,
            keyboard = keyboard,
        )
    }
}
