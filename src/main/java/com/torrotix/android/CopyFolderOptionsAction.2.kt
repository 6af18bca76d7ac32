package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

private class CopyFolderOptionsAction(
    private val child: CncFolder,
    private val copyOptionsFolderId: MutableState<String?>
) : () -> Unit {
    /**
     * Only stores the folder id; no copy is made in this call.
     */
    override fun invoke() { copyOptionsFolderId.value = child.id }
}
