/*
 * Holds fixed caps on executed blocks and generated path points.
 */
package com.torrotix.android.parser.contract

internal object SimulationExecutionLimits {
    const val maximumExecutedBlockCount = 100_000
    const val maximumGeneratedPathPointCount = 500_000
}
