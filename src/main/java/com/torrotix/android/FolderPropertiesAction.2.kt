package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

/**
 * Writes only this row's folder id into the shared state.
 */
private class FolderPropertiesAction(
    private val child: CncFolder,
    private val folderPropertiesId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        folderPropertiesId.value = child.id
    }

}
