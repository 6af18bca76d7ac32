/*
 * Click callback that stores the captured folder's id in the shared restoreFolderId state each
 * time it is invoked.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class RestoreFolderClick(
    private val restoreFolderId: MutableState<String?>,
    private val child: CncFolder,
) : () -> Unit {
    override fun invoke() {
        restoreFolderId.value = child.id
    }
}
