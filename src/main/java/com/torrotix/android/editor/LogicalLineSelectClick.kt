/*
 * Returns a click handler that passes the captured logical line to the selection callback.
 */
package com.torrotix.android.editor

internal fun logicalLineSelectClick(
    onLogicalLineSelected: (Int) -> Unit,
    logicalLine: Int,
): () -> Unit = { onLogicalLineSelected(logicalLine) }
