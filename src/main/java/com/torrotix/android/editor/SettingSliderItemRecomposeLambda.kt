/*
 * Captures the arguments of a settingSliderItemRecompose call so the slider item can be drawn
 * again later through a (Composer, Int) block.
 */
package com.torrotix.android.editor

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The title, labels, slider value, default value, step count, icon and two handlers are forwarded
 * as stored. The three flag fields stay just before the composer and the changed value supplied to
 * invoke.
 */
class SettingSliderItemRecomposeLambda(val title: String, val modifier: Modifier, val valueLabel: String, val enabled: Boolean, val highlighted: Boolean, val steps: Int, val value: Float, val defaultValue: Float, val icon: ImageVector, val onReset: Function0<*>, val onValueChange: Function1<*, *>, val changedFlags: Int, val changedFlags1: Int, val defaultFlags: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        settingSliderItemRecompose(title, modifier, valueLabel, enabled, highlighted, steps, value, defaultValue, icon, onReset, onValueChange, changedFlags, changedFlags1, defaultFlags, composer, changed)
    }
}
