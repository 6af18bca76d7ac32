/*
 * Turns FANUC lathe canned-cycle blocks (G70–G76, G90, G92, G94) into explicit lists of rapid and
 * feed moves in the XZ plane, and keeps cycle state from one call to the next. `lower` is the only
 * entry point. It widens the block's words, clears state on G80 or G00–G03, then picks one of
 * three paths. Contour cycles re-run the P–Q block range through `BasicGCodeAnalyzer` to build a
 * `Profile`, then emit finishing, roughing or pattern passes. Compound cycles pair a stored first
 * block with an endpoint block. Simple cycles merge words across blocks and repeat on later
 * axis-only blocks.
 */
package com.torrotix.android.simulation

import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.tan

/** Stateful semantic contract lowering for FANUC turning canned cycles and contour finishing. */
internal class FanucTurningCycleLowerer {
    /**
     * Code and merged words of the running simple cycle (90, 92 or 94); while non-null, a block
     * with axis words and no G code repeats this cycle.
     */
    private var activeContextual: StoredCycle? = null
    /**
     * Words merged across simple-cycle blocks; when the cycle code changes, only F is kept.
     */
    private var contextualParameters: Map<String, Double> = emptyMap()
    /**
     * First block of a G74/G75/G76 pair, held until the block carrying the endpoint arrives;
     * cleared as soon as that block uses it.
     */
    private var activeCompound: StoredCycle? = null
    /**
     * First block of a G70–G73 pair (the one without P and Q); it stays stored after a P/Q block,
     * so later P/Q blocks with the same code reuse its depth and retract.
     */
    private var activeContour: StoredCycle? = null

    /**
     * Handles one block and returns `Result(handled = false)` only when the block is not a cycle
     * block; a stored first block returns `handled = true` with no motions. `start` must be the
     * tool position before the block, and `allLines` must hold every program line so that P/Q
     * sequence numbers can be found.
     */
    fun lower(
        source: String,
        gCodes: List<String>,
        values: Map<String, Float>,
        variables: Map<String, Double>,
        start: MotionPlaneGeometry.Point3,
        modalFeed: Float,
        allLines: List<SourceLine>,
        lineNumber: Int,
        customArcStepLengthMm: Double?,
    ): Result {
        // Floats are widened to Double, and a block with no F gets the modal feed, so both blocks
        // of a cycle can feed without repeating F.
        val parameters = values.mapValues { it.value.toDouble() }.toMutableMap()
        if (parameters["F"] == null && modalFeed > 0f) {
            parameters["F"] = modalFeed.toDouble()
        }
        // Removes the letter and keeps whole numbers only: "G71" gives 71, while "G71.1" gives
        // null and is dropped.
        val codes = gCodes.mapNotNull { it.drop(1).toIntOrNull() }
        // Any G00–G03 in the block ends simple-cycle repetition below.
        val hasModeMotion = codes.any { it in 0..3 }
        val hasAxis = parameters.keys.any { it in setOf("X", "U", "Z", "W") }
        // Case-insensitive search for an M word anywhere in the raw block text.
        val hasOtherM = Regex("M\\s*\\d+", RegexOption.IGNORE_CASE).containsMatchIn(source)

        // G80 clears every stored cycle before dispatch, so a cycle code in the same block starts
        // fresh.
        if (80 in codes) clearAll()
        if (hasModeMotion) {
            activeContextual = null
            contextualParameters = emptyMap()
        }

        // Only the first G70–G73 code in the block counts.
        val contour = codes.firstOrNull { it in 70..73 }
        if (contour != null) {
            activeContextual = null
            activeCompound = null
            // A block without both P and Q counts as the cycle's first block: its words are stored
            // and no motion is produced.
            if (parameters["P"] == null || parameters["Q"] == null) {
                activeContour = StoredCycle(contour, parameters)
                return Result(handled = true)
            }
            // Uses the stored first block only if it has the same code. For example, G71 U2 R1
            // followed by G71 P10 Q20 U0.5 W0.1 F0.2 gives previous = {U=2, R=1}, plus the modal F
            // if one was set.
            val previous = activeContour?.takeIf { it.code == contour }?.parameters ?: emptyMap()
            val profile = contourProfile(
                parameters = parameters,
                variables = variables,
                start = start,
                modalFeedRate = modalFeed,
                sourceLines = allLines,
                arcMaximumStepLengthMillimeters = customArcStepLengthMm,
            )
            // The `else` branch is G73.
            val motions = when (contour) {
                70 -> finishContour(profile, start, lineNumber)
                71 -> roughLongitudinal(profile, previous, parameters, start, lineNumber)
                72 -> roughFacing(profile, previous, parameters, start, lineNumber)
                else -> patternContour(profile, previous, parameters, start, lineNumber)
            }
            // Stores `previous` again rather than the P/Q block, so a repeated P/Q block with the
            // same code still finds the first-block words.
            activeContour = StoredCycle(contour, previous.toMap())
            // Returns the line numbers of the P–Q range that the returned motions were built from.
            return Result(motions = motions, handled = true, skippedSourceLines = profile.sourceLines)
        }

        val compound = codes.firstOrNull { it in 74..76 }
        if (compound != null) {
            activeContextual = null
            activeContour = null
            // A block without its required endpoint is taken as the first block. G74 needs Z/W,
            // G75 needs X/U, and G76 needs both.
            val required = when (compound) {
                74 -> parameters["Z"] != null || parameters["W"] != null
                75 -> parameters["X"] != null || parameters["U"] != null
                else -> (parameters["X"] != null || parameters["U"] != null) &&
                    (parameters["Z"] != null || parameters["W"] != null)
            }
            if (!required) {
                activeCompound = StoredCycle(compound, parameters.toMap())
                return Result(handled = true)
            }
            // The stored first block is used once and then cleared. A second endpoint block with
            // no first block gets empty `previous` and, for G76, fails on the missing P.
            val previous = activeCompound?.takeIf { it.code == compound }?.parameters ?: emptyMap()
            activeCompound = null
            return Result(
                motions = lowerCompound(compound, previous, parameters, start, lineNumber),
                handled = true,
            )
        }

        // G92 and G94 blocks with axis words always count as cycles. G90 counts only when it is
        // the sole code, there is no M word, every word is X/U/Z/W/R/F/N, and there is exactly one
        // X/U and exactly one Z/W. So "G90 X40 Z-20 F0.2" is a cycle, but "G90 X40" is not.
        val contextualG = codes.firstOrNull { it in setOf(90, 92, 94) }
        val g90Contextual = contextualG == 90 && codes == listOf(90) && !hasOtherM &&
            parameters.keys.all { it in setOf("X", "U", "Z", "W", "R", "F", "N") } &&
            parameters.keys.count { it in setOf("X", "U") } == 1 &&
            parameters.keys.count { it in setOf("Z", "W") } == 1
        if (!hasModeMotion && hasAxis && (contextualG == 92 || contextualG == 94 || g90Contextual)) {
            // Words accumulate across blocks of the same code (F across any), and new values
            // override old ones. For example, X40 Z-20 F0.2 followed by X38 runs with X38 Z-20 F0.2.
            val code = contextualG!!
            // When the code switches (for example G90 to G94), only F carries over from the stored
            // words.
            if (activeContextual?.code != code) contextualParameters = contextualParameters.filterKeys { it == "F" }
            contextualParameters = mergeContextual(parameters)
            activeContextual = StoredCycle(code, contextualParameters.toMap())
            activeCompound = null
            activeContour = null
            val motions = lowerContextual(
                code = code,
                parameters = contextualParameters,
                start = start,
                lineNumber = lineNumber,
            )
            return Result(motions = motions, handled = true)
        }

        // A G90 block with axis words and an M word is consumed without producing motion.
        if (contextualG == 90 && !hasModeMotion && hasAxis && hasOtherM) {
            return Result(handled = true)
        }
        // Modal repetition: a block with no G codes, at least one axis word and no upper-case M
        // word reruns the active simple cycle with merged words. For example, "X36" after "G90 X40
        // Z-20 F0.2" cuts X36 Z-20.
        if (codes.isEmpty() && hasAxis && activeContextual != null &&
            !Regex("\\bM\\s*\\d+").containsMatchIn(source)
        ) {
            val code = activeContextual!!.code
            contextualParameters = mergeContextual(parameters)
            activeContextual = StoredCycle(code, contextualParameters.toMap())
            val motions = lowerContextual(
                code = code,
                parameters = contextualParameters,
                start = start,
                lineNumber = lineNumber,
            )
            return Result(motions = motions, handled = true)
        }
        return Result()
    }

    /**
     * Drops a stored absolute X when the block gives U, and a stored Z when it gives W, so the
     * incremental word takes over; the block's words then override the rest. A stored U is kept
     * when X arrives, but X wins at target resolution. Example: stored {X40, Z-20} plus U-2 gives
     * {Z-20, U-2}.
     */
    private fun mergeContextual(parameters: Map<String, Double>): Map<String, Double> =
        contextualParameters.filterKeys { key ->
            !(key == "X" && "U" in parameters) && !(key == "Z" && "W" in parameters)
        } + parameters

    /**
     * Resets all four state fields, as done for G80.
     */
    private fun clearAll() {
        activeContextual = null
        contextualParameters = emptyMap()
        activeCompound = null
        activeContour = null
    }

    /**
     * Emits four moves that leave `start` and return to it. X wins over U, and U is added to
     * `start.x`; a missing axis word throws IllegalStateException via `error`, while a missing or
     * non-positive F throws ContourException.
     */
    private fun lowerContextual(
        code: Int,
        parameters: Map<String, Double>,
        start: MotionPlaneGeometry.Point3,
        lineNumber: Int,
    ): List<Motion> {
        val targetX = parameters["X"] ?: parameters["U"]?.plus(start.x)
            ?: error("G$code requires X or U.")
        val targetZ = parameters["Z"] ?: parameters["W"]?.plus(start.z)
            ?: error("G$code requires Z or W.")
        val feed = (parameters["F"] ?: 0.0).toFloat()
        if (feed <= 0f) {
            throw contourError(
                lineNumber,
                if (code == 92) "FANUC_G92_FEED_INVALID" else "FANUC_TURNING_SIMPLE_CYCLE_FEED_INVALID",
                if (code == 92) "G92 螺纹循环必须指定大于 0 的 F" else "G$code 必须具有大于 0 的有效切削进给 F",
            )
        }
        // R is a radius value; G90 and G92 double it as a diameter offset on the entry X, and G94
        // adds it to the entry Z.
        val retract = parameters["R"] ?: 0.0
        return when (code) {
            // Example: start X50 Z2 with X40 Z-20 R-1 rapids to X38 Z2, feeds to X40 Z-20, feeds
            // out to X50 Z-20, then rapids back to X50 Z2.
            90 -> listOf(
                Motion(lowerContextualPoint(start, targetX + 2 * retract, start.z), true, feed, lineNumber),
                Motion(lowerContextualPoint(start, targetX, targetZ), false, feed, lineNumber),
                Motion(lowerContextualPoint(start, start.x, targetZ), false, feed, lineNumber),
                Motion(start, true, feed, lineNumber),
            )
            // Same path as G90, except that the exit from the thread end back to start X is rapid.
            92 -> listOf(
                Motion(lowerContextualPoint(start, targetX + 2 * retract, start.z), true, feed, lineNumber),
                Motion(lowerContextualPoint(start, targetX, targetZ), false, feed, lineNumber),
                Motion(lowerContextualPoint(start, start.x, targetZ), true, feed, lineNumber),
                Motion(start, true, feed, lineNumber),
            )
            // Facing box: rapid to (start X, Z+R), feed to (X, Z), feed back along X to start Z,
            // then rapid home.
            94 -> listOf(
                Motion(lowerContextualPoint(start, start.x, targetZ + retract), true, feed, lineNumber),
                Motion(lowerContextualPoint(start, targetX, targetZ), false, feed, lineNumber),
                Motion(lowerContextualPoint(start, targetX, start.z), false, feed, lineNumber),
                Motion(start, true, feed, lineNumber),
            )
            else -> error("Unsupported FANUC turning contextual cycle G$code.")
        }
    }

    /**
     * Builds an XZ point and takes Y from the reference, so no cycle move changes Y.
     */
    private fun lowerContextualPoint(
        reference: MotionPlaneGeometry.Point3,
        x: Double,
        z: Double,
    ): MotionPlaneGeometry.Point3 = MotionPlaneGeometry.Point3(x, reference.y, z)

    /**
     * Dispatches a compound cycle once both blocks are known; `previous` holds the first block's
     * words, `current` the endpoint block's.
     */
    private fun lowerCompound(
        code: Int,
        previous: Map<String, Double>,
        current: Map<String, Double>,
        start: MotionPlaneGeometry.Point3,
        lineNumber: Int,
    ): List<Motion> = when (code) {
        74 -> lowerG74(previous, current, start, lineNumber)
        75 -> lowerG75(previous, current, start, lineNumber)
        76 -> lowerG76(previous, current, start, lineNumber)
        else -> error("Unsupported FANUC turning compound cycle G$code.")
    }

    /**
     * Peck drilling along Z, with optional X stepping when X/U is given. Q and P are in
     * thousandths: Q4000 is a 4.0 Z peck, and P2000 is a 2.0 radius shift applied as 4.0 in X.
     */
    private fun lowerG74(
        previous: Map<String, Double>,
        current: Map<String, Double>,
        start: MotionPlaneGeometry.Point3,
        lineNumber: Int,
    ): List<Motion> {
        val targetZ = current["Z"] ?: current["W"]?.plus(start.z) ?: throw contourError(
            lineNumber,
            "FANUC_G74_PARAMETER_REQUIRED",
            "G74 必须指定有效的 Z/W、Q 和 F；端面切断指定 X/U 时还必须指定 P",
        )
        val targetX = current["X"] ?: current["U"]?.plus(start.x) ?: start.x
        val q = current["Q"]
        if (q == null || q <= 0.0) {
            throw contourError(
                lineNumber,
                "FANUC_G74_PARAMETER_REQUIRED",
                "G74 必须指定有效的 Z/W、Q 和 F；端面切断指定 X/U 时还必须指定 P",
            )
        }
        val cutsEndFace = current["X"] != null || current["U"] != null
        val p = (current["P"] ?: 0.0) / 1000.0
        if (cutsEndFace && p <= 0.0) {
            throw contourError(
                lineNumber,
                "FANUC_G74_PARAMETER_REQUIRED",
                "G74 必须指定有效的 Z/W、Q 和 F；端面切断指定 X/U 时还必须指定 P",
            )
        }
        val increment = q / 1000.0
        // The first block's R is the pull-back after each peck except the last; the endpoint
        // block's R is a radius relief taken in X at the bottom of each column.
        val retract = abs(previous["R"] ?: 0.0)
        val xRetract = current["R"] ?: 0.0
        val feed = (current["F"] ?: 0.0).toFloat()
        if (feed <= 0f) throw contourError(
            lineNumber,
            "FANUC_G74_PARAMETER_REQUIRED",
            "G74 必须指定有效的 Z/W、Q 和 F；端面切断指定 X/U 时还必须指定 P",
        )
        val zDirection = if (targetZ >= start.z) 1.0 else -1.0
        val xDirection = if (targetX >= start.x) 1.0 else -1.0
        // Example: start X20 with X30 P2000 gives columns at X20, X24, X28, X30, and the last step
        // is clipped to the remaining distance.
        val xValues = mutableListOf(start.x)
        if (cutsEndFace) {
            while (abs(targetX - xValues.last()) > 1e-6) {
                xValues += xValues.last() + minOf(2.0 * p, abs(targetX - xValues.last())) * xDirection
            }
        }
        val motions = mutableListOf<Motion>()
        // Each column after the first begins with a rapid to its X at start Z.
        xValues.forEachIndexed { index, x ->
            if (index > 0) {
                motions += Motion(point(x, start.z, start), true, feed, lineNumber)
            }
            var z = start.z
            // Example: start Z2 with Z-10 Q4000 and R1 feeds to Z-2, backs to Z-1, feeds to Z-6,
            // backs to Z-5, then feeds to Z-10 with no back-off.
            while (abs(targetZ - z) > 1e-6) {
                z += minOf(increment, abs(targetZ - z)) * zDirection
                motions += Motion(point(x, z, start), false, feed, lineNumber)
                if (abs(targetZ - z) > 1e-6 && retract > 1e-6) {
                    motions += Motion(point(x, z - zDirection * retract, start), true, feed, lineNumber)
                }
            }
            // Each column ends with an optional rapid to X shifted by twice R at the bottom, then
            // a rapid out to start Z at that same X.
            val clearX = x + 2.0 * xRetract
            if (abs(xRetract) > 1e-6) {
                motions += Motion(point(clearX, targetZ, start), true, feed, lineNumber)
            }
            motions += Motion(point(clearX, start.z, start), true, feed, lineNumber)
        }
        return motions
    }

    /**
     * Grooving along X, mirroring G74: P (thousandths) is the radius peck, doubled in X, and Q
     * (thousandths) is the Z shift between grooves when Z/W moves the endpoint.
     */
    private fun lowerG75(
        previous: Map<String, Double>,
        current: Map<String, Double>,
        start: MotionPlaneGeometry.Point3,
        lineNumber: Int,
    ): List<Motion> {
        val targetX = current["X"] ?: current["U"]?.plus(start.x) ?: throw contourError(
            lineNumber,
            "FANUC_G75_PARAMETER_REQUIRED",
            "G75 必须指定有效的 X/U、P 和 F；多槽加工指定 Z/W 时还必须指定 Q",
        )
        val targetZ = current["Z"] ?: current["W"]?.plus(start.z) ?: start.z
        val p = (current["P"] ?: 0.0) / 1000.0
        if (p <= 0.0) throw contourError(
            lineNumber,
            "FANUC_G75_PARAMETER_REQUIRED",
            "G75 必须指定有效的 X/U、P 和 F；多槽加工指定 Z/W 时还必须指定 Q",
        )
        val cutsAxially = abs(targetZ - start.z) > 1e-6
        val q = (current["Q"] ?: 0.0) / 1000.0
        if (cutsAxially && q <= 0.0) {
            throw contourError(
                lineNumber,
                "FANUC_G75_PARAMETER_REQUIRED",
                "G75 必须指定有效的 X/U、P 和 F；多槽加工指定 Z/W 时还必须指定 Q",
            )
        }
        // The first block's R is the radius pull-back between pecks, doubled in X; the endpoint
        // block's R shifts Z at the bottom before the rapid out.
        val retract = abs(previous["R"] ?: 0.0)
        val zRetract = current["R"] ?: 0.0
        val feed = (current["F"] ?: 0.0).toFloat()
        if (feed <= 0f) throw contourError(
            lineNumber,
            "FANUC_G75_PARAMETER_REQUIRED",
            "G75 必须指定有效的 X/U、P 和 F；多槽加工指定 Z/W 时还必须指定 Q",
        )
        val xDirection = if (targetX >= start.x) 1.0 else -1.0
        val zDirection = if (targetZ >= start.z) 1.0 else -1.0
        val zValues = mutableListOf(start.z)
        if (cutsAxially) {
            while (abs(targetZ - zValues.last()) > 1e-6) {
                zValues += zValues.last() + minOf(q, abs(targetZ - zValues.last())) * zDirection
            }
        }
        val motions = mutableListOf<Motion>()
        zValues.forEachIndexed { index, z ->
            if (index > 0) motions += Motion(point(start.x, z, start), true, feed, lineNumber)
            var x = start.x
            // Example: start X50 with X40 P2000 feeds to X46, X42, then X40; with R0.5 the tool
            // backs to X47 after X46 and to X43 after X42.
            while (abs(targetX - x) > 1e-6) {
                x += minOf(p * 2.0, abs(targetX - x)) * xDirection
                motions += Motion(point(x, z, start), false, feed, lineNumber)
                if (abs(targetX - x) > 1e-6 && retract > 1e-6) {
                    motions += Motion(point(x - xDirection * retract * 2.0, z, start), true, feed, lineNumber)
                }
            }
            // Each groove ends at start X with Z moved by the endpoint block's R, and the next
            // groove rapids from there to its own Z.
            val clearZ = z + zRetract
            if (abs(zRetract) > 1e-6) {
                motions += Motion(point(targetX, clearZ, start), true, feed, lineNumber)
            }
            motions += Motion(point(start.x, clearZ, start), true, feed, lineNumber)
        }
        return motions
    }

    /**
     * Multi-pass threading. The first block's P packs two fields: P021060 gives 2 finishing passes
     * (21060 / 10000) and 60 for the angle (21060 % 100). Q values and the endpoint block's P are
     * in thousandths, while the first block's R is compared with the thread height as given.
     */
    private fun lowerG76(
        previous: Map<String, Double>,
        current: Map<String, Double>,
        start: MotionPlaneGeometry.Point3,
        lineNumber: Int,
    ): List<Motion> {
        val targetX = current["X"] ?: current["U"]?.plus(start.x) ?: throw contourError(
            lineNumber,
            "FANUC_G76_ENDPOINT_REQUIRED",
            "G76 第二行必须指定 X/U、Z/W、P、Q 和有效 F",
        )
        val targetZ = current["Z"] ?: current["W"]?.plus(start.z) ?: throw contourError(
            lineNumber,
            "FANUC_G76_ENDPOINT_REQUIRED",
            "G76 第二行必须指定 X/U、Z/W、P、Q 和有效 F",
        )
        val feed = (current["F"] ?: 0.0).toFloat()
        val threadCode = previous["P"] ?: throw contourError(
            lineNumber,
            "FANUC_G76_ENDPOINT_REQUIRED",
            "G76 第二行必须指定 X/U、Z/W、P、Q 和有效 F",
        )
        val firstDepth = previous["Q"] ?: throw contourError(
            lineNumber,
            "FANUC_G76_ENDPOINT_REQUIRED",
            "G76 第二行必须指定 X/U、Z/W、P、Q 和有效 F",
        )
        val finalDepth = current["Q"] ?: throw contourError(
            lineNumber,
            "FANUC_G76_ENDPOINT_REQUIRED",
            "G76 第二行必须指定 X/U、Z/W、P、Q 和有效 F",
        )
        val thread = current["P"] ?: throw contourError(
            lineNumber,
            "FANUC_G76_ENDPOINT_REQUIRED",
            "G76 第二行必须指定 X/U、Z/W、P、Q 和有效 F",
        )
        if (feed <= 0f || firstDepth <= 0.0 || finalDepth <= 0.0 || thread <= 0.0) {
            throw contourError(
                lineNumber,
                "FANUC_G76_ENDPOINT_REQUIRED",
                "G76 第二行必须指定 X/U、Z/W、P、Q 和有效 F",
            )
        }
        val finishingPasses = threadCode.toInt() / 10_000
        val chamferCode = threadCode.toInt() % 100
        val minimumDepth = firstDepth / 1000.0
        val firstCut = finalDepth / 1000.0
        val threadHeight = thread / 1000.0
        if (finishingPasses !in 1..99) throw contourError(
            lineNumber,
            "FANUC_G76_FIRST_P_INVALID",
            "G76 第一行 P 必须是六位 mra 组合，m 为 1–99，r 为 0–99",
        )
        if (chamferCode !in setOf(80, 60, 55, 30, 29, 0)) throw contourError(
            lineNumber,
            "FANUC_G76_THREAD_ANGLE_INVALID",
            "G76 牙型角仅支持 80、60、55、30、29 或 0",
        )
        val finishAllowance = previous["R"] ?: 0.0
        if (firstCut >= threadHeight) throw contourError(
            lineNumber,
            "FANUC_G76_DEPTH_BOUNDARY_INVALID",
            "G76 首次进刀量 d 必须小于螺纹牙高 k",
        )
        if (finishAllowance < 0.0 || finishAllowance >= threadHeight) {
            throw contourError(
                lineNumber,
                "FANUC_G76_FINISH_ALLOWANCE_INVALID",
                "G76 精削余量 d 必须大于等于 0 且小于螺纹牙高 k",
            )
        }
        // The endpoint block's R is a radius taper added to the end X of every pass. It is refused
        // when it runs against the X feed and is larger than the radial move.
        val taper = current["R"] ?: 0.0
        val xIncrement = (targetX - start.x) / 2.0
        if (taper * xIncrement < 0.0 && abs(taper) > abs(xIncrement)) {
            throw contourError(
                lineNumber,
                "FANUC_G76_TAPER_INVALID",
                "G76 锥度方向与径向切入方向相反时，锥度量绝对值不能超过径向终点移动量",
            )
        }

        val xFeedDirection = if (targetX >= start.x) 1.0 else -1.0
        // Radius of the depth-zero pass: depth is measured from here toward the target. Example:
        // start X25, X18, thread height 1.3 gives 10.3, so depth 0.4 cuts at diameter 19.8 and
        // depth 1.3 reaches X18.
        val passRadiusBase = targetX / 2.0 - xFeedDirection * threadHeight
        val zFeedDirection = if (targetZ >= start.z) 1.0 else -1.0
        // Half the thread angle in radians: 60 gives 30 degrees, and tan is about 0.577.
        val angle = chamferCode * PI / 360.0
        val tangent = tan(angle)
        val roughingLimit = threadHeight - finishAllowance
        var roughingDepth = 0.0
        var pass = 1
        val motions = mutableListOf<Motion>()
        // One pass: rapid to the pass diameter at a Z start moved by depth × tangent, feed to the
        // tapered end at target Z, then rapid to start X and back to start. Finishing passes use
        // target X directly but keep the Z start for full depth.
        fun emitThreadPass(depth: Double, finishing: Boolean) {
            val passX = if (finishing) targetX else (passRadiusBase + xFeedDirection * depth) * 2.0
            motions += Motion(
                target = point(passX, lowerG76StartZ(start, zFeedDirection, tangent, depth), start),
                rapid = true,
                feedRate = feed,
                sourceLine = lineNumber,
            )
            motions += Motion(
                target = point(
                    x = lowerG76EndX(taper, passX),
                    z = targetZ,
                    reference = start,
                ),
                rapid = false,
                feedRate = feed,
                sourceLine = lineNumber,
            )
            motions += Motion(point(start.x, targetZ, start), true, feed, lineNumber)
            motions += Motion(start, true, feed, lineNumber)
        }

        // Roughing depth grows with the square root of the pass count, at least by the minimum depth per pass.
        while (roughingDepth < roughingLimit - 1e-6) {
            roughingDepth = min(
                max(sqrt(pass.toDouble()) * firstCut, roughingDepth + minimumDepth),
                roughingLimit,
            )
            emitThreadPass(roughingDepth, finishing = false)
            pass += 1
        }
        // Every finishing pass repeats the same full-depth path.
        repeat(finishingPasses) {
            emitThreadPass(threadHeight, finishing = true)
        }
        return motions
    }

    /**
     * Moves the pass start along Z by radial depth × tangent, in the direction of thread travel;
     * an angle code of 0 gives no shift.
     */
    private fun lowerG76StartZ(
        start: MotionPlaneGeometry.Point3,
        zDirection: Double,
        tangent: Double,
        radialDepth: Double,
    ): Double = start.z + zDirection * radialDepth * tangent

    /**
     * Adds the radius taper to the pass radius and returns a diameter clamped at zero.
     */
    private fun lowerG76EndX(taper: Double, finalDiameter: Double): Double =
        max(2.0 * (finalDiameter / 2.0 + taper), 0.0)

    /**
     * Finds the P and Q blocks by their N number, runs the lines between them (inclusive) through
     * the analyzer, and returns the resulting moves. Errors here carry line number 0.
     */
    private fun contourProfile(
        parameters: Map<String, Double>,
        variables: Map<String, Double>,
        start: MotionPlaneGeometry.Point3,
        modalFeedRate: Float,
        sourceLines: List<SourceLine>,
        arcMaximumStepLengthMillimeters: Double?,
    ): Profile {
        val pRaw = parameters["P"] ?: throw contourError(
            0, "FANUC_TURNING_CONTOUR_PQ_REQUIRED", "G70-G73 轮廓循环必须同时指定 P 和 Q",
        )
        val qRaw = parameters["Q"] ?: throw contourError(
            0, "FANUC_TURNING_CONTOUR_PQ_REQUIRED", "G70-G73 轮廓循环必须同时指定 P 和 Q",
        )
        // P and Q must be positive whole numbers, and P must not exceed Q.
        if (pRaw <= 0.0 || qRaw <= 0.0 || pRaw % 1.0 != 0.0 || qRaw % 1.0 != 0.0) {
            throw contourError(
                0, "FANUC_TURNING_CONTOUR_PQ_POSITIVE_INTEGER", "P 和 Q 必须是正整数顺序号",
            )
        }
        val pSequence = pRaw.toInt(); val qSequence = qRaw.toInt()
        if (pSequence > qSequence) throw contourError(
            0, "FANUC_TURNING_CONTOUR_PQ_ORDER_INVALID", "P 顺序号不得位于 Q 顺序号之后",
        )
        val pIndexes = sourceLines.indices.filter { sequenceNumber(sourceLines[it].text) == pSequence }
        val qIndexes = sourceLines.indices.filter { sequenceNumber(sourceLines[it].text) == qSequence }
        // Each sequence number must start exactly one program line; the duplicate and missing
        // cases get different diagnostic ids.
        if (pIndexes.size != 1 || qIndexes.size != 1) {
            throw contourError(
                0,
                if (pIndexes.size > 1 || qIndexes.size > 1) "FANUC_TURNING_CONTOUR_SEQUENCE_DUPLICATE"
                else "FANUC_TURNING_CONTOUR_SEQUENCE_NOT_FOUND",
                if (pIndexes.size > 1 || qIndexes.size > 1) "P 或 Q 指定的轮廓顺序号在程序中不唯一"
                else "找不到 P 或 Q 指定的轮廓顺序号",
            )
        }
        val startIndex = pIndexes.single(); val endIndex = qIndexes.single()
        if (startIndex > endIndex) throw contourError(
            0, "FANUC_TURNING_CONTOUR_PQ_ORDER_INVALID", "P 顺序号不得位于 Q 顺序号之后",
        )
        val contourLines = sourceLines.subList(startIndex, endIndex + 1)
        // A first line places the analyzer at the cycle start with the modal feed, so the first
        // contour block moves from the real tool position.
        val prefixPlane = "G90 G18 G00 X${start.x} Y${start.y} Z${start.z}" +
            if (modalFeedRate > 0f) " F$modalFeedRate" else ""
        val parsed = BasicGCodeAnalyzer.analyze(
            program = (listOf(prefixPlane) + contourLines.map { it.text }).joinToString("\n"),
            controller = Controller.FANUC,
            variables = variables,
            activePlane = MotionPlaneGeometry.Plane.XZ,
            machineType = MachineType.TURNING,
            arcMaximumStepLengthMillimeters = arcMaximumStepLengthMillimeters,
        )
        // The first error diagnostic aborts the profile; arc-related errors, detected by id or by
        // message text, are reported as a start/end radius mismatch.
        parsed.diagnostics.firstOrNull { it.level == DiagnosticLevel.ERROR }?.let { diagnostic ->
            val arcContract = diagnostic.diagnosticId == "PATH_ARC_INVALID" ||
                diagnostic.text.contains("arc", ignoreCase = true) ||
                diagnostic.text.contains("圆弧")
            throw contourError(
                0,
                if (arcContract) "FANUC_TURNING_CONTOUR_ARC_RADIUS_MISMATCH" else diagnostic.diagnosticId,
                if (arcContract) "P-Q 圆弧轮廓的起点与终点半径不一致" else diagnostic.text,
            )
        }
        val points = parsed.points.filter { it.sourceLine >= 2 }.map { point ->
            val owner = contourLines.getOrNull(point.sourceLine - 2) ?: contourLines.last()
            Motion(
                target = MotionPlaneGeometry.Point3(point.x.toDouble(), point.y.toDouble(), point.z.toDouble()),
                rapid = point.rapid,
                feedRate = point.feedRate,
                sourceLine = owner.number,
                isExecutionStepEndpoint = point.isExecutionStepEndpoint,
                motionKind = point.motionKind,
                arcCenter = if (point.arcCenterX == null || point.arcCenterY == null || point.arcCenterZ == null) {
                    null
                } else {
                    MotionPlaneGeometry.Point3(
                        point.arcCenterX!!.toDouble(),
                        point.arcCenterY!!.toDouble(),
                        point.arcCenterZ!!.toDouble(),
                    )
                },
                arcClockwise = point.arcClockwise,
            )
        }
        require(points.isNotEmpty()) { "Contour P/Q range is empty." }
        return Profile(points, contourLines.map { it.number }.toSet())
    }

    /**
     * G70: replays the profile moves unchanged and, if the last point is not the start, adds a
     * rapid back to start using the last point's feed.
     */
    private fun finishContour(
        profile: Profile,
        start: MotionPlaneGeometry.Point3,
        cycleLineNumber: Int,
    ): List<Motion> {
        val motions = profile.points.toMutableList()
        val final = motions.lastOrNull()?.target
        if (final != null && distance(final, start) > 1e-6) {
            motions += Motion(start, true, profile.points.last().feedRate, cycleLineNumber)
        }
        return motions
    }

    /**
     * G71: the first block's U is the radius depth per pass (doubled as the X step), its R is the
     * retract, and the endpoint block's U/W are finishing allowances. Roughing passes run along Z,
     * then one pass follows the offset profile and a rapid returns to start.
     */
    private fun roughLongitudinal(
        profile: Profile,
        previous: Map<String, Double>,
        current: Map<String, Double>,
        start: MotionPlaneGeometry.Point3,
        lineNumber: Int,
    ): List<Motion> {
        val rawProfilePoints = profile.points.map { it.target }
        val depth = abs(previous["U"] ?: 0.0)
        if (depth <= 1e-6) {
            throw contourError(lineNumber, "FANUC_G71_DEPTH_ZERO", "第一行 U 切深不能为 0")
        }
        val retract = abs(previous["R"] ?: 0.0)
        val finishX = abs(current["U"] ?: 0.0)
        val finishZ = abs(current["W"] ?: 0.0)
        val feed = (current["F"] ?: 0.0).toFloat()
        // A missing or zero F fails here with IllegalArgumentException rather than
        // ContourException.
        require(feed > 0f)
        // The first profile point is left out of the monotonic check and of the roughing boundary;
        // a single-point profile is kept whole.
        val originalPoints = rawProfilePoints.drop(1).ifEmpty { rawProfilePoints }
        if (!(isMonotonic(originalPoints.map { it.x }) && isMonotonic(originalPoints.map { it.z }))) {
            throw contourError(
                lineNumber,
                "FANUC_G71_TYPE_I_MONOTONIC_REQUIRED",
                "G71 类型Ⅰ轮廓的 X 轴和 Z 轴都必须单调变化",
            )
        }
        val profileMinimumX = originalPoints.minOf { it.x }
        // True when start X lies below every profile X. Passes then step toward +X and the
        // allowance moves the profile toward -X; otherwise both signs flip.
        val externalCut = start.x < profileMinimumX - 1e-6
        val zDirection = firstZDirection(profile.points, start.z)
        val xDirection = if (externalCut) -finishX else finishX
        // The Z allowance shifts the profile against its own Z travel direction.
        val zOffset = -zDirection * finishZ
        val offsetProfile = originalPoints.map {
            point(it.x + xDirection, it.z + zOffset, it)
        }
        val profileXMinimum = offsetProfile.minOf { it.x }
        val profileXMaximum = offsetProfile.maxOf { it.x }
        val cycleStart = point(start.x + xDirection, start.z + zOffset, start)
        val step = 2.0 * depth
        val motions = mutableListOf<Motion>()
        motions += Motion(cycleStart, true, feed, lineNumber)
        var x = cycleStart.x + if (externalCut) step else -step
        // Example: start X60 above the profile with U2 gives passes at X56, X52, and so on, while
        // X stays above the offset profile's minimum.
        while (if (externalCut) x < profileXMaximum - 1e-6 else x > profileXMinimum + 1e-6) {
            // Pass length comes from the first offset segment crossing this X; if none crosses,
            // the far Z end of the profile is used.
            val profileZ = intersectionZ(x, offsetProfile)
                ?: if (zDirection > 0.0) offsetProfile.maxOf { it.z } else offsetProfile.minOf { it.z }
            motions += Motion(point(x, cycleStart.z, start), true, feed, lineNumber)
            motions += Motion(point(x, profileZ, start), false, feed, lineNumber)
            // Leaves the cut diagonally: R is added in Z, and 2×R in X away from the material.
            val retractPoint = point(
                x + if (externalCut) -2.0 * retract else 2.0 * retract,
                profileZ + retract,
                start,
            )
            motions += Motion(retractPoint, false, feed, lineNumber)
            motions += Motion(point(retractPoint.x, cycleStart.z, start), true, feed, lineNumber)
            x += if (externalCut) step else -step
        }
        motions += offsetProfile(profile, xDirection, zOffset, feed, lineNumber)
        motions += Motion(start, true, feed, lineNumber)
        return motions
    }

    /**
     * G72: the same scheme as G71 but stepping in Z by the first block's W, unscaled. The X
     * allowance is always added, and passes end at the first offset-profile X found at each Z,
     * falling back to its minimum X.
     */
    private fun roughFacing(
        profile: Profile,
        previous: Map<String, Double>,
        current: Map<String, Double>,
        start: MotionPlaneGeometry.Point3,
        lineNumber: Int,
    ): List<Motion> {
        val depth = abs(previous["W"] ?: 0.0)
        // Plain IllegalArgumentException, not ContourException, when W is missing or zero.
        require(depth > 1e-6) { "G72 requires a positive W depth." }
        val retract = abs(previous["R"] ?: 0.0)
        val finishX = abs(current["U"] ?: 0.0)
        val finishZ = abs(current["W"] ?: 0.0)
        val feed = (current["F"] ?: 0.0).toFloat()
        require(feed > 0f)
        val originalPoints = profile.points.map { it.target }
        val zDirection = firstZDirection(profile.points, start.z)
        val zOffset = -zDirection * finishZ
        val offsetProfile = originalPoints.map {
            point(it.x + finishX, it.z + zOffset, it)
        }
        val cycleStart = point(start.x + finishX, start.z + zOffset, start)
        val profileZLimit = if (zDirection > 0.0) offsetProfile.maxOf { it.z } else offsetProfile.minOf { it.z }
        val motions = mutableListOf<Motion>()
        motions += Motion(cycleStart, true, feed, lineNumber)
        var z = cycleStart.z + zDirection * depth
        // Stops once Z reaches the profile end in its travel direction.
        while (if (zDirection > 0.0) z < profileZLimit - 1e-6 else z > profileZLimit + 1e-6) {
            val profileX = intersectionX(z, offsetProfile) ?: offsetProfile.minOf { it.x }
            motions += Motion(point(cycleStart.x, z, start), true, feed, lineNumber)
            motions += Motion(point(profileX, z, start), false, feed, lineNumber)
            val retractPoint = point(profileX + 2.0 * retract, z + retract, start)
            motions += Motion(retractPoint, false, feed, lineNumber)
            motions += Motion(point(cycleStart.x, retractPoint.z, start), true, feed, lineNumber)
            z += zDirection * depth
        }
        motions += offsetProfile(profile, finishX, zOffset, feed, lineNumber)
        motions += Motion(start, true, feed, lineNumber)
        return motions
    }

    /**
     * G73: repeats the offset profile, with the offset shrinking linearly to the finishing
     * allowance. The first block gives R (pass count, at least 1) and U/W (total relief); the
     * endpoint block gives U/W (finishing allowance).
     */
    private fun patternContour(
        profile: Profile,
        previous: Map<String, Double>,
        current: Map<String, Double>,
        start: MotionPlaneGeometry.Point3,
        lineNumber: Int,
    ): List<Motion> {
        val passes = max((previous["R"] ?: 0.0).toInt(), 1)
        val deltaX = previous["U"] ?: 0.0
        val deltaZ = previous["W"] ?: 0.0
        val finishX = current["U"] ?: 0.0
        val finishZ = current["W"] ?: 0.0
        val feed = (current["F"] ?: 0.0).toFloat()
        val motions = mutableListOf<Motion>()
        for (pass in 0 until passes) {
            // Example: R3 U2 W1 with U0.5 W0.1 gives ratios 1, 0.5, 0, so X offsets are 4.5, 2.5,
            // 0.5 and Z offsets are 1.1, 0.6, 0.1.
            val ratio = if (passes > 1) (passes - 1 - pass).toDouble() / (passes - 1) else 0.0
            val passXOffset = finishX + 2.0 * deltaX * ratio
            val passZOffset = finishZ + deltaZ * ratio
            motions += Motion(point(start.x + passXOffset, start.z + passZOffset, start), true, feed, lineNumber)
            motions += offsetProfile(profile, passXOffset, passZOffset, feed, lineNumber)
        }
        motions += Motion(start, true, feed, lineNumber)
        return motions
    }

    /**
     * Shifts every profile point and arc center by the same offsets. Feed moves take the cycle
     * feed, rapids keep their own, and every move gets the cycle's line number.
     */
    private fun offsetProfile(
        profile: Profile,
        xOffset: Double,
        zOffset: Double,
        feedRate: Float,
        lineNumber: Int,
    ): List<Motion> = profile.points.map {
        Motion(
            target = point(it.target.x + xOffset, it.target.z + zOffset, it.target),
            rapid = it.rapid,
            feedRate = if (it.rapid) it.feedRate else feedRate,
            sourceLine = lineNumber,
            isExecutionStepEndpoint = it.isExecutionStepEndpoint,
            motionKind = it.motionKind,
            arcCenter = it.arcCenter?.let { center ->
                point(center.x + xOffset, center.z + zOffset, center)
            },
            arcClockwise = it.arcClockwise,
        )
    }

    /**
     * Finds the sign of the first profile Z that differs from the cycle start. With no such point,
     * the result is +1 when the last Z is at or past the start, including an empty list; otherwise
     * it is -1.
     */
    private fun firstZDirection(motions: List<Motion>, cycleStartZ: Double): Double {
        val change = motions.firstOrNull { abs(it.target.z - cycleStartZ) > 1e-6 }
        return when {
            change != null && change.target.z > cycleStartZ -> 1.0
            change == null && (motions.lastOrNull()?.target?.z ?: cycleStartZ) >= cycleStartZ -> 1.0
            else -> -1.0
        }
    }

    /**
     * Steps within 1e-6 are ignored; for example, [10, 10, 12, 11] is not monotonic, but [10, 10,
     * 12] is.
     */
    private fun isMonotonic(values: List<Double>): Boolean {
        var direction = 0
        values.zipWithNext().forEach { (start, end) ->
            val delta = end - start
            if (abs(delta) <= 1e-6) return@forEach
            val next = if (delta > 0.0) 1 else -1
            if (direction != 0 && next != direction) return false
            direction = next
        }
        return true
    }

    private fun contourError(lineNumber: Int, diagnosticId: String, message: String) =
        ContourException(lineNumber, diagnosticId, message)

    /**
     * Checks profile segments in order and returns the first Z where one crosses `x`, by linear
     * interpolation. A segment with constant X within tolerance yields its start Z first. Arcs are
     * seen only as the sampled points between chords.
     */
    private fun intersectionZ(x: Double, profile: List<MotionPlaneGeometry.Point3>): Double? =
        intersections(profile) { start, end ->
            if (x < minOf(start.x, end.x) - 1e-6 || x > maxOf(start.x, end.x) + 1e-6) return@intersections null
            if (abs(end.x - start.x) <= 1e-6) return@intersections listOf(start.z, end.z)
            listOf(start.z + (end.z - start.z) * ((x - start.x) / (end.x - start.x)))
        }.firstOrNull()

    /**
     * Mirror of `intersectionZ`: the first X where a segment crosses `z`.
     */
    private fun intersectionX(z: Double, profile: List<MotionPlaneGeometry.Point3>): Double? =
        intersections(profile) { start, end ->
            if (z < minOf(start.z, end.z) - 1e-6 || z > maxOf(start.z, end.z) + 1e-6) return@intersections null
            if (abs(end.z - start.z) <= 1e-6) return@intersections listOf(start.x, end.x)
            listOf(start.x + (end.x - start.x) * ((z - start.z) / (end.z - start.z)))
        }.firstOrNull()

    /**
     * Applies `block` to each consecutive pair of points and concatenates the results; null
     * results add nothing.
     */
    private fun intersections(
        profile: List<MotionPlaneGeometry.Point3>,
        block: (MotionPlaneGeometry.Point3, MotionPlaneGeometry.Point3) -> List<Double>?,
    ): List<Double> = profile.zipWithNext().flatMap { (start, end) -> block(start, end).orEmpty() }

    private fun distance(left: MotionPlaneGeometry.Point3, right: MotionPlaneGeometry.Point3): Double =
        sqrt(
            (left.x - right.x) * (left.x - right.x) +
                (left.y - right.y) * (left.y - right.y) +
                (left.z - right.z) * (left.z - right.z),
        )

    /**
     * Reads an N number only at the start of the line, with optional spaces and either case: "n 10
     * G01" gives 10, while an N later in the line is ignored.
     */
    private fun sequenceNumber(text: String): Int? =
        Regex("^\\s*N\\s*(\\d+)", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)?.toIntOrNull()

    private fun point(
        x: Double,
        z: Double,
        reference: MotionPlaneGeometry.Point3,
    ): MotionPlaneGeometry.Point3 = MotionPlaneGeometry.Point3(x, reference.y, z)

    /**
     * A cycle code with the words stored for it.
     */
    private data class StoredCycle(val code: Int, val parameters: Map<String, Double>)

    data class SourceLine(val number: Int, val text: String)

    /**
     * `handled` tells the caller whether the block was consumed; `skippedSourceLines` is filled
     * only for G70–G73 blocks that produce motion.
     */
    data class Result(
        val motions: List<Motion> = emptyList(),
        val handled: Boolean = false,
        val skippedSourceLines: Set<Int> = emptySet(),
    )

    /**
     * One move to `target`. `sourceLine` is the cycle block's line, except that G70 moves keep
     * their contour line; `arcCenter` is set only when the analyzer reported all three center
     * coordinates.
     */
    data class Motion(
        val target: MotionPlaneGeometry.Point3,
        val rapid: Boolean,
        val feedRate: Float,
        val sourceLine: Int,
        val isExecutionStepEndpoint: Boolean = true,
        val motionKind: PathMotionKind = PathMotionKind.LINEAR,
        val arcCenter: MotionPlaneGeometry.Point3? = null,
        val arcClockwise: Boolean = false,
    )

    /**
     * Carries the line (0 for P–Q range errors) and the diagnostic id with the message.
     */
    class ContourException(
        val lineNumber: Int,
        val diagnosticId: String,
        message: String,
    ) : IllegalArgumentException(message)

    /**
     * Contour moves together with the program line numbers of the P–Q range.
     */
    private data class Profile(
        val points: List<Motion>,
        val sourceLines: Set<Int>,
    )
}
