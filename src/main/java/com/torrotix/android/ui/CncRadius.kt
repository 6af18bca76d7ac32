/*
 * Corner radii in dp; control aliases Control under a lower-case getter.
 */
package com.torrotix.android.ui

import androidx.compose.ui.unit.dp

object CncRadius {
    val Control = 12.dp
    val Panel = 18.dp
    @get:JvmName("control") val control = Control
}
