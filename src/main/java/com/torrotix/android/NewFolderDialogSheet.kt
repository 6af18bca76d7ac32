/*
 * Renders a new-folder form that switches in place, driven by showingFolderPicker, between a
 * name-and-location form and a scrollable list of destination folders. The caller owns all state:
 * name, selected parent id, picker flag and duplicate flag arrive as MutableState holders that
 * this code only reads and writes. selectedParent is a separate argument, and this code never
 * derives it from selectedParentId itself. Tapping a list row writes that folder's id and clears
 * the picker flag, which returns to the form. Create trims the name, passes it with the parent id
 * to onCreate, and stores the negated result in duplicateName.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.outlined.Check
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.activity.compose.BackHandler
import com.torrotix.android.data.CncFolder
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncHeaderTextButton
import com.torrotix.android.ui.CncRadius
import com.torrotix.android.ui.CncRoundedTextField
import com.torrotix.android.ui.CncTypeScale

@Composable
internal fun NewFolderDialogSheet(
    focus: FocusManager,
    language: AppLanguage,
    destinations: List<CncFolder>,
    selectedParent: CncFolder,
    selectedParentId: MutableState<String>,
    name: MutableState<String>,
    showingFolderPicker: MutableState<Boolean>,
    canCreate: Boolean,
    duplicateName: MutableState<Boolean>,
    pathFor: (CncFolder) -> String,
    onCreate: (String, String) -> Boolean,
    onDismiss: () -> Unit,
) {
    val picking = showingFolderPicker.value
    // Back is intercepted only while the picker is visible, so system back closes the list and
    // returns to the form. In form mode the handler is disabled and back goes to whatever handles
    // it outside this sheet.
    BackHandler(picking) { showingFolderPicker.value = false }

    Column(
        Modifier
            .fillMaxWidth()
            .height(if (picking) 560.dp else 330.dp)
            .background(CncColors.canvas)
    ) {
        Box(Modifier.fillMaxWidth().height(60.dp)) {
            Text(
                text(language, if (picking) "Choose Folder" else "New Folder", if (picking) "选择文件夹" else "新建文件夹"),
                modifier = Modifier.align(Alignment.Center),
                fontSize = CncTypeScale.l,
                fontWeight = FontWeight.SemiBold,
            )
            Box(Modifier.align(Alignment.CenterStart).padding(start = 16.dp)) {
                CncHeaderTextButton(text = text(language, "Cancel", "取消")) {
                    focus.clearFocus()
                    // Cancel works in two stages and reads the state at click time rather than the
                    // captured picking value. In picker mode it only closes the list and keeps the
                    // typed name; only in form mode does it call onDismiss.
                    if (showingFolderPicker.value) showingFolderPicker.value = false else onDismiss()
                }
            }
            // Create is not shown while picking, so creation always starts from the form with its
            // current name and selectedParent.
            if (!picking) {
                Box(Modifier.align(Alignment.CenterEnd).padding(end = 16.dp)) {
                    CncHeaderTextButton(
                        text = text(language, "Create", "创建"),
                        enabled = canCreate,
                    ) {
                        focus.clearFocus()
                        // A false result from onCreate sets duplicateName to true, and a later
                        // true result sets it back to false. For example, "  Parts " is sent as
                        // "Parts"; if onCreate returns false, duplicateName becomes true. Closing
                        // the sheet after a successful create is left to the caller.
                        duplicateName.value = !onCreate(name.value.trim(), selectedParent.id)
                    }
                }
            }
        }

        if (picking) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // The list is sorted by the full path string from pathFor each time this block
                // composes, so rows appear in lexicographic path order rather than in the order of
                // destinations.
                val sorted = destinations.sortedBy { pathFor(it) }
                // Rows are keyed by folder id so each row keeps its identity across
                // recompositions. Compose rejects duplicate keys, so the ids in destinations must
                // be unique.
                items(sorted, key = { it.id }) { folder ->
                    PickerFolderItem(
                        folder = folder,
                        selectedParentId = selectedParentId,
                        showingFolderPicker = showingFolderPicker,
                        language = language,
                        pathFor = pathFor,
                    )
                }
            }
        } else {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text(language, "Folder Name", "文件夹名称"),
                        color = CncColors.secondaryText,
                        fontSize = CncTypeScale.m,
                        fontWeight = FontWeight.Medium,
                    )
                    // Every keystroke is written straight into the caller's name state. Whether
                    // Create is enabled comes from canCreate, which this code does not compute.
                    CncRoundedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        placeholder = text(language, "Enter folder name", "输入文件夹名称"),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text(language, "Save Location", "保存位置"),
                        color = CncColors.secondaryText,
                        fontSize = CncTypeScale.m,
                        fontWeight = FontWeight.Medium,
                    )
                    // Tapping the location row clears focus first, so the text field is no longer
                    // focused when the form is replaced by the list.
                    Surface(
                        onClick = {
                            focus.clearFocus()
                            showingFolderPicker.value = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(CncRadius.control),
                        color = CncColors.surface,
                    ) {
                        Row(
                            Modifier.padding(horizontal = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Outlined.Folder,
                                contentDescription = null,
                                tint = CncColors.primaryText,
                                modifier = Modifier.size(24.dp),
                            )
                            Spacer(Modifier.width(16.dp))
                            // The label shows selectedParent.name as-is. Picker rows instead use
                            // libraryFolderDisplayName, so the two places can show different text
                            // for the same folder.
                            Text(
                                selectedParent.name,
                                fontSize = CncTypeScale.xl,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            Icon(
                                Icons.Outlined.ChevronRight,
                                contentDescription = text(language, "Open", "打开"),
                                tint = CncColors.primaryText,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A folder in the location picker: picking it sets the parent and returns to the form. */
@Composable
private fun PickerFolderItem(
    folder: CncFolder,
    selectedParentId: MutableState<String>,
    showingFolderPicker: MutableState<Boolean>,
    language: AppLanguage,
    pathFor: (CncFolder) -> String,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                // The id is written before the picker closes, so the form that recomposes already
                // reflects the new parent, provided the caller maps the id to selectedParent.
                selectedParentId.value = folder.id
                showingFolderPicker.value = false
            }
            .height(58.dp)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Folder, null, Modifier.size(24.dp), CncColors.accent)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // Each row shows the display name on top and the full path beneath it. Both lines are
            // limited to one line, so deep paths are cut off at the row edge.
            Text(libraryFolderDisplayName(folder, language), fontSize = CncTypeScale.l, maxLines = 1)
            Text(pathFor(folder), color = CncColors.secondaryText, fontSize = CncTypeScale.s, maxLines = 1)
        }
        // The check mark appears on the row whose id equals the current selectedParentId. With
        // unique ids, at most one row is marked, and none if that id is not among the
        // destinations.
        if (selectedParentId.value == folder.id) Icon(Icons.Outlined.Check, text(language, "Selected", "已选择"), tint = CncColors.accent)
    }
}
