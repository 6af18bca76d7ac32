/*
 * Lists the built-in instruction definitions together with the user's enabled custom instructions
 * as cards, with a row of chips that filters them by CNC system. Each custom instruction is
 * converted into an InstructionLibrary.Definition, so one list and one filter serve both kinds.
 * The chosen filter survives recreation, and the merged list is rebuilt only when the
 * custom-instruction list changes.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.parser.instructions.InstructionLibrary
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDoneHeaderAction
import com.torrotix.android.ui.CncRadius
import com.torrotix.android.ui.CncTypeScale

/**
 * The learning center: the instruction library and the enabled custom instructions, filtered by
 * CNC system. Custom instructions have no separate English text, so both languages show theirs.
 */
@Composable
internal fun LearningScreen(
    language: AppLanguage,
    customInstructions: List<CustomInstructionDefinition>,
    onHomeClick: () -> Unit,
) {
    // rememberSaveable keeps the chosen chip across rotation and process recreation.
    var filter by rememberSaveable { mutableStateOf(LearningFilter.ALL) }
    // Keyed on customInstructions, so enabling or editing one rebuilds the list, while a filter
    // change reuses it.
    val definitions = remember(customInstructions) {
        // Disabled instructions are dropped. Source codes ["A1", "A2"] are joined into the single
        // code "A1 / A2", and every custom entry is labelled KEYWORD and CUSTOM_RECOGNIZED_ONLY.
        InstructionLibrary.definitions + customInstructions.filter { it.isEnabled }.map {
            InstructionLibrary.Definition(
                code = it.sourceCodes.joinToString(" / "),
                category = InstructionLibrary.Category.KEYWORD,
                systems = it.systems,
                supportLevel = InstructionLibrary.SupportLevel.CUSTOM_RECOGNIZED_ONLY,
                title = it.title,
                contentCategory = it.contentCategory,
                usage = it.usage,
                detail = it.detail,
            )
        }
    }
    Column(Modifier.fillMaxSize().background(CncColors.surface)) {
        CncAppHeaderBar(
            title = text(language, "Learning Center", "学习中心"),
            actions = { CncDoneHeaderAction(language, onHomeClick) },
        )
        // The chip row scrolls sideways, so any number of LearningFilter entries fits without
        // wrapping.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LearningFilter.entries.forEach { entry ->
                FilterChip(selected = filter == entry, onClick = { filter = entry }, label = { Text(entry.label(language)) })
            }
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The merged list is filtered on each recomposition using the selected filter's
            // accepts check.
            items(definitions.filter(filter::accepts)) { definition ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(CncColors.elevatedSurface, RoundedCornerShape(CncRadius.control))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The heading is the code, two spaces, then the title in the current language.
                    Text(
                        definition.code + "  " + text(language, definition.englishTitle, definition.title),
                        fontSize = CncTypeScale.l,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(text(language, definition.englishUsage, definition.usage), fontFamily = FontFamily.Monospace, fontSize = CncTypeScale.s)
                    val detail = text(language, definition.englishDetail, definition.detail)
                    // The detail line is left out entirely when its text is empty, so entries
                    // without detail stay compact.
                    if (detail.isNotEmpty()) Text(detail, color = CncColors.secondaryText, fontSize = CncTypeScale.m)
                }
            }
        }
    }
}
