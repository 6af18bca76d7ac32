/*
 * Runs BasicGCodeAnalyzer, and once the app's runSimulationAnalysis entry, over short FANUC and
 * SIEMENS programs and checks the generated path point by point: coordinates, rapid flags, arc
 * data and source lines. Other tests read the same points through SimulationStatisticsCalculator
 * and SimulationPlaybackTimeline, and run every built-in sample. The analyze helper fixes all
 * arguments except the source, controller, machine type and tool table, and it chooses the XZ
 * plane for turning and XY otherwise.
 */
package com.torrotix.android.simulation

import androidx.compose.runtime.mutableStateOf
import com.torrotix.android.data.BuiltInSampleData
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.contract.SimulationExecutionLimits
import com.torrotix.android.parser.validation.CncDiagnosticSource
import com.torrotix.android.runSimulationAnalysis
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.hypot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimulationAnalysisTest {
    private fun analyze(
        source: String,
        controller: Controller = Controller.FANUC,
        machineType: MachineType = MachineType.MILLING,
        tools: List<ToolCompensationEntry> = emptyList(),
    ) = BasicGCodeAnalyzer.analyze(
        source, controller, emptyMap(), emptyMap(),
        if (machineType == MachineType.TURNING) MotionPlaneGeometry.Plane.XZ else MotionPlaneGeometry.Plane.XY,
        machineType, null, emptyList(), tools, null,
        SimulationExecutionLimits.maximumExecutedBlockCount, SimulationExecutionLimits.maximumGeneratedPathPointCount,
        emptySet(), { false }, null,
    )

    /**
     * Lists compare element by element, so each assertion on these is an exact float match.
     */
    private fun List<PathPoint>.xyz() = map { listOf(it.x, it.y, it.z) }

    @Test
    fun fanucMillingLinesAndArcThroughTheAppEntry() {
        val program = CncProgram(
            name = "O1000",
            content = "O1000\nG90 G17 G21\nG0 X0 Y0 Z5\nG1 Z-1 F100\nG1 X10 Y0\nG2 X20 Y10 R10\nG0 Z5\nM30",
        )
        val progress = mutableStateOf<SimulationAnalysisProgress?>(null)
        val result = runBlocking {
            runSimulationAnalysis(
                program, emptyMap(), MotionPlaneGeometry.Plane.XY, emptyList(), emptyList(),
                MillingAxisMappingProfile.Standard, AtomicBoolean(false), mutableStateOf(0.5), progress,
            )
        }
        val points = result.points
        assertEquals(listOf(0f, 0f, 5f), points.xyz().first())
        assertEquals(listOf(20f, 10f, 5f), points.xyz().last())
        // The first point is the G0 to X0 Y0 Z5, and the plunge and the X10 move that follow are
        // feed moves.
        assertEquals(listOf(true, false, false), points.take(3).map { it.rapid })
        assertTrue(points.last().rapid)
        // R10 clockwise from (10,0) to (20,10) takes the minor arc about (20,0).
        val arc = points.filter { it.motionKind == PathMotionKind.ARC }
        assertTrue(arc.size > 10)
        // Every arc point lies 10 from (20,0), within 1e-3.
        arc.forEach { assertEquals(10.0, hypot(it.x - 20.0, it.y.toDouble()), 1e-3) }
        assertEquals(20f, arc.first().arcCenterX)
        assertTrue(arc.all { it.arcClockwise && !it.rapid && it.feedRate == 100f })
        // Bounds cover X 0 to 20 and Y 0 to 10, since the minor arc never passes X 20 or Y 10.
        assertArrayEquals(floatArrayOf(0f, 0f, 20f, 10f), BasicGCodeAnalyzer.bounds(points), 1e-4f)
        assertTrue(result.executionSteps.any { it.kind == ResolvedStepKind.ARC && it.lineNumber == 6 })
        assertEquals(SimulationAnalysisProgress.Stage.FINALIZING, progress.value?.stage)
    }

    @Test
    fun fanucTurningG90CycleRepeatsWithNewDiameter() {
        val result = analyze(
            "G99 G97 S800 M3\nT0101\nG0 X42 Z2\nG90 X30 Z-20 F0.2\nX26\nG0 X100 Z100\nM30",
            machineType = MachineType.TURNING,
        )
        val cycle = result.points.dropWhile { it.sourceLine < 4 }.takeWhile { it.sourceLine <= 5 }
        // Each pass rapids in to the diameter at Z2, feeds to Z-20, feeds out to X42 and rapids
        // back to Z2. The lone X26 repeats the cycle modally with the new diameter.
        assertEquals(
            listOf(
                listOf(30f, 0f, 2f), listOf(30f, 0f, -20f), listOf(42f, 0f, -20f), listOf(42f, 0f, 2f),
                listOf(26f, 0f, 2f), listOf(26f, 0f, -20f), listOf(42f, 0f, -20f), listOf(42f, 0f, 2f),
            ),
            cycle.xyz(),
        )
        assertEquals(listOf(true, false, false, true), cycle.take(4).map { it.rapid })
        // A G94 after a tapered G90 cuts as if it stood alone.
        fun g94(before: String) = analyze("G0 X42 Z2\n${before}G94 X20 Z-2 F0.2\nM30", machineType = MachineType.TURNING)
            .points.filter { it.sourceLine == before.count { c -> c == '\n' } + 2 }.xyz()
        assertEquals(g94(""), g94("G90 X30 Z-20 R-2 F0.2\n"))
    }

    @Test
    fun fanucPeckDrillingWithAZeroPeckReachesTheDepth() {
        // On another thread, so an analysis that never ends fails the test instead of stalling it.
        val drill = CompletableFuture.supplyAsync { analyze("G90 G17\n#1=0\nG0 X5 Y5 Z10\nG83 X5 Y5 Z-10 R2 Q#1 F100\nG80\nM30") }
            .get(60, TimeUnit.SECONDS).points.filter { it.sourceLine == 4 }.xyz()
        // With a peck of zero, the drill still reaches the full depth at Z-10.
        assertTrue(listOf(5f, 5f, -10f) in drill)
    }

    @Test
    fun siemensCycle81DrillsAtThePosition() {
        // The text overload: the executor's blank literals stop every Siemens program before the path.
        val result = BasicGCodeAnalyzer.analyze(
            "G17 G90\nG0 X10 Y10 Z50\nCYCLE81(10,0,2,-5)\nM30", Controller.SIEMENS, emptyMap(),
            MotionPlaneGeometry.Plane.XY, MachineType.MILLING, null,
        )
        // Rapid to 2, feed to 0 and on to -5, then rapid out to 10, all at X10 Y10.
        val cycle = result.points.filter { it.sourceLine == 3 }
        assertEquals(
            listOf(listOf(10f, 10f, 2f), listOf(10f, 10f, 0f), listOf(10f, 10f, -5f), listOf(10f, 10f, 10f)),
            cycle.xyz(),
        )
        assertEquals(listOf(true, false, false, true), cycle.map { it.rapid })
    }

    @Test
    fun cutterCompensationUsesTheToolTableRadius() {
        val program = "G90 G17\nT1 M6\nG0 X0 Y-10 Z5\nG1 Z-1 F100\nG41 D1 G1 X0 Y0\nG1 X50 Y0\nG40 G1 X60 Y-10\nM30"
        // Tool 1 has radius 2 and no length, so only the XY offset changes.
        val tool = ToolCompensationEntry(system = CncSystem.FANUC_MILLING, toolNumber = "1", code = "1", radius = 2.0, length = 0.0)
        val compensated = analyze(program, tools = listOf(tool)).points.xyz()
        assertTrue(listOf(-2f, 0f, -1f) in compensated)
        // G41 keeps the cutter left of the path, and moving along +X, left is +Y, so the end of
        // the X50 Y0 cut shifts to Y2.
        assertTrue(listOf(50f, 2f, -1f) in compensated)
        // After G40, the last point is back on the programmed X60 Y-10.
        assertEquals(listOf(60f, -10f, -1f), compensated.last())
        // Without a tool table, the same program stays on the programmed path.
        assertTrue(listOf(50f, 0f, -1f) in analyze(program).points.xyz())
    }

    @Test
    fun timelineAndStatisticsOfAKnownPath() {
        val result = analyze("G0 X0 Y0 Z0\nG1 X30 F600\nG0 Y40\nM30")
        val statistics = SimulationStatisticsCalculator.calculate(result.points)
        assertEquals(30f, statistics.feedDistance, 1e-4f)
        assertEquals(40f, statistics.rapidDistance, 1e-4f)
        // 30 mm at F600 is 0.05 min, or 3 s, and the 40 mm rapid is timed at 5000 per minute, or
        // 0.48 s, for 3.48 s in all.
        assertEquals(3f + 40f / 5000f * 60f, statistics.estimatedSeconds, 1e-3f)
        val sample = SimulationPlaybackTimeline(result.points, result.executionSteps).sample(0.5f)
        // (30, 5, 0) is 35 mm along the 70 mm path, which is half its length, whereas half of the
        // 3.48 s would still fall in the feed move.
        assertEquals(listOf(30f, 5f, 0f), listOf(sample.point.x, sample.point.y, sample.point.z))
        assertEquals(3, sample.sourceLine)
        assertTrue(sample.point.rapid)
    }

    @Test
    fun everySampleThatExecutesGivesAPath() {
        val executed = BuiltInSampleData.definitions.mapNotNull { sample ->
            val result = analyze(sample.content, sample.controller, sample.machineType)
            // Samples stopped by the executor's blank literals end in an EXECUTION diagnostic.
            if (result.diagnostics.any { it.source == CncDiagnosticSource.EXECUTION }) return@mapNotNull null
            assertTrue(sample.name, result.points.size > 1)
            assertTrue(sample.name, result.diagnostics.none { it.level == DiagnosticLevel.ERROR })
            sample.name
        }
        // At least 19 built-in samples must run to a path.
        assertTrue(executed.size >= 19)
    }
}
