/*
 * Wraps setLibraryDisplayMode as a function value that forwards each chosen display mode.
 */
package com.torrotix.android

internal class LibraryDisplayModeReference(
    private val receiver: AppPreferences
) : (LibraryDisplayMode) -> Unit {
    override fun invoke(value: LibraryDisplayMode) { receiver.setLibraryDisplayMode(value) }
}
