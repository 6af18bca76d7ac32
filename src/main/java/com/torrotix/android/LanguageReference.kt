/*
 * Wraps setLanguage as a function value that forwards each chosen AppLanguage.
 */
package com.torrotix.android

internal class LanguageReference(
    private val receiver: AppPreferences
) : (AppLanguage) -> Unit {
    override fun invoke(value: AppLanguage) { receiver.setLanguage(value) }
}
