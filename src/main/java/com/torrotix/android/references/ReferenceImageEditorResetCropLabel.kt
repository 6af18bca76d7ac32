/*
 * Draws the contents of a reset-crop control inside a row: a 16dp crop icon followed by the
 * localized label at CncTypeScale.m.
 */
package com.torrotix.android.references

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncTypeScale

@Composable
internal fun RowScope.ReferenceImageEditorResetCropLabel(language: AppLanguage) {
    // The content description is null, so the adjacent text serves as the accessible label.
    Icon(Icons.Default.Crop, null, Modifier.size(16.dp))
    Text(text(language, "Reset Crop", "重置裁剪"), fontSize = CncTypeScale.m)
}
