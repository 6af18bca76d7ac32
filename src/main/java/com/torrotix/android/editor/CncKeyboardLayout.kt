/*
 * Holds the fixed key labels for each keyboard page, and picks one of three dimension sets from
 * the height available.
 */
package com.torrotix.android.editor

internal object CncKeyboardLayout {
    /**
     * Gives 1 through 9 followed by 0 for a single row, while numberGrid leaves out 0.
     */
    val inlineNumbers = (1..9).map { it.toString() } + "0"
    val numberGrid = (1..9).map { it.toString() }
    val letterRows = listOf("QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")
    val numericOperators = listOf("+", "-", "*", "/", "=")
    val symbolRows = listOf(
        listOf("+", "-", "*", "/", "="),
        listOf("#", ":", ";", ",", "."),
        listOf("_", "(", ")", "[", "]"),
        listOf("$", "\"", "%", "<", ">"),
    )

    /**
     * Maps a letter key to its second symbol; letters absent here, such as Q, W, E, A, S and Z,
     * have no alternate.
     */
    val alternateSymbols = mapOf(
        'R' to "%",
        'T' to "$",
        'Y' to "+",
        'U' to "-",
        'I' to "*",
        'O' to "/",
        'P' to "=",
        'D' to "_",
        'F' to "\"",
        'G' to "#",
        'H' to ":",
        'J' to ";",
        'K' to ",",
        'L' to ".",
        'X' to "(",
        'C' to ")",
        'V' to "[",
        'B' to "]",
        'N' to "<",
        'M' to ">",
    )

    /**
     * Uses the first band the height falls below. For example, 250 dp is not under 240 but is
     * under 312, so it gets gapDp 2 and keyFontSizeSp 20. Heights of 312 and above get the largest
     * set, and any height under 240, zero or negative included, gets the smallest.
     */
    fun sizingFor(contentHeightDp: Float): CncKeyboardSizing = when {
        contentHeightDp < 240f -> CncKeyboardSizing(
            verticalPaddingDp = 1f,
            gapDp = 1f,
            headerRowHeightDp = 32f,
            headerButtonHeightDp = 30f,
            bottomInsetDp = 2f,
            keyFontSizeSp = 17,
            numericFontSizeSp = 20,
            alternateMainTopPaddingDp = 7f,
            iconSizeDp = 18f,
        )

        contentHeightDp < 312f -> CncKeyboardSizing(
            verticalPaddingDp = 2f,
            gapDp = 2f,
            headerRowHeightDp = 38f,
            headerButtonHeightDp = 34f,
            bottomInsetDp = 8f,
            keyFontSizeSp = 20,
            numericFontSizeSp = 24,
            alternateMainTopPaddingDp = 10f,
            iconSizeDp = 20f,
        )

        else -> CncKeyboardSizing(
            verticalPaddingDp = 4f,
            gapDp = 4f,
            headerRowHeightDp = 44f,
            headerButtonHeightDp = 36f,
            bottomInsetDp = 20f,
            keyFontSizeSp = 22,
            numericFontSizeSp = 27,
            alternateMainTopPaddingDp = 16f,
            iconSizeDp = 22f,
        )
    }
}
