package com.torrotix.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import kotlin.math.max

/**
 * Single-line, centered accent label for SimulationView. The font size starts at
 * half the given height (at least 15sp) and shrinks so the text fits the available width.
 */
@Composable
fun SimulationViewLabel(text: String, viewHeight: Dp) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer(cacheSize = 8)
    // Height in dp is reused as a size in sp, halved, with a 15sp floor. For example, 40.dp gives
    // 20sp, and 20.dp gives 15sp.
    val baseFontSp = max(15f, 0.5f * viewHeight.value)
    val measureStyle =
        LocalTextStyle.current.copy(
            color = CncColors.accent,
            fontSize = baseFontSp.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.sp,
            lineHeight = TextUnit.Unspecified,
        )
    // Width of the text at the base size, at least 1px to keep the scale division safe.
    val measureResult =
        textMeasurer.measure(text, style = measureStyle, softWrap = false, maxLines = 1)
            .size.width.coerceAtLeast(1)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 3.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxWidth is already reduced by the 3dp horizontal padding on each side.
        val availPx = with(density) { maxWidth.toPx() }
        // One pixel of slack keeps rounding from clipping the last glyph. With zero letter
        // spacing, width scales with font size. For example, 201px available over a 400px measured
        // width gives a factor of 0.5.
        val sx = (availPx - 1f).coerceAtLeast(0f) / measureResult.toFloat()
        // The factor only shrinks text. It never enlarges it past the base size.
        val fontFactor = sx.coerceAtMost(1f)
        val outlineStyle =
            measureStyle.copy(
                fontSize = (baseFontSp * fontFactor).sp,
            )
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            style = outlineStyle,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
    }
}
