/*
 * Holds reusable composable lambdas: add and visibility-off icons drawn in the accent color with
 * null content descriptions, so accessibility services treat them as decorative, and a circular
 * progress indicator with a ColumnScope receiver so it can be passed wherever column content is
 * expected.
 */
package com.torrotix.android.references

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.torrotix.android.ui.CncColors

internal val referenceWorkspaceAddIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
        tint = CncColors.accent,
    )
}

internal val referenceWorkspaceVisibilityOffIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.VisibilityOff,
        contentDescription = null,
        tint = CncColors.accent,
    )
}

internal val referenceWorkspaceDialogProgress: @Composable ColumnScope.() -> Unit = {
    CircularProgressIndicator()
}
