/*
 * Click handler that writes one folder's id into the shared Compose state holding the copy-options
 * folder id.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class CopyOptionsFolderAction(
    private val child: CncFolder,
    private val copyOptionsFolderId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        copyOptionsFolderId.value = child.id
    }

}
