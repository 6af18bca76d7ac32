package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

private class MoveFolderOptionsAction(
    private val child: CncFolder,
    private val moveOptionsFolderId: MutableState<String?>
) : () -> Unit {
    /**
     * Only stores the folder id; no move happens in this call.
     */
    override fun invoke() { moveOptionsFolderId.value = child.id }
}
