/*
 * Header text button that reads Done, or its Chinese form for the given language, and calls
 * onDismiss when tapped.
 */
package com.torrotix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.torrotix.android.AppLanguage
import com.torrotix.android.text

@Composable
fun RowScope.CncDoneHeaderAction(language: AppLanguage, onDismiss: () -> Unit) {
    CncHeaderTextButton(text(language, "Done", "完成"), onClick = onDismiss)
}
