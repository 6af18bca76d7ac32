/*
 * Wraps setEditorShortcutTemplateText as a function value and passes back its Boolean result.
 */
package com.torrotix.android

private class EditorShortcutTemplateTextReference(
    private val receiver: AppPreferences
) : (String) -> Boolean {
    override fun invoke(value: String) = receiver.setEditorShortcutTemplateText(value)
}
