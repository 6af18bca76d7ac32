/*
 * Paints a light-grey rectangle 52dp wide and as tall as the draw area, starting at its top-left
 * corner.
 */
package com.torrotix.android.editor

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal val CncCodeViewerGutterBackground: DrawScope.() -> Unit = {
    drawRect(
        color = Color(0xFFF2F2F7),
        size = Size(52.dp.toPx(), size.height),
    )
}
