/*
 * Wraps resetEditorPreferences as a no-argument function value and calls it on each invoke.
 */
package com.torrotix.android

internal class ResetEditorPreferencesReference(
    private val receiver: AppPreferences
) : () -> Unit {
    override fun invoke() { receiver.resetEditorPreferences() }
}
