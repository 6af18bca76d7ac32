/*
 * Shows the header Save button, enabled only while no save is running and there is something to
 * save.
 */
package com.torrotix.android.references

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncHeaderTextButton

@Composable
internal fun RowScope.ReferenceImageEditorSaveButton(
    language: AppLanguage,
    initial: ReferenceProject,
    saving: MutableState<Boolean>,
    project: MutableState<ReferenceProject>,
    textDraft: MutableState<ReferenceMark?>,
    saveChoice: MutableState<Boolean>
) {
    val label = text(language, "Save", "保存")
    // Example: an unchanged project with a pending text draft still enables the button, and so
    // does an edited project with no draft.
    val enabled = !saving.value && (project.value != initial || textDraft.value != null)
    // Clicking only raises saveChoice; no save happens here.
    val action = remember { { saveChoice.value = true } }
    CncHeaderTextButton(label, enabled, onClick = action)
}
