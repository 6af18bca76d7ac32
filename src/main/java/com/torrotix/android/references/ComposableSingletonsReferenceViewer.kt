/*
 * Holds a reusable composable that shows an indeterminate circular progress indicator.
 */
package com.torrotix.android.references

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable

internal val referenceViewerProgress: @Composable () -> Unit = {
    CircularProgressIndicator()
}
