/*
 * Click handler that writes one folder's id into the shared Compose state holding the move-options
 * folder id.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class MoveOptionsFolderAction(
    private val child: CncFolder,
    private val moveOptionsFolderId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        moveOptionsFolderId.value = child.id
    }

}
