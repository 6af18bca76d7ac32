/*
 * Decides whether a CNC program needs Pro access. Comments are stripped first, then the program is
 * matched against shared patterns for control flow, math functions, variables and arithmetic, and
 * finally against canned-cycle patterns for the selected control. Guided practice skips every
 * check.
 */
package com.torrotix.android.membership

import com.torrotix.android.parser.contract.CncSystem

object MembershipSimulationPolicy {
    enum class AccessContext {
        STANDARD,
        GUIDED_PRACTICE,
    }

    fun requiresProAccess(
        code: String,
        system: CncSystem,
        accessContext: AccessContext = AccessContext.STANDARD,
    ): Boolean {
        // Returns before any parsing, so guided practice never requires Pro, whatever the program
        // contains.
        if (accessContext == AccessContext.GUIDED_PRACTICE) return false
        // Stripping comments first keeps words like "(IF ...)" or "; G81" inside comments from
        // counting.
        val cleanCode = code.removingComments()
        return controlExpression.containsMatchIn(cleanCode) ||
            variableExpression.containsMatchIn(cleanCode) ||
            binaryArithmeticExpression.containsMatchIn(cleanCode) ||
            when (system) {
                // Siemens adds no cycle pattern, so only the three shared checks apply to it.
                CncSystem.SIEMENS_MILLING,
                CncSystem.SIEMENS_TURNING,
                -> false
                CncSystem.FANUC_MILLING -> fanucMillingCycleExpression.containsMatchIn(cleanCode)
                CncSystem.FANUC_TURNING ->
                    fanucTurningCompoundCycleExpression.containsMatchIn(cleanCode) ||
                        turningG90CycleExpression.containsMatchIn(cleanCode) ||
                        turningSimpleCycleExpression.containsMatchIn(cleanCode)
            }
    }

    // Drops parenthesized comments and everything after a ';' outside parentheses, line by line.
    private fun String.removingComments(): String =
        lineSequence().joinToString(separator = "\n") { line ->
            buildString {
                // Depth tracks nested parentheses. For example, "G1 (a (b) c) X5" becomes "G1
                // X5".
                var parenthesesDepth = 0
                line.forEach { character ->
                    when {
                        // A ';' inside parentheses is dropped as comment text. Only a top-level
                        // ';' ends the kept part of the line.
                        character == ';' && parenthesesDepth == 0 -> return@buildString
                        character == '(' -> parenthesesDepth += 1
                        // A stray ')' at depth zero is not counted and falls through to the append
                        // branch.
                        character == ')' && parenthesesDepth > 0 -> parenthesesDepth -= 1
                        parenthesesDepth == 0 -> append(character)
                    }
                }
            }
        }

    private val controlExpression = Regex(
        pattern = "\\b(WHILE|IF|GOTO|DO\\d*|END\\d*|LOOP|FOR|REPEATB?|UNTIL|" +
            "PROC|CALL|MCALL|CYCLE\\d*|" +
            "SIN|COS|TAN|ASIN|ACOS|ATAN|SQRT|ABS|ROUND|FIX|FUP|LN|EXP|M98|M99)\\b",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * Any '#', '$' or bracket counts, as does an R-parameter assignment such as "R1 =".
     */
    private val variableExpression = Regex(
        pattern = "(#|\\$|\\[|]|\\bR\\d+\\s*=)",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * '+', '*' and '/' count anywhere. A '-' counts only as subtraction between operands, so
     * "10-2" matches but the sign in "X-5" does not.
     */
    private val binaryArithmeticExpression = Regex(
        pattern = "(\\+|\\*|/|(?<=[0-9\\]\\)])\\s*-\\s*(?=[0-9#R\\[]))",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * The lookarounds reject longer words, so "G081" matches but "G810" and "G81.1" do not.
     */
    private val fanucMillingCycleExpression = Regex(
        // Comments have already been removed. Fanuc permits redundant leading zeros here.
        pattern = "(?<![A-Z0-9_.])G0*(73|76|8[1-6])(?![A-Z0-9_.])",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * Matches G70 through G76, with optional leading zeros such as "G071".
     */
    private val fanucTurningCompoundCycleExpression = Regex(
        pattern = "(?<![A-Z0-9_.])G0*7[0-6](?![A-Z0-9_.])",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * Each line is tested on its own. A G90 line qualifies only if it has no G0 to G3, no M code,
     * and both an X/U and a Z/W value. For example, "G90 X20 Z-30 F0.2" matches, but "G90 G1 X20
     * Z-30" does not.
     */
    private val turningG90CycleExpression = Regex(
        pattern = "^(?=[^\\n]*\\bG0*90\\b)(?![^\\n]*\\bG0*[0-3]\\b)" +
            "(?![^\\n]*\\bM0*\\d+\\b)" +
            "(?=[^\\n]*(?:X|U)[+-]?(?:\\d|\\.))" +
            "(?=[^\\n]*(?:Z|W)[+-]?(?:\\d|\\.))[^\\n]*$",
        options = setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE),
    )

    /**
     * This works like the G90 check for G92 and G94, but it needs only one axis value and does not
     * exclude M codes.
     */
    private val turningSimpleCycleExpression = Regex(
        pattern = "^(?=[^\\n]*\\bG0*(?:92|94)\\b)(?![^\\n]*\\bG0*[0-3]\\b)" +
            "(?=[^\\n]*(?:X|U|Z|W)[+-]?(?:\\d|\\.))[^\\n]*$",
        options = setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE),
    )
}
