/*
 * Chooses coarse or fine path rendering, which sets rendering caps and point spacing.
 */
package com.torrotix.android.simulation

enum class SimulationPathDisplayMode {
    ROUGH,
    PRECISE,
}
