/*
 * Renders one row of a lazy list of reference font assets, picked from items by index, with the
 * font's name, its size and a button that downloads or applies the font. The row keeps no state of
 * its own. It reads and writes MutableState delegates that the caller owns, so choosing a font
 * changes the shared text-editing project, selection, undo history and panel flags. The button
 * passes the row's item to downloadFont along with a selectAfter callback and the requested-fonts
 * and after-download delegates. The downloaded flag is worked out again on every composition.
 */
package com.torrotix.android.references

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

private class ReferenceFontItemContent(
    private val items: List<ReferenceFontAsset>,
    private val appContext: Context?,
    private val fontChoicesDelegate: MutableState<List<CanvasTextFontChoice>>,
    private val language: AppLanguage,
    private val fontPreferences: SharedPreferences,
    private val target: ReferenceMark,
    private val textWeightDelegate: MutableFloatState,
    private val textDraftDelegate: MutableState<CanvasTextDraft?>,
    private val projectDelegate: MutableState<CanvasTextProject>,
    private val selectedDelegate: MutableState<EngraveAsset?>,
    private val requestedFontsDelegate: MutableState<Set<String>>,
    private val afterFontDownloadDelegate: MutableState<List<(CanvasTextFontChoice) -> Unit>>,
    private val widthOpenDelegate: MutableState<Boolean>,
    private val fontCatalogOpenDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    private val textDesignDelegate: MutableState<CanvasTextDesign>,
    private val textFontNameDelegate: MutableState<String>,
    private val undoDelegate: MutableState<List<EngraveAsset>>,
    private val redoDelegate: MutableState<List<EngraveAsset>>,
    private val recentFontsDelegate: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A row is downloaded only when the font choice list is non-empty and
        // ReferenceFontDownloads reports the item available. Because && short-circuits, appContext
        // is dereferenced only when choices exist. Reading fontChoicesDelegate.value here makes
        // the row recompose when that list changes.
        val downloaded = fontChoicesDelegate.value.isNotEmpty() && ReferenceFontDownloads.available(appContext!!, item)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(fontDisplayName(item, language), fontSize = CncTypeScale.M)
                // The secondary line is the size label alone, with the downloaded marker put in
                // front of it only when downloaded is true.
                Text(
                    (if (downloaded) text(language, "Downloaded · ", "已下载 · ") else "") + fontSizeLabel(item.bytes),
                    color = CncColors.SecondaryText,
                    fontSize = CncTypeScale.S,
                )
            }
            // selectAfter takes the chosen font through a fixed order. It converts the engrave
            // asset for target and copies the font fields into the project, using the choice's own
            // values where the converted ones are blank. It saves the recent fonts, then captures
            // the current weight before resetting it to -1f so the preview still uses the old
            // weight as its override. It renames the draft to the project's display name and
            // applies the preview. Only after that does it push the selected asset onto undo,
            // clear redo, close both panels and clear the error.
            TextButton(
                onClick = {
                    downloadFont(
                        downloaded = downloaded,
                        item = item,
                        target = target,
                        language = language,
                        selectAfter = { choice ->
                            val engravable = ReferenceImageEditor.convert(choice.engraveAsset, target)
                            projectDelegate.value = projectDelegate.value.copy(
                                fontFamilyName = choice.asset.name,
                                mountedFontFamilyName = engravable.fontFamilyName.ifBlank { choice.engraveAsset.fontFamilyName },
                                fontAssetId = engravable.assetId.takeIf { it.isNotBlank() } ?: choice.asset.id,
                                fontSourceName = choice.familyName.ifBlank { choice.engraveAsset.fontFamilyName },
                            )
                            recentFontsDelegate.value = fontPreferences.saveRecent(choice.engraveAsset, target)
                            val weight = textWeightDelegate.floatValue
                            textWeightDelegate.floatValue = -1f
                            textDraftDelegate.value = textDraftDelegate.value?.copy(name = projectDelegate.value.displayName)
                            applyTextDraftPreview(
                                draftDelegate = textDraftDelegate,
                                selectedDelegate = selectedDelegate,
                                project = projectDelegate.value,
                                target = target,
                                weightOverride = weight,
                                status = text(language, "Applied font ${choice.asset.name}", "字体已换为 ${choice.asset.name}"),
                                undoStack = undoDelegate.value,
                                redoStack = redoDelegate.value,
                                undoDelegate = undoDelegate,
                                redoDelegate = redoDelegate,
                                textDesignDelegate = textDesignDelegate,
                                textFontNameDelegate = textFontNameDelegate,
                            )
                            undoDelegate.value = pushUndo(undoDelegate.value, selectedDelegate.value)
                            redoDelegate.value = emptyList()
                            widthOpenDelegate.value = false
                            fontCatalogOpenDelegate.value = false
                            errorDelegate.value = null
                        },
                        project = projectDelegate.value,
                        requestedFontsDelegate = requestedFontsDelegate,
                        afterFontDownloadDelegate = afterFontDownloadDelegate,
                        recentFontsDelegate = recentFontsDelegate,
                    )
                },
                modifier = Modifier.semantics {
                    // The label depends on the downloaded state and the item name, so screen
                    // readers hear the action that a tap would take.
                    contentDescription = fontActionContentDescription(downloaded, item.name, language, false)
                },
            ) {
                // The visible label comes from the same downloaded flag as the content
                // description, so the two always match.
                Text(downloadActionLabel(downloaded, language))
            }
        }
        // The divider is drawn after every row and separates it from the next.
        HorizontalDivider(color = CncColors.Border)
    }
}
