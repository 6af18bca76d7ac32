/*
 * Builds the app's header bar from three children stacked in one Box: the navigation slot on the
 * start edge, the centred title, and the actions on the end edge. The title does not share a Row
 * with them. Instead it reserves fixed padding on both sides, so it stays centred on the bar
 * whatever the slots contain.
 */
package com.torrotix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Title bar: the title centred on one line, with CncMetrics.HeaderTitleReservedWidth kept free on
 * each side for the navigation slot (start) and the actions (end). A caller's height wins over
 * the default 52dp.
 */
@Composable
fun CncAppHeaderBar(
    title: String,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable RowScope.() -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The caller's modifier comes first, so its size modifiers take precedence over the width,
    // height, background and padding added here.
    Box(
        modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(CncColors.surface)
            .padding(horizontal = CncMetrics.HeaderHorizontalPadding),
    ) {
        // With the default empty lambda this Row is empty and takes no space.
        Row(Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically, content = navigationIcon)
        // A title wider than the space left after the reserved padding is cut with an ellipsis
        // instead of wrapping or pushing the slots aside.
        Text(
            title,
            Modifier.align(Alignment.Center).padding(horizontal = CncMetrics.HeaderTitleReservedWidth),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = CncTypeScale.XL,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Several actions are placed 16dp apart and kept against the end padding.
        Row(
            Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = actions,
        )
    }
}
