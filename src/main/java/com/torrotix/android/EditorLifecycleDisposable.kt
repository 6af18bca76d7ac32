/*
 * Removes the observer from the editor's lifecycle when the Compose effect that added it is
 * disposed, so the observer gets no further events.
 */
package com.torrotix.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class EditorLifecycleDisposable(
    private val editorLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        editorLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
