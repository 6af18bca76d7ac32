package com.torrotix.android

/**
 * Callback that forwards the chosen language directly to the preferences setter.
 */
private class LanguageReference(
    private val receiver: AppPreferences
) : (AppLanguage) -> Unit {
    override fun invoke(value: AppLanguage) { receiver.setLanguage(value) }
}
