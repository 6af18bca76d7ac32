/*
 * Holds a target point together with its projected width and height.
 */
package com.torrotix.android.simulation

data class CameraFitReference(
    val target: CameraVector,
    val projectedWidth: Float,
    val projectedHeight: Float,
)
