/*
 * Stores the folder's id into a shared nullable state on each call, letting whoever reads it know
 * which folder's restore was requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class RestoreFolderAction(
    private val child: CncFolder,
    private val restoreFolderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        restoreFolderId.value = child.id
    }
}
