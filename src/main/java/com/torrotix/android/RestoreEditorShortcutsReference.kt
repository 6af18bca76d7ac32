/*
 * Wraps restoreEditorShortcuts as a no-argument function value and returns its Boolean result.
 */
package com.torrotix.android

private class RestoreEditorShortcutsReference(
    private val receiver: AppPreferences
) : () -> Boolean {
    override fun invoke() = receiver.restoreEditorShortcuts()
}
