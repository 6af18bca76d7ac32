/*
 * Renders the font catalogue screen as one Compose column: a header with a close action,
 * explanatory notes, a search field, and a scrolling list with downloadable assets first and
 * installed font choices after them. The filtered lists eligible, matching and optionalMatching
 * arrive already computed, so this code only displays them and reacts to taps. Every effect goes
 * through the shared MutableState holders passed in. Closing clears fontCatalogOpen, the licence
 * button sets fontLicenseOpen, typing writes fontQuery, and a download row writes requestedFonts.
 * An installed row hands most of the editor state to ReferenceFontChoiceAction.
 */
package com.torrotix.android.references

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncRoundedTextField
import com.torrotix.android.ui.CncTypeScale

// Content of the "More Fonts" catalogue in the reference image editor.
internal class ReferenceImageEditorBlock(
    private val language: AppLanguage,
    private val eligible: List<ReferenceFontChoice>,
    private val matching: List<ReferenceFontChoice>,
    private val optionalMatching: List<ReferenceFontAsset>,
    private val appContext: Context,
    private val fontPreferences: SharedPreferences,
    private val target: ReferenceMark?,
    private val fontCatalogOpen: MutableState<Boolean>,
    private val fontLicenseOpen: MutableState<Boolean>,
    private val fontChoices: MutableState<List<ReferenceFontChoice>>,
    private val fontQuery: MutableState<String>,
    private val textWeight: MutableFloatState,
    private val textDraft: MutableState<ReferenceMark?>,
    private val project: MutableState<ReferenceProject>,
    private val selected: MutableState<String?>,
    private val requestedFonts: MutableState<List<ReferenceFontAsset>>,
    private val afterFontDownload: MutableState<(() -> Unit)?>,
    private val widthOpen: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val textDesign: MutableState<ReferenceFontDesign>,
    private val textFontName: MutableState<String?>,
    private val undo: MutableState<List<ReferenceProject>>,
    private val redo: MutableState<List<ReferenceProject>>,
    private val recentFonts: MutableState<List<String>>
) {
    /**
     * Declared as operator invoke, so an instance is called like a composable function; the Column
     * stacks its children from the top.
     */
    @Composable
    operator fun invoke() = Column(Modifier, verticalArrangement = Arrangement.Top) {
        CncAppHeaderBar(
            text(language, "More Fonts", "更多字体"),
            actions = {
                TextButton(onClick = { fontCatalogOpen.value = false }) {
                    Text(text(language, "Close", "关闭"))
                }
            }
        )
        Text(
            text(
                language,
                "WenKai Regular and available Android system fonts work offline. Download optional fonts when needed; they stay available offline afterwards.",
                "文楷常规体及可用的系统字体可离线使用，其他字体按需下载后也可离线使用。"
            ),
            Modifier.padding(16.dp),
            color = CncColors.secondaryText,
            fontSize = CncTypeScale.s
        )
        TextButton(
            onClick = { fontLicenseOpen.value = true },
            modifier = Modifier.padding(horizontal = 8.dp)
        ) { Text(text(language, "Font Licenses", "字体许可")) }
        // The note shows only when eligibility removed at least one font from fontChoices. With 40
        // choices and 32 eligible it appears; with 40 and 40 it does not.
        if (eligible.size < fontChoices.value.size) {
            Text(
                text(
                    language,
                    "Showing fonts with common Chinese glyphs. Uncommon characters are checked when you apply a font.",
                    "已筛选支持常用汉字的字体，应用时仍会检查生僻字等实际文字。"
                ),
                Modifier.padding(horizontal = 16.dp),
                color = CncColors.secondaryText,
                fontSize = CncTypeScale.s
            )
        }
        // The field writes straight into fontQuery and filters nothing itself, because matching
        // and optionalMatching are passed in already computed.
        CncRoundedTextField(
            fontQuery.value,
            { fontQuery.value = it },
            text(language, "Search Fonts", "搜索字体"),
            Modifier.fillMaxWidth().padding(horizontal = 16.dp)
        )
        // An empty fontChoices takes precedence over the no-match message, so a device without a
        // catalogue never shows "No matching fonts", even when both match lists are empty. The
        // LazyColumn below is rendered either way, so download rows can still appear.
        if (fontChoices.value.isEmpty()) Text(
            text(language, "The system font catalogue is unavailable on this device. System Default remains available.", "此设备暂不提供系统字体目录，可继续使用系统默认字体。"),
            Modifier.padding(16.dp)
        ) else if (matching.isEmpty() && optionalMatching.isEmpty()) Text(
            text(language, "No matching fonts.", "没有匹配的字体。"),
            Modifier.padding(16.dp)
        )
        // weight(1f) gives the list whatever height the fixed rows above leave over, so the list
        // scrolls within the column.
        LazyColumn(Modifier.weight(1f)) {
            // Keys carry a "download-" prefix so that an asset file name can never equal an
            // installed font name, which is the key of the rows below. Tapping a row replaces
            // requestedFonts with a one-element list holding just that asset, rather than
            // appending to it.
            items(optionalMatching, key = { "download-" + it.file }) { asset ->
                TextButton(
                    onClick = { requestedFonts.value = listOf(asset) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(asset.file) }
            }
            // Picking an installed font applies it to the draft or selected text and closes the
            // catalogue.
            items(matching, key = { it.name }) { choice ->
                TextButton(
                    onClick = ReferenceFontChoiceAction(choice, target, textWeight, language, textDraft, project, selected, requestedFonts, afterFontDownload, widthOpen, fontCatalogOpen, error, textDesign, textFontName, undo, redo, fontPreferences, recentFonts),
                    modifier = Modifier.fillMaxWidth()
                ) { Text(choice.name) }
            }
        }
    }
}
