/*
 * Private RowScope extension that draws the cancel label at the XL type size, callable only within
 * a Row's content here.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.torrotix.android.ui.CncTypeScale

@Composable
private fun RowScope.IosConfirmationCancelLabel(cancelLabel: String) {
    Text(text = cancelLabel, fontSize = CncTypeScale.XL)
}
