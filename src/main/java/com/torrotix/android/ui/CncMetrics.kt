/*
 * Shared sizes in dp for headers, the search field, segmented controls, primary actions and
 * settings rows.
 */
package com.torrotix.android.ui

import androidx.compose.ui.unit.dp

object CncMetrics {
    val HeaderAction = 40.dp
    val HeaderHorizontalPadding = 16.dp
    val HeaderTitleReservedWidth = 80.dp
    val SearchHeight = 38.dp
    val SegmentedHeight = 32.dp
    val PrimaryActionHeight = 44.dp
    val SettingsRowHeight = 44.dp
}
