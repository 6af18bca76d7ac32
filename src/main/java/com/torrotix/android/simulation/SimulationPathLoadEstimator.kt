/*
 * Predicts how costly a program text will be to turn into a simulated path, using one pass over
 * its non-blank lines. Each line is tested for motion, arc, loop, call, transform, math-function
 * and axis-address patterns, and each matching category adds one to its counter. The counts then
 * feed fixed linear weights for a base time, a point count and an executed-block count. The
 * private matchers share one scan loop and differ only in which characters may border a match. No
 * state is kept between calls.
 */
package com.torrotix.android.simulation

import java.util.Locale

internal object SimulationPathLoadEstimator {
    private val motionCodes = arrayOf("G0", "G00", "G1", "G01", "G2", "G02", "G3", "G03")
    private val arcCodes = arrayOf("G2", "G02", "G3", "G03")
    private val loopKeywords = arrayOf("WHILE", "FOR", "REPEAT", "REPEATB", "LOOP")
    private val callKeywords = arrayOf(
        "MCALL", "CALL", "M98", "M99",
        "G65", "G66", "G67", "G70", "G71", "G72", "G73", "G74", "G75", "G76",
    )
    private val transformKeywords = arrayOf(
        "TRANS", "ATRANS", "ROT", "AROT", "TRAORI", "CYCLE800", "G68", "G69",
    )
    private val mathKeywords = arrayOf("SIN", "COS", "TAN", "ASIN", "ACOS", "ATAN", "SQRT", "ABS")

    fun estimate(source: String): SimulationPathLoadEstimate {
        var sourceLineCount = 0L
        var arcBlockCount = 0L
        var loopConstructCount = 0L
        var callConstructCount = 0L
        var transformConstructCount = 0L
        var expressionCount = 0L
        var fiveAxisAddressCount = 0L
        var sixAxisAddressCount = 0L
        var motionBlockCount = 0L

        // lineSequence splits on any line break, so an empty source yields one blank line; all
        // counts stay zero and the result is 0.2 s with zero points.
        source.lineSequence().forEach { line ->
            if (line.isBlank()) return@forEach
            sourceLineCount += 1
            // Root-locale uppercasing lets every matcher compare against the upper-case tables
            // whatever the device language is.
            val normalized = line.uppercase(Locale.ROOT)
            // One line adds at most one to each counter, however many codes it holds; a G2 line
            // counts as both motion and arc.
            if (motionCodes.any { containsCommand(normalized, it) }) {
                motionBlockCount += 1
            }
            if (arcCodes.any { containsCommand(normalized, it) }) {
                arcBlockCount += 1
            }
            if (loopKeywords.any { containsKeyword(normalized, it) }) {
                loopConstructCount += 1
            }
            if (callKeywords.any { containsCommandOrKeyword(normalized, it) }) {
                callConstructCount += 1
            }
            if (transformKeywords.any { containsCommandOrKeyword(normalized, it) }) {
                transformConstructCount += 1
            }
            if (mathKeywords.any { containsFunction(normalized, it) }) {
                expressionCount += 1
            }
            // A line counts once when any U, V or W (or A, B or C below) follows a
            // non-alphanumeric character or starts the line.
            if (containsAddress(normalized, "UVW")) {
                fiveAxisAddressCount += 1
            }
            if (containsAddress(normalized, "ABC")) {
                sixAxisAddressCount += 1
            }
        }

        // Each count carries a fixed weight in seconds, so a single WHILE line gives 0.2 + 0.00072
        // + 0.35 plus the per-character term.
        val roughSeconds = 0.200 +
            sourceLineCount * 0.000720 +
            source.length * 0.0000015 +
            arcBlockCount * 0.000800 +
            loopConstructCount * 0.350000 +
            callConstructCount * 0.120000 +
            transformConstructCount * 0.004000 +
            expressionCount * 0.001500 +
            fiveAxisAddressCount * 0.001200 +
            sixAxisAddressCount * 0.002500

        // The point estimate never drops below the line count; the motion term multiplies before
        // dividing, so 3 motion blocks give 9 / 2 = 4 in Long arithmetic.
        val estimatedPointCount = maxOf(
            sourceLineCount,
            loopConstructCount * 4_096L +
                callConstructCount * 1_536L +
                arcBlockCount * 24L +
                motionBlockCount * 3L / 2L +
                sixAxisAddressCount * 3L,
        )
        // Point cost is capped at 50,000 points at 12 µs each for the first figure and at 200,000
        // points at 30 µs each for the second, so large loop counts cannot grow the time without
        // limit.
        val roughPoints = minOf(estimatedPointCount, 50_000L)
        val preciseSeconds = roughSeconds + roughPoints * 0.000012
        val boundedSeconds = roughSeconds + minOf(estimatedPointCount, 200_000L) * 0.000030
        // The returned rough time is the 50,000-capped figure and the precise time is the
        // 200,000-capped one; executed blocks assume 2,048 per loop line and 384 per call line.
        return SimulationPathLoadEstimate(
            roughSeconds = preciseSeconds,
            preciseSeconds = boundedSeconds,
            estimatedExecutedBlockCount = sourceLineCount + loopConstructCount * 2_048L + callConstructCount * 384L,
            estimatedPointCount = estimatedPointCount,
        )
    }

    /**
     * Matches a code not preceded by a letter or digit and not followed by a digit, so G1 matches
     * in G1X10 but not in G10 or XG1; after a rejected hit the scan resumes one character later.
     */
    private fun containsCommand(text: String, command: String): Boolean {
        var start = 0
        while (start < text.length) {
            val index = text.indexOf(command, start)
            if (index < 0) return false
            val prefixOk = index == 0 || !text[index - 1].isLetterOrDigit()
            val after = index + command.length
            val suffixOk = after >= text.length || !text[after].isDigit()
            if (prefixOk && suffixOk) return true
            start = index + 1
        }
        return false
    }

    /**
     * Uses the same scan as containsCommand, but the next character must not be a letter either,
     * so FOR does not match FORMAT.
     */
    private fun containsKeyword(text: String, keyword: String): Boolean {
        var start = 0
        while (start < text.length) {
            val index = text.indexOf(keyword, start)
            if (index < 0) return false
            val prefixOk = index == 0 || !text[index - 1].isLetterOrDigit()
            val after = index + keyword.length
            val suffixOk = after >= text.length || !text[after].isLetterOrDigit()
            if (prefixOk && suffixOk) return true
            start = index + 1
        }
        return false
    }

    /**
     * Values starting with G or M, MCALL included, take the command rule; words such as TRANS take
     * the word-boundary rule.
     */
    private fun containsCommandOrKeyword(text: String, value: String): Boolean =
        if (value.firstOrNull() == 'G' || value.firstOrNull() == 'M') containsCommand(text, value) else containsKeyword(text, value)

    /**
     * A name counts only when an opening parenthesis or bracket follows after optional whitespace,
     * so SIN (X) matches but a bare SIN does not.
     */
    private fun containsFunction(text: String, function: String): Boolean {
        var start = 0
        while (start < text.length) {
            val index = text.indexOf(function, start)
            if (index < 0) return false
            val prefixOk = index == 0 || !text[index - 1].isLetterOrDigit()
            val after = index + function.length
            var probe = after
            while (probe < text.length && text[probe].isWhitespace()) probe += 1
            if (prefixOk && probe < text.length && (text[probe] == '(' || text[probe] == '[')) return true
            start = index + 1
        }
        return false
    }

    /**
     * Only the preceding character is checked, so in X10 A5 the A counts because it follows a
     * space.
     */
    private fun containsAddress(text: String, addresses: String): Boolean =
        text.indices.any { index -> text[index] in addresses && (index == 0 || !text[index - 1].isLetterOrDigit()) }
}
