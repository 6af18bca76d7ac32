/*
 * Carries one set of keyboard dimensions, with lengths in dp and font sizes in sp, as chosen by
 * CncKeyboardLayout.sizingFor.
 */
package com.torrotix.android.editor

internal data class CncKeyboardSizing(
    val verticalPaddingDp: Float,
    val gapDp: Float,
    val headerRowHeightDp: Float,
    val headerButtonHeightDp: Float,
    val bottomInsetDp: Float,
    val keyFontSizeSp: Int,
    val numericFontSizeSp: Int,
    val alternateMainTopPaddingDp: Float,
    val iconSizeDp: Float,
)
