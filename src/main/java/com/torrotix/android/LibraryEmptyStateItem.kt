/*
 * Renders the library's empty state as a lazy-list item and turns its button callbacks into flag
 * changes in shared Compose state. Create and create-folder set their flags directly. Opening an
 * existing file first checks membership access, then either shows the import source chooser or
 * reports the protected transfer feature to the caller.
 */
package com.torrotix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torrotix.android.membership.MembershipProtectedFeature

internal class LibraryEmptyStateItem(
    private val language: AppLanguage,
    private val currentIsTrash: Boolean,
    private val hasMembershipAccess: () -> Boolean,
    private val onMembershipRequired: (MembershipProtectedFeature) -> Unit,
    private val creating: MutableState<Boolean>,
    private val creatingFolder: MutableState<Boolean>,
    private val showImportSourceChooser: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.invoke() {
        LibraryEmptyState(
            language = language,
            isTrash = currentIsTrash,
            onCreate = { creating.value = true },
            onCreateFolder = { creatingFolder.value = true },
            onOpenExistingFile = {
                // Importing needs membership; otherwise ask for it
                if (hasMembershipAccess()) {
                    // hasMembershipAccess is a function called on each click, not a value read at
                    // construction, so it picks up any change in membership.
                    showImportSourceChooser.value = true
                } else {
                    onMembershipRequired(MembershipProtectedFeature.TRANSFER)
                }
            }
        )
    }

}
