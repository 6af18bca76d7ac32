/*
 * Applies a font picked in the font catalog to the text being formatted, then closes the catalog.
 * It implements a no-argument function, so it fits wherever a () -> Unit is expected, and it holds
 * all the editor state it forwards. The weight is worked out first. formatText then receives that
 * state with the chosen font name, and only after that is the catalog flag cleared.
 */
package com.torrotix.android.references

import android.content.SharedPreferences

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.torrotix.android.AppLanguage

/** 从字体目录选定字体：确定字重后应用到文字，并关闭字体目录。 */
internal class ReferenceFontChoiceAction(
    private val choice: ReferenceFontChoice,
    private val target: ReferenceMark?,
    private val textWeight: MutableFloatState,
    private val language: AppLanguage,
    private val textDraft: MutableState<ReferenceMark?>,
    private val project: MutableState<ReferenceProject>,
    private val selected: MutableState<String?>,
    private val requestedFonts: MutableState<List<ReferenceFontAsset>>,
    private val afterFontDownload: MutableState<(() -> Unit)?>,
    private val widthOpen: MutableState<Boolean>,
    private val fontCatalogOpen: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val textDesign: MutableState<ReferenceFontDesign>,
    private val textFontName: MutableState<String?>,
    private val undo: MutableState<List<ReferenceProject>>,
    private val redo: MutableState<List<ReferenceProject>>,
    private val fontPreferences: SharedPreferences,
    private val recentFonts: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // 带字重轴的字体不使用资源自带字重，而沿用标记或当前的字重
        val asset = ReferenceFontDownloads.asset(choice.name)?.takeIf { it.weightAxis == null }
        // Weight precedence is a fixed-weight asset's own weight, then the target mark's
        // fontWeight, then the current textWeight. For example, a variable font with a null target
        // falls back to textWeight.floatValue.
        val weight = asset?.weight ?: target?.fontWeight ?: textWeight.floatValue
        formatText(
            textDraft = textDraft,
            project = project,
            selected = selected,
            requestedFonts = requestedFonts,
            afterFontDownload = afterFontDownload,
            widthOpen = widthOpen,
            fontCatalogOpen = fontCatalogOpen,
            error = error,
            textDesign = textDesign,
            textFontName = textFontName,
            textWeight = textWeight,
            undo = undo,
            redo = redo,
            fontPreferences = fontPreferences,
            recentFonts = recentFonts,
            fontName = choice.name,
            weight = weight,
            language = language
        )
        // The catalog closes after formatText returns, whatever formatText did with
        // fontCatalogOpen.
        fontCatalogOpen.value = false
    }
}
