/*
 * Returns a click handler that passes the captured logical line to the stop-mark toggle callback.
 */
package com.torrotix.android.editor

internal fun stopMarkToggleClick(
    onStopMarkToggle: (Int) -> Unit,
    logicalLine: Int,
): () -> Unit = { onStopMarkToggle(logicalLine) }
