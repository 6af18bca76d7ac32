/*
 * Invoked as a (LibrarySortMode) -> Unit callback, it forwards each mode to
 * AppPreferences.setLibrarySortMode.
 */
package com.torrotix.android

internal class LibrarySortModeSetter(
    private val appPreferences: AppPreferences,
) : (LibrarySortMode) -> Unit {
    override fun invoke(mode: LibrarySortMode) {
        appPreferences.setLibrarySortMode(mode)
    }
}
