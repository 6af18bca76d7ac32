package com.torrotix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** One-line section header inside a dropdown; a long label is cut rather than widening the menu. */
@Composable
fun CncDropdownSectionTitle(title: String) {
    Text(
        title,
        Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
        color = CncColors.secondaryText,
        fontSize = CncTypeScale.l,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
}
