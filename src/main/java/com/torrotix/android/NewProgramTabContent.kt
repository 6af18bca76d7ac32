/*
 * Renders the body of one step of a new-program form, chosen by targetPage: controller, machine
 * type, name and extension, or save folder. Every edit replaces draft.value with a modified copy
 * rather than changing it in place, so the caller-owned state recomposes. choosingFolder and
 * creatingFolder are only ever set to true here, leaving the caller to act on them. extensionMenu
 * is opened and closed within this function. The AnimatedContentScope receiver means the function
 * can only be called from inside an AnimatedContent content block.
 */
package com.torrotix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

/**
 * targetPage is expected to be 1 to 4. Any other value shows the "Save Location" heading but no
 * body, because the when below has no else branch.
 */
@Composable
internal fun AnimatedContentScope.NewProgramTabContent(
    targetPage: Int,
    language: AppLanguage,
    choosingFolder: MutableState<Boolean>,
    creatingFolder: MutableState<Boolean>,
    draft: MutableState<NewProgramDraft>,
    extensionMenu: MutableState<Boolean>,
    folderName: (CncFolder?) -> String,
    selectedFolder: CncFolder?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = when (targetPage) {
                1 -> text(language, "CNC System", "CNC 系统")
                2 -> text(language, "Program Type", "程序类型")
                3 -> text(language, "Program Name", "程序名称")
                else -> text(language, "Save Location", "保存位置")
            },
            color = CncColors.secondaryText,
            fontSize = CncTypeScale.l,
            fontWeight = FontWeight.SemiBold,
        )
        // Each branch builds only its own step's controls, so the other steps' fields are not
        // composed while hidden.
        when (targetPage) {
            // Shows one row per Controller entry, selected when it equals the draft's controller.
            // Choosing one goes through selectController rather than copy, the same call the
            // extension reset button uses.
            1 -> Controller.entries.forEach { controller ->
                LibraryChoiceRow(controller.name, draft.value.controller == controller) {
                    draft.value = draft.value.selectController(controller)
                }
            }
            // Only TURNING and MILLING are offered, each paired with its localized label. Tapping
            // one copies that machineType into the draft.
            2 -> listOf(
                MachineType.TURNING to text(language, "Turning", "车削"),
                MachineType.MILLING to text(language, "Milling", "铣削"),
            ).forEach { item ->
                LibraryChoiceRow(item.second, draft.value.machineType == item.first) {
                    draft.value = draft.value.copy(machineType = item.first)
                }
            }
            3 -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name field takes weight 1, so it fills whatever width the fixed 96dp
                // extension box leaves in the row.
                LibraryNameField(
                    draft.value.name,
                    { draft.value = draft.value.copy(name = it) },
                    text(language, "Enter program name", "请输入程序名称"),
                    Modifier.weight(1f),
                )
                Box(Modifier.width(96.dp)) {
                    // In custom mode the extension is typed freely. Otherwise it is shown
                    // read-only and changed through the dropdown.
                    if (draft.value.customExtension) {
                        // Editable extension with a button that restores the controller's default
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Input is trimmed of whitespace and then of leading and trailing
                            // dots, so " .nc " is stored as "nc".
                            LibraryNameField(
                                draft.value.extension,
                                { draft.value = draft.value.copy(extension = it.trim().trim('.')) },
                                text(language, "Extension", "后缀"),
                                Modifier.weight(1f),
                            )
                            // Reset first clears customExtension, then applies selectController
                            // with the draft's current controller to that copy.
                            IconButton(
                                onClick = {
                                    draft.value = draft.value.copy(customExtension = false)
                                        .selectController(draft.value.controller)
                                },
                                modifier = Modifier.size(28.dp),
                            ) {
                                Icon(Icons.Default.Close, contentDescription = text(language, "Reset", "重置"))
                            }
                        }
                    } else {
                        // Tapping the displayed extension is the only place that sets
                        // extensionMenu to true.
                        Surface(
                            onClick = { extensionMenu.value = true },
                            shape = RoundedCornerShape(12.dp),
                            color = CncColors.surface,
                        ) {
                            Text(draft.value.extension)
                        }
                    }
                    // The menu sits inside the 96dp Box, so it is anchored to the extension area
                    // whichever branch is showing.
                    DropdownMenu(
                        expanded = extensionMenu.value,
                        onDismissRequest = { extensionMenu.value = false },
                        containerColor = CncColors.canvas,
                    ) {
                        // Lists the current controller's extensions. Picking one stores it, leaves
                        // custom mode and closes the menu.
                        draft.value.controller.extensions.forEach { extension ->
                            DropdownMenuItem(
                                text = { Text(extension) },
                                onClick = {
                                    draft.value = draft.value.copy(customExtension = false, extension = extension)
                                    extensionMenu.value = false
                                },
                            )
                        }
                        // Custom only sets customExtension and closes the menu. The current
                        // extension stays as the starting text of the editable field.
                        DropdownMenuItem(
                            text = { Text(text(language, "Custom", "自定义")) },
                            onClick = {
                                draft.value = draft.value.copy(customExtension = true)
                                extensionMenu.value = false
                            },
                        )
                    }
                }
            }
            4 -> {
                // The folder surface raises choosingFolder. Its content shows selectedFolder
                // through folderName, which also accepts a null folder.
                Surface(
                    onClick = { choosingFolder.value = true },
                    shape = RoundedCornerShape(12.dp),
                    color = CncColors.surface,
                ) {
                    NewProgramFolderContent(folderName, selectedFolder, language)
                }
                // The New Folder button only raises creatingFolder.
                LibraryFormButton(
                    text(language, "New Folder", "新建文件夹"),
                    Modifier,
                    false,
                    onClick = { creatingFolder.value = true },
                )
            }
        }
    }
}
