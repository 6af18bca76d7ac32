/*
 * Keeps the arguments of a keyboardLayoutRecompose call so the keyboard layout can be drawn again
 * later as a (Composer, Int) block.
 */
package com.torrotix.android.editor

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.torrotix.android.AppLanguage

/**
 * The language, page, keys, key height and seven handlers are replayed unchanged. The two change
 * masks and the default mask go in the same order, ahead of the composer and the changed value.
 */
class KeyboardLayoutRecomposeLambda(val language: AppLanguage, val modifier: Modifier, val keyHeight: Float, val page: CncKeyboardPage, val enabled: Boolean, val keys: List<*>, val onPageChange: Function1<*, *>, val onClose: Function0<*>, val onKeyPress: Function1<*, *>, val onAction: Function1<*, *>, val onDelete: Function0<*>, val onEnter: Function0<*>, val onHide: Function0<*>, val changedFlags: Int, val changedFlags1: Int, val defaultFlags: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        keyboardLayoutRecompose(language, modifier, keyHeight, page, enabled, keys, onPageChange, onClose, onKeyPress, onAction, onDelete, onEnter, onHide, changedFlags, changedFlags1, defaultFlags, composer, changed)
    }
}
