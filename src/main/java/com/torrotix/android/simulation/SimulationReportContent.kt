/*
 * Builds a plain-text bilingual report of a simulation run: header facts, distances, bounding box,
 * per-motion point counts and a disclaimer. Points are classified in one pass before the text is
 * assembled. Distances and bounds come from the supplied statistics, while the point count comes
 * from the list itself.
 */
package com.torrotix.android.simulation

import java.util.Locale

object SimulationReportContent {
    fun build(
        programName: String,
        systemName: String,
        generatedAt: String,
        processingTime: String,
        statistics: SimulationStatistics,
        points: List<PathPoint>,
        executedBlocks: Int
    ): String {
        var rapidPoints = 0
        var linearPoints = 0
        var arcPoints = 0
        var otherPoints = 0
        // The branch order decides overlaps: a rapid point counts only as rapid, even if it is a
        // helix or dwells. Helix or dwell points go to "other" before the arc check, so helical
        // arcs are not counted as arcs.
        points.forEach { point ->
            when {
                point.rapid -> rapidPoints += 1
                point.isHelix || point.dwellSeconds > 0f -> otherPoints += 1
                point.motionKind == PathMotionKind.ARC -> arcPoints += 1
                else -> linearPoints += 1
            }
        }

        return buildString {
            appendLine("CNC Path Simulation Report / CNC Path 仿真报告")
            appendLine("Program / 程序: $programName")
            appendLine("System / 系统: $systemName")
            appendLine("Generated At / 生成时间: $generatedAt")
            appendLine("Processing Time / 加工时间: $processingTime")
            appendLine("Total Distance / 总距离: ${distance(statistics.totalDistance)}")
            appendLine("Rapid Move / 快速移动: ${distance(statistics.rapidDistance)}")
            appendLine("Cutting Move / 切削移动: ${distance(statistics.feedDistance)}")
            // Uses the list size rather than statistics.totalPoints.
            appendLine("Points / 点数: ${points.size}")
            appendLine("Executed Blocks / 执行块: $executedBlocks")
            appendLine()
            appendLine("Bounding Box (mm) / 边界范围（毫米）:")
            appendLine(
                "X: ${number(statistics.minimum.x)} ~ " +
                    number(statistics.maximum.x)
            )
            appendLine(
                "Y: ${number(statistics.minimum.y)} ~ " +
                    number(statistics.maximum.y)
            )
            appendLine(
                "Z: ${number(statistics.minimum.z)} ~ " +
                    number(statistics.maximum.z)
            )
            appendLine()
            appendLine("Motion Type Counts / 运动类型点数:")
            appendLine("Rapid Move (G00) / 快速移动: $rapidPoints")
            appendLine("Linear Move (G01) / 直线插补: $linearPoints")
            appendLine("Arc Move (G02/G03) / 圆弧插补: $arcPoints")
            appendLine("Other / 其他: $otherPoints")
            appendLine()
            appendLine("Simulation is auxiliary only and does not guarantee collision avoidance, machining safety, or real-machine correctness.")
            appendLine("仿真仅供辅助，不保证无碰撞、加工安全或真实机床执行正确；实际加工前必须人工核对。")
        }
    }

    /**
     * Locale.US keeps the decimal separator as "." whatever the device locale.
     */
    private fun number(value: Float): String = String.format(Locale.US, "%.2f", value)

    /**
     * Switches to metres at 1000 mm; for example, 1234.5 gives "1.23 m" and 999.99 gives "999.99
     * mm".
     */
    private fun distance(millimeters: Float): String =
        if (millimeters >= 1_000f) "${number(millimeters / 1_000f)} m"
        else "${number(millimeters)} mm"
}
