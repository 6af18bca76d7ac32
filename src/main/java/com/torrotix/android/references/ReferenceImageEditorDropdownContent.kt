/*
 * Builds the body of a format dropdown for the selected reference mark, with one of two layouts
 * chosen by isText. For text it lists quick font choices, opens the full font catalog, previews
 * the text, and offers a weight slider limited to the font's weight range. For anything else it
 * previews a stroke and offers a width slider. The caller owns all the MutableState holders. Font
 * and weight edits go through formatText with the whole state bundle, while width edits set the
 * width state and then apply the new width to the selection through changeSelected.
 */
package com.torrotix.android.references

import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDropdownMenuItem
import com.torrotix.android.ui.CncTypeScale
import com.torrotix.android.ui.CncValueSlider
import kotlin.math.roundToInt

/**
 * The plain values mark, fontName, weight and design are what gets drawn; the mutable holders are
 * only handed on to formatText and changeSelected, or written by the menu actions. When mark is
 * null, the code falls back to placeholder text and the width state.
 */
@Composable
internal fun ColumnScope.ReferenceImageEditorDropdownContent(
    language: AppLanguage,
    isText: Boolean,
    mark: ReferenceMark?,
    recentFonts: MutableState<List<String>>,
    fontName: String?,
    weight: Float,
    fontPreferences: SharedPreferences,
    textDraft: MutableState<ReferenceMark?>,
    project: MutableState<ReferenceProject>,
    selected: MutableState<String?>,
    requestedFonts: MutableState<List<ReferenceFontAsset>>,
    afterFontDownload: MutableState<(() -> Unit)?>,
    widthOpen: MutableState<Boolean>,
    fontCatalogOpen: MutableState<Boolean>,
    error: MutableState<String?>,
    textDesign: MutableState<ReferenceFontDesign>,
    textFontName: MutableState<String?>,
    textWeight: MutableFloatState,
    undo: MutableState<List<ReferenceProject>>,
    redo: MutableState<List<ReferenceProject>>,
    design: ReferenceFontDesign,
    color: MutableIntState,
    width: MutableFloatState,
) {
    // The header changes with the mode, so one dropdown serves both text and stroke editing.
    Text(
        text = if (isText) {
            text(language, "Text Format", "文字格式")
        } else {
            text(language, "Stroke Width", "线条粗细")
        },
        color = CncColors.secondaryText,
        fontSize = CncTypeScale.S,
        modifier = Modifier.padding(10.dp),
    )
    if (isText) {
        Column(
            modifier = Modifier
                .semantics { contentDescription = "快捷字体列表" }
                .heightIn(max = 176.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Quick choices are built from the mark's text, but only when the mark is a TEXT mark;
            // otherwise an empty string is passed. The recent-font list is passed alongside it.
            ReferenceTypography.quickChoices(
                mark?.takeIf { it.kind == MarkKind.TEXT }?.text.orEmpty(),
                recentFonts.value,
            ).forEach { option ->
                CncDropdownMenuItem(
                    text = {
                        Text(
                            option.name,
                            style = TextStyle(fontSize = 20.sp),
                        )
                    },
                    onClick = {
                        val optionAsset = ReferenceFontDownloads.asset(option.name)
                        val currentFamily = ReferenceTypography.choice(fontName)?.family
                            ?: ReferenceFontDownloads.asset(fontName)?.family
                        // A fixed-weight font from another family brings its own weight along.
                        val nextWeight = if (
                            optionAsset != null
                            && optionAsset.weightAxis == null
                            && currentFamily != optionAsset.family
                        ) {
                            // Example: the current font's family is not the option's, and the
                            // option has no weight axis, so its fixed weight replaces the current
                            // one.
                            optionAsset.weight
                        } else {
                            // If the option is in the same family, has a weight axis, or is not a
                            // downloadable asset, the current weight is kept.
                            weight
                        }
                        formatText(
                            language,
                            textDraft,
                            project,
                            selected,
                            requestedFonts,
                            afterFontDownload,
                            widthOpen,
                            fontCatalogOpen,
                            error,
                            textDesign,
                            textFontName,
                            textWeight,
                            undo,
                            redo,
                            fontPreferences,
                            recentFonts,
                            fontName = option.name.takeUnless { it == "__system__" },
                            weight = nextWeight,
                            design = ReferenceFontDesign.SYSTEM,
                        )
                    },
                    modifier = Modifier
                        .height(44.dp)
                        .semantics {
                            // The description uses the raw option name, not a localized label, so
                            // each quick choice gets a stable identifier.
                            contentDescription = "font-${option.name}"
                        },
                    trailingIcon = {
                        if (option.name == fontName) {
                            Text("✓", fontSize = CncTypeScale.S)
                        }
                    },
                )
            }
        }
        // The width popup is closed before the catalog flag is set, so the two panels are not
        // shown open together.
        CncDropdownMenuItem(
            text = {
                Text(text(language, "More Fonts", "更多字体"))
            },
            onClick = {
                widthOpen.value = false
                fontCatalogOpen.value = true
            },
        )
        HorizontalDivider(color = CncColors.border)
        Column(modifier = Modifier.padding(horizontal = 10.dp)) {
            // The preview shows the mark's own text when it is a non-blank TEXT mark, and "Aa 123"
            // otherwise. FontSynthesis.None stops Compose from faking bold or italic, so the
            // preview shows only what the resolved typeface actually provides at this weight.
            Text(
                text = mark?.takeIf { it.kind == MarkKind.TEXT }?.text?.takeIf { it.isNotBlank() } ?: "Aa 123",
                style = TextStyle(
                    fontSize = 20.sp,
                    fontWeight = FontWeight(weight.roundToInt()),
                    fontFamily = FontFamily(ReferenceTypography.typeface(design, weight, fontName)),
                    fontSynthesis = FontSynthesis.None,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            )
            // The label takes the free space and the rounded weight value sits at the right edge.
            Row {
                Text(
                    text(language, "Font Weight", "字重"),
                    fontSize = CncTypeScale.S,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    weight.roundToInt().toString(),
                    fontSize = CncTypeScale.S,
                )
            }
            // The range comes from the downloadable asset first, then the typography choice, then
            // 100..900. The result holds the raw range, whether it spans more than one value, and
            // the range the slider may use.
            val editableRange = run {
                val range = ReferenceFontDownloads.asset(fontName)?.let(ReferenceFontDownloads::weightRange)
                    ?: ReferenceTypography.choice(fontName)?.weightRange
                    ?: 100f..900f
                val valid = range.endInclusive > range.start
                // An empty or single-point range such as 400..400 is invalid. In that case the
                // slider gets 100..900 so that it still has a usable span.
                Triple(range, valid, if (valid) range else 100f..900f)
            }
            // The value is clamped to the raw range, not the slider range. Example: a weight of
            // 700 with a fixed 400..400 font shows 400 on a disabled slider.
            CncValueSlider(
                value = weight.coerceIn(editableRange.first.start, editableRange.first.endInclusive),
                onValueChange = {
                    formatText(
                        language,
                        textDraft,
                        project,
                        selected,
                        requestedFonts,
                        afterFontDownload,
                        widthOpen,
                        fontCatalogOpen,
                        error,
                        textDesign,
                        textFontName,
                        textWeight,
                        undo,
                        redo,
                        fontPreferences,
                        recentFonts,
                        fontName = fontName,
                        weight = it,
                    )
                },
                valueRange = editableRange.third,
                enabled = editableRange.second,
                modifier = Modifier.semantics {
                    contentDescription = text(language, "Text Weight", "文字字重")
                },
            )
            // The note explains why the slider is disabled when the font has only one weight.
            if (!editableRange.second) {
                Text(
                    text(language, "This font has one weight.", "此字体仅提供一种字重。"),
                    color = CncColors.secondaryText,
                    fontSize = CncTypeScale.S,
                )
            }
        }
    } else {
        Column(modifier = Modifier.padding(horizontal = 10.dp)) {
            // The stroke preview draws a horizontal line through the middle of the canvas.
            Canvas(modifier = Modifier.fillMaxWidth().height(20.dp)) {
                // The stroke width is the mark's width fraction times the canvas width times 2.5.
                // Example: a width of 0.01 on a 200 px canvas gives a 5 px line.
                drawLine(
                    color = Color(color.intValue),
                    start = Offset(0f, size.height / 2),
                    end = Offset(size.width, size.height / 2),
                    strokeWidth = (mark?.width ?: width.floatValue) * size.width * 2.5f,
                )
            }
            // The selected mark's width is preferred over the width state, then clamped to the
            // slider's range. Each change writes the width state first and then copies the new
            // width into the selected mark.
            CncValueSlider(
                value = (mark?.width ?: width.floatValue).coerceIn(0.001f, 0.03f),
                onValueChange = {
                    width.floatValue = it
                    changeSelected(textDraft, selected, project, undo, redo) { current ->
                        current.copy(width = it)
                    }
                },
                valueRange = 0.001f..0.03f,
            )
        }
    }
}
