/*
 * Wraps setEditorKeyboardHintDismissed as a Boolean function value, forwarding each flag
 * unchanged.
 */
package com.torrotix.android

private class EditorKeyboardHintDismissedReference(
    private val receiver: AppPreferences
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { receiver.setEditorKeyboardHintDismissed(value) }
}
