/*
 * Groups a label, a CameraVector named scene and an Int colour into one value.
 */
package com.torrotix.android

import com.torrotix.android.simulation.CameraVector

data class Axis(
    val label: String,
    val scene: CameraVector,
    val color: Int
)
