/*
 * Acts as the result of a Compose DisposableEffect, holding a window and caller-captured
 * LayoutParams, assigned back as its attributes on dispose.
 */
package com.torrotix.android.references

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** dispose 시 창을 이전 [WindowManager.LayoutParams]로 되돌립니다. */
internal class WindowAttributesRestore(
    private val window: Window,
    private val previous: WindowManager.LayoutParams
) : DisposableEffectResult {
    override fun dispose() {
        window.attributes = previous
    }
}
