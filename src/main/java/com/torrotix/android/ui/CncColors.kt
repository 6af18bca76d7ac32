/*
 * Fixed Compose colours for the interface, given as ARGB literals. The lower-case properties alias
 * the capitalised ones, so both spellings read the same values, and a few extra shades serve text
 * labels.
 */
package com.torrotix.android.ui

import androidx.compose.ui.graphics.Color

object CncColors {
    val Canvas = Color(0xFFFFFFFF)
    val Surface = Color(0xFFF2F2F7)
    val ElevatedSurface = Color(0xFFFFFFFF)
    /**
     * Translucent colours like this one carry their opacity in the top byte, here 0x30.
     */
    val Border = Color(0x303C3C43)
    val Accent = Color(0xFF007AFF)
    val SelectedSurface = Color(0x1C007AFF)
    val SecondaryText = Color(0x993C3C43)

    // The spellings callers read; the JVM names keep their getters apart from the capitals'.
    @get:JvmName("canvas") val canvas = Canvas
    @get:JvmName("surface") val surface = Surface
    @get:JvmName("elevatedSurface") val elevatedSurface = ElevatedSurface
    @get:JvmName("border") val border = Border
    @get:JvmName("accent") val accent = Accent
    @get:JvmName("selectedSurface") val selectedSurface = SelectedSurface
    @get:JvmName("secondaryText") val secondaryText = SecondaryText
    val primaryText = Color(0xFF000000)
    /**
     * Same value as SecondaryText, under the label name.
     */
    val secondaryLabel = SecondaryText
    val tertiaryLabel = Color(0x4C3C3C43)
}
