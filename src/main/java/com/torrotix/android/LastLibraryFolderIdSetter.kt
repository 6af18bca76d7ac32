/*
 * Invoked as a (String) -> Unit callback, it passes each folder id to
 * AppPreferences.setLastLibraryFolderId.
 */
package com.torrotix.android

internal class LastLibraryFolderIdSetter(
    private val appPreferences: AppPreferences,
) : (String) -> Unit {
    override fun invoke(folderId: String) {
        appPreferences.setLastLibraryFolderId(folderId)
    }
}
