package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

/**
 * Writes only this row's folder id into the shared state.
 */
private class RestoreFolderAction(
    private val child: CncFolder,
    private val restoreFolderId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        restoreFolderId.value = child.id
    }

}
