/*
 * Builds the body of a program's references dropdown: a title, a scrollable list of the program's
 * reference drawings, and two menu items under it. Tapping a row opens that reference through
 * guardedReferenceAction, using hasAccess and onRequireAccess. The row's trailing button hands the
 * reference to the action state instead. The caller owns the MutableState holders passed in. This
 * code writes some of them directly and passes the rest to ReferenceSampleImport. Both row actions
 * and both menu items close the menu by setting menu to false.
 */
package com.torrotix.android.references

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDropdownMenuItem
import com.torrotix.android.ui.CncTypeScale

@Composable
internal fun ColumnScope.ReferenceDropdownContent(
    language: AppLanguage,
    program: CncProgram,
    hasAccess: () -> Boolean,
    onRequireAccess: () -> Unit,
    repository: ProgramRepository,
    onPause: () -> Unit,
    settings: ReferenceUiState,
    prefs: SharedPreferences,
    selected: MutableState<String?>,
    menu: MutableState<Boolean>,
    fileStore: ReferenceFiles,
    action: MutableState<ProgramReference?>,
    error: MutableState<String?>,
    copyingSample: MutableState<Boolean>,
    chooser: MutableState<Boolean>,
    hideSuppress: MutableState<Boolean>,
    hidePrompt: MutableState<Boolean>,
) {
    Text(
        text(language, "Reference Drawings", "图纸参考"),
        Modifier.padding(8.dp),
        color = CncColors.secondaryText,
        fontSize = CncTypeScale.s
    )
    // The list height is 60dp when there are no references, otherwise 70dp per reference capped at
    // 210dp. For example, two references give 140dp and five give 350dp, capped to 210dp, and the
    // rest scrolls.
    Column(
        Modifier
            .height(
                if (program.references.isEmpty()) 60.dp else minOf(
                    210.dp,
                    70.dp.times(
                        program.references.size
                    )
                )
            )
            .verticalScroll(rememberScrollState())
    ) {
        // This warning does not depend on the list being empty, so it can appear together with the
        // empty-list text below.
        if (program.unreadableReferenceMetadata != null) Text(
            text(
                language,
                "Reference metadata is damaged. CNC text is preserved.",
                "附件信息损坏，CNC 正文已保留。"
            ),
            Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.error
        )
        if (program.references.isEmpty()) {
            Text(
                text(
                    language,
                    "No drawings or photos yet",
                    "暂无图纸或照片"
                ),
                Modifier.padding(12.dp),
                color = CncColors.secondaryText
            )
        }
        program.references.forEach { reference ->
            val open = remember(hasAccess, onRequireAccess, onPause, selected, reference) {
                    { guardedReferenceAction(hasAccess, onRequireAccess) { 
                            onPause()
                            menu.value = false
                            selected.value = reference.id
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = open).padding(start = 12.dp, top = 6.dp, end = 0.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    // hasAccess() is read during composition, so a row shows the thumbnail or the
                    // lock icon according to access at that moment.
                    if (hasAccess()) ReferenceThumbnail(reference, fileStore)
                    else Icon(Icons.Default.Lock, null, Modifier.size(56.dp, 48.dp), tint = CncColors.secondaryText)
                    Column(Modifier.weight(1f).padding(8.dp), Arrangement.Top, Alignment.Start) { Text(reference.name, fontSize = CncTypeScale.m, maxLines = 1)
                        val detail = when {
                            // A PDF shows its page count, such as "PDF · 3". Every reference that
                            // is not a PDF is labelled as an image.
                            reference.isPdf -> "PDF · ${reference.pageCount}"
                            else -> text(language, "Image", "图片")
                        }
                        Text(detail, color = CncColors.secondaryText, fontSize = CncTypeScale.s)
                    }
                    // This open shadows the outer one inside the Row. It is not wrapped in
                    // guardedReferenceAction and only closes the menu and publishes the reference
                    // to action.
                    val open = remember(reference) { { 
                            menu.value = false
                            action.value = reference
                        }
                    }
                    IconButton(onClick = open) { ReferenceActionIcon(language) }
                }
                HorizontalDivider(color = CncColors.border)
            }
    }
    HorizontalDivider(color = CncColors.border)
    // The whole import flow is delegated to ReferenceSampleImport, which receives the error,
    // copyingSample, chooser and menu holders.
    val importSamples = remember(hasAccess, onRequireAccess, repository, program, language, onPause) { { ReferenceSampleImport(repository, language, program, onPause, error, copyingSample, chooser, menu, hasAccess, onRequireAccess) } }
    CncDropdownMenuItem(text = { ReferenceSampleLabel(language) }, onClick = importSamples, leadingIcon = { ReferenceSampleIcon() })
    // The menu closes first in both branches. When settings.suppressReminder is already set,
    // "visible" is written as false with apply(), which saves asynchronously. Otherwise
    // hideSuppress is reset and the hide prompt is shown.
    val suppressReminder = remember(settings, prefs) { { menu.value = false 
                if (settings.suppressReminder) {
                    prefs.edit().putBoolean("visible", false).apply()
                }
                else {
                    hideSuppress.value = false
                    hidePrompt.value = true
                }
            }
        }
    CncDropdownMenuItem(text = { ReferenceSuppressLabel(language) }, onClick = suppressReminder, leadingIcon = { ReferenceSuppressIcon() })
}
