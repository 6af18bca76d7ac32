/*
 * Fetches the viewer's current page of a reference as a bitmap, reading the page index at each
 * call.
 */
package com.torrotix.android.references

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState

internal class ReferenceViewerBitmapLoader(
    private val files: ReferenceFiles,
    private val ref: ProgramReference,
    private val pageState: MutableIntState,
) {
    suspend fun load(): Bitmap = files.bitmap(ref, pageState.intValue, maximumEdge = 4096)
}
