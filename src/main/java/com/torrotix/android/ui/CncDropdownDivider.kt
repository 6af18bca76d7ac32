/*
 * A thin rule in the border colour with 4dp above and below, for separating groups inside dropdown
 * menus.
 */
package com.torrotix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CncDropdownDivider() {
    HorizontalDivider(Modifier.padding(vertical = 4.dp), thickness = 0.5.dp, color = CncColors.border)
}
