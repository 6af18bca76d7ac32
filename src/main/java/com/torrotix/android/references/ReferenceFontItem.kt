/*
 * Renders one row of a lazy font list. The instance itself is the item content lambda, so a lazy
 * list can call it with each index. The row reads the choice at that index, checks whether it
 * covers the selected mark's text, and builds a click handler from every shared state holder given
 * to the constructor. Those holders belong to the caller; this row only passes them on, and
 * ReferenceFontOnClick decides what a click changes. Each row draws a name, a preview or warning
 * line, an optional check mark and a trailing divider.
 */
package com.torrotix.android.references

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

/**
 * Font picker row: font name, a preview of the mark's text in that font
 * and a check mark for the font the mark currently uses.
 */
private class ReferenceFontItem(
    private val items: List<ReferenceFontChoice>,
    private val target: ReferenceMark?,
    private val language: AppLanguage,
    private val fontPreferences: SharedPreferences,
    private val textWeight: MutableFloatState,
    private val textDraft: MutableState<ReferenceTextDraft?>,
    private val project: MutableState<DailyReferenceProject?>,
    private val selected: MutableState<ReferenceMark?>,
    private val requestedFonts: MutableState<String?>,
    private val afterFontDownload: MutableState<String?>,
    private val widthOpen: MutableState<Boolean>,
    private val fontCatalogOpen: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val textDesign: MutableState<TextGlyphDesign?>,
    private val textFontName: MutableState<String>,
    private val undo: MutableState<DailyReferenceProject?>,
    private val redo: MutableState<DailyReferenceProject?>,
    private val recentFonts: MutableState<List<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // index comes straight from the lazy list, so it must lie within the bounds of items or
        // the lookup throws.
        val choice = items[index]
        // With no target mark, the check runs against an empty string rather than null.
        val available = choice.supports(target?.text.orEmpty())
        // The handler is rebuilt only when choice, target, language or fontPreferences change.
        // Otherwise the same instance is kept across recompositions, so clickable does not get a
        // new lambda each time.
        val onClick =
            remember(choice, target, language, fontPreferences) {
                ReferenceFontOnClick(
                    choice = choice,
                    target = target,
                    textWeight = textWeight,
                    language = language,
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
                    undo = undo,
                    redo = redo,
                    fontPreferences = fontPreferences,
                    recentFonts = recentFonts,
                )
            }
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    choice.name,
                    fontSize = CncTypeScale.M,
                )
                // This line is both a preview and a warning. With glyphs available, it shows the
                // mark's text in the candidate font. Otherwise it shows a notice in the secondary
                // color with no font family set, so the notice uses the default font.
                Text(
                    if (available) {
                        // Blank or missing text falls back to a fixed sample. For example, text "
                        // " fails isNotBlank, so the row previews "Aa 123".
                        target?.text?.takeIf { text -> text.isNotBlank() } ?: "Aa 123"
                    } else {
                        text(
                            language,
                            "Missing glyphs for current text",
                            "缺少当前文字字形",
                        )
                    },
                    color =
                        if (available) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            CncColors.secondaryText
                        },
                    fontSize = CncTypeScale.L,
                    fontFamily = if (available) FontFamily(choice.typeface) else null,
                )
            }
            // Matching compares the choice's name with the mark's stored fontName, so two choices
            // with the same name would both show the check.
            if (choice.name == target?.fontName) {
                Icon(Icons.Default.Check, null, tint = CncColors.accent)
            }
        }
        // Drawn after every row, including the last.
        HorizontalDivider(color = CncColors.border)
    }
}
