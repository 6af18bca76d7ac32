/*
 * Fills a dropdown menu with six preset colour swatches, followed by a divider and an entry that
 * opens the full colour panel. Picking a swatch sets the current drawing colour, recolours the
 * selected mark through changeSelected, passing the shared undo and redo stacks, and closes the
 * menu. The check mark follows color, so it moves as soon as a new colour is picked. All state is
 * supplied by the caller, and this class only reads and writes it.
 */
package com.torrotix.android.references

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDropdownMenuItem

/**
 * Holds state owned by the caller; coloursOpen and fullColourPanel are the flags for this menu and
 * for the larger panel that replaces it.
 */
internal class ColourMenuContent(
    private val language: AppLanguage,
    private val color: MutableIntState,
    private val textDraft: MutableState<ReferenceMark?>,
    private val selected: MutableState<String?>,
    private val project: MutableState<ReferenceProject>,
    private val undo: MutableState<List<ReferenceProject>>,
    private val redo: MutableState<List<ReferenceProject>>,
    private val coloursOpen: MutableState<Boolean>,
    private val fullColourPanel: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Each pair is a packed ARGB colour int and its translated label; Color(value) turns the
        // same int into the swatch fill, so the swatch and the stored colour always match.
        listOf(
            -16745729 to text(language, "Blue", "蓝色"),
            -50384 to text(language, "Red", "红色"),
            -13318311 to text(language, "Green", "绿色"),
            -16777216 to text(language, "Black", "黑色"),
            -1 to text(language, "White", "白色"),
            -13312 to text(language, "Yellow", "黄色"),
        ).forEach { (value, label) ->
            CncDropdownMenuItem(
                text = { Text(label) },
                onClick = remember(value) {
                    { selectColour(value, color, textDraft, selected, project, undo, redo, coloursOpen) }
                },
                leadingIcon = {
                    Box(
                        Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(Color(value))
                            .border(1.dp, CncColors.border, CircleShape),
                    )
                },
                trailingIcon = {
                    if (color.intValue == value) {
                        // Appears only on the swatch whose value equals color.intValue, so a
                        // colour picked elsewhere that matches none of the six leaves every swatch
                        // unchecked.
                        Icon(
                            Icons.Default.Check,
                            text(language, "Selected", "已选中"),
                            Modifier.size(18.dp),
                            tint = CncColors.accent,
                        )
                    }
                },
            )
        }
        // Separates the fixed presets from the entry that leads to the full colour choice.
        HorizontalDivider(color = CncColors.border)
        // Closes this menu and opens the full colour panel instead.
        CncDropdownMenuItem(
            text = { Text(text(language, "More Colours", "更多颜色")) },
            onClick = remember {
                {
                    // Both flags are written in the same click, so the menu closes and the panel
                    // opens on the next recomposition together.
                    coloursOpen.value = false
                    fullColourPanel.value = true
                }
            },
            leadingIcon = { Icon(Icons.Default.Palette, contentDescription = null, tint = CncColors.accent) },
        )
    }

    /**
     * Takes the state holders as parameters rather than reading the fields, and receives the same
     * objects from invoke.
     */
    private fun selectColour(
        value: Int,
        color: MutableIntState,
        textDraft: MutableState<ReferenceMark?>,
        selected: MutableState<String?>,
        project: MutableState<ReferenceProject>,
        undo: MutableState<List<ReferenceProject>>,
        redo: MutableState<List<ReferenceProject>>,
        coloursOpen: MutableState<Boolean>,
    ) {
        // Set without condition, so the picked colour becomes the current one whatever
        // changeSelected does with the selection.
        color.intValue = value
        // The lambda returns a copy of the mark with only its colour replaced; the undo and redo
        // stacks are passed along with the project.
        changeSelected(textDraft, selected, project, undo, redo) { it.copy(color = value) }
        // Closed last, after the colour and the mark have been updated.
        coloursOpen.value = false
    }
}
