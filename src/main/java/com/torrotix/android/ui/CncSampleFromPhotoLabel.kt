/*
 * Row label that shows the prompt for sampling from a photo, in English or Chinese by language, at
 * the large type size.
 */
package com.torrotix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.torrotix.android.AppLanguage
import com.torrotix.android.text

@Composable
fun RowScope.CncSampleFromPhotoLabel(language: AppLanguage) {
    Text(text(language, "Sample from Photo", "从图片取色"), fontSize = CncTypeScale.L)
}
