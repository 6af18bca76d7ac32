/*
 * Holds path-loading progress time limits in seconds; both constants are 10.0.
 */
package com.torrotix.android.simulation

object SimulationPathLoadingPolicy {
    const val MAXIMUM_PROGRESS_GUIDANCE_SECONDS: Double = 10.0
    const val DEFAULT_PROGRESS_ESTIMATE_SECONDS: Double = 10.0
}
