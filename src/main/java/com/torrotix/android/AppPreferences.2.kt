package com.torrotix.android

import java.util.Locale
import kotlin.math.abs

/** Snaps a HUD font size to the nearest supported size; ties keep the smaller size. */
fun canonicalSimulationHudFontSize(size: Int): Int =
    listOf(10, 12, 14, 16, 18).minBy { abs(it - size) }

/** Resolves the persisted language; the system setting uses English unless the locale is Chinese. */
fun AppLanguage.usesEnglish(locale: Locale = Locale.getDefault()): Boolean = when (this) {
    // Any AppLanguage value other than ENGLISH or SYSTEM falls to the else branch and gets Chinese
    // text.
    AppLanguage.ENGLISH -> true
    // Only the language code is checked, so every "zh" locale gets Chinese, whatever its region.
    AppLanguage.SYSTEM -> !locale.language.startsWith("zh")
    else -> false
}

/** Picks the English or Simplified Chinese text for the current language. */
fun AppLanguage.text(english: String, simplifiedChinese: String): String =
    if (usesEnglish()) english else simplifiedChinese

/**
 * Converts a marker size in points into an on-screen pixel diameter at a 2/3 scale.
 * Negative sizes and densities are treated as 0.
 */
fun simulationMarkerDiameterPx(sizePoints: Float, density: Float): Float =
    sizePoints.coerceAtLeast(0f) * 0.66666667f * density.coerceAtLeast(0f)
