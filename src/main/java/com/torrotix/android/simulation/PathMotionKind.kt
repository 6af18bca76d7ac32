package com.torrotix.android.simulation

/**
 * Kind of motion along a toolpath segment.
 */
enum class PathMotionKind {
    LINEAR,
    ARC
}
