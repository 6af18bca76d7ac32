/*
 * Wraps setEditorUsesSystemKeyboard as a Boolean function value, forwarding each flag unchanged.
 */
package com.torrotix.android

private class EditorUsesSystemKeyboardReference(
    private val receiver: AppPreferences
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { receiver.setEditorUsesSystemKeyboard(value) }
}
