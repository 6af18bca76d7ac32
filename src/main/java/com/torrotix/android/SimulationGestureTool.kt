/*
 * Enumerates three gesture tools: a general gesture mode, panning and rotating.
 */
package com.torrotix.android

enum class SimulationGestureTool {
    GESTURE,
    PAN,
    ROTATE
}
