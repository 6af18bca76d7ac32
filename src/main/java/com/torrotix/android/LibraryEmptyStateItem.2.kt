package com.torrotix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torrotix.android.membership.MembershipProtectedFeature

private class LibraryEmptyStateItem(
    private val language: AppLanguage,
    private val hasMembershipAccess: () -> Boolean,
    private val onMembershipRequired: (MembershipProtectedFeature) -> Unit,
    private val creating: MutableState<Boolean>,
    private val creatingFolder: MutableState<Boolean>,
    private val showImportSourceChooser: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The import lambda is remembered with both callbacks as keys, so it is rebuilt only when
        // one of them changes.
        LibraryEmptyState(
            language,
            false,
            onCreate = { creating.value = true },
            onCreateFolder = { creatingFolder.value = true },
            // Importing requires membership; otherwise ask for it
            onImport = remember(hasMembershipAccess, onMembershipRequired) {
                {
                    // Access is checked on each tap, so a membership change after composition
                    // applies without recomposing.
                    if (hasMembershipAccess()) {
                        showImportSourceChooser.value = true
                    } else {
                        onMembershipRequired(MembershipProtectedFeature.TRANSFER)
                    }
                }
            }
        )
    }
}
