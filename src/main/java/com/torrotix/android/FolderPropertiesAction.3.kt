package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

private class FolderPropertiesAction(
    private val child: CncFolder,
    private val folderPropertiesId: MutableState<String?>
) : () -> Unit {
    /**
     * Only stores the folder id to show properties for; nothing else changes.
     */
    override fun invoke() { folderPropertiesId.value = child.id }
}
