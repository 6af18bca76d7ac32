/*
 * Shows two short notes in the sample-program settings dialog, stacked in the caller's column with
 * a thin divider between them. Each note passes an English and a Chinese string to `text` along
 * with the chosen language.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors

@Composable
internal fun ColumnScope.SampleProgramSettingsDialogNote(language: AppLanguage) {
    // Both notes use full width and only vertical padding of 12 dp, so their text lines up with
    // the dialog's other rows and keeps the secondary text colour.
    Text(
        text = text(
            language,
            "Samples stay grouped by controller.",
            "示例程序按控制器分组显示。",
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        color = CncColors.secondaryText,
    )
    // At 0.5 dp in the border colour, this divider matches the row separators used elsewhere in
    // settings dialogs.
    HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
    Text(
        text = text(
            language,
            "Copy a sample before editing it.",
            "编辑示例程序前必须先复制。",
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        color = CncColors.secondaryText,
    )
}
