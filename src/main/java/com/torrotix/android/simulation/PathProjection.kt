/*
 * Names the available path-preview projections.
 */
package com.torrotix.android.simulation

enum class PathProjection {
    THREE_D,
    XY,
    XZ,
    YZ,
}
