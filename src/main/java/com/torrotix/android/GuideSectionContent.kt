/*
 * One guide section's icon and colour with its title and body in both English and Chinese.
 */
package com.torrotix.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class GuideSectionContent(
    val icon: ImageVector,
    val color: Color,
    val englishTitle: String,
    val chineseTitle: String,
    val englishBody: String,
    val chineseBody: String
)
