/*
 * Evaluates numeric CNC macro expressions in a Siemens or a FANUC dialect and returns a Double,
 * where comparisons and logical operators give 1.0 or 0.0. evaluate first screens the trimmed text
 * for comparison symbols and dialect keywords. Text without them is compiled into a small FastPlan
 * tree, cached per expression string in a map shared by every instance, and walked by
 * evaluateFast. Text the plan compiler cannot represent goes to the inner recursive-descent
 * Parser, which moves one index through the string and reads the variables and dialect of the
 * enclosing evaluator. Both paths report errors as ExpressionException carrying the caller's line
 * number.
 */
package com.torrotix.android.parser.execution

import com.torrotix.android.parser.contract.CncSystem
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.math.truncate

/**
 * Holds one variable snapshot and one dialect; each evaluate call builds a fresh Parser, so the
 * only state shared between calls is the companion's plan cache.
 */
class ExpressionEvaluator(
    variables: Map<String, Double>,
    private val system: CncSystem,
    variablesAreNormalized: Boolean = false,
) {
    /**
     * Lookups always use uppercase names, so keys are uppercased here unless the caller states
     * they already are, in which case the map is used as given; when two keys differ only in case,
     * such as "r1" and "R1", the later one in iteration order wins.
     */
    private val variables: Map<String, Double> = if (variablesAreNormalized) {
        variables
    } else {
        variables.entries.associateTo(linkedMapOf()) { (name, value) -> name.uppercase() to value }
    }

    /**
     * lineNumber only feeds ExpressionException. Example: "#1 + 2" has no comparison or keyword,
     * compiles to FastBinary(FastVariable("#1"), "+", FastConstant(2.0)) and returns the value of
     * #1 plus 2, or 2.0 when #1 is unset.
     */
    fun evaluate(expression: String, lineNumber: Int = 0): Double {
        val normalized = expression.trim()
        val fastPlan = if (requiresDialectParser(normalized)) {
            UnsupportedFastPlan
        } else {
            fastPlan(normalized)
        }
        // The identity test covers both text screened out above and text the plan compiler could
        // not represent.
        return if (fastPlan === UnsupportedFastPlan) {
            Parser(normalized, lineNumber).parse()
        } else {
            evaluateFast(fastPlan, lineNumber)
        }
    }

    // Comparisons and dialect keywords are only handled by the full parser.
    private fun requiresDialectParser(expression: String): Boolean {
        // Plain substring search on the uppercased text, so a keyword inside a longer name, such
        // as OR in COLOR, also routes to the full parser, which reads such names as identifiers.
        val normalized = expression.uppercase()
        // Catches ==, !=, <>, <=, >=, < and >, and a lone = that is not part of another operator.
        if (normalized.contains(SYMBOLIC_COMPARISON_PATTERN)) {
            return true
        }
        // Only the FANUC list holds MOD, because MOD is an infix operator only in the FANUC
        // grammar.
        val tokens = if (system.isSiemens) {
            listOf("NOT", "AND", "XOR", "OR", "B_NOT", "B_AND", "B_XOR", "B_OR", "EQ", "NE", "LT", "LE", "GT", "GE")
        } else {
            listOf("EQ", "NE", "LT", "LE", "GT", "GE", "AND", "OR", "XOR", "MOD", "NOT", "B_NOT", "B_AND", "B_XOR", "B_OR")
        }
        return tokens.any(normalized::contains)
    }

    /**
     * Compiled form of simple text: either one atom, or one top-level +, -, * or / between two
     * atoms, where an atom is a signed number, a variable, PI, or SIN, COS or TAN of another atom.
     */
    private sealed interface FastPlan
    /**
     * Sentinel for text that has no plan; evaluate checks it by identity and hands the text to
     * Parser.
     */
    private data object UnsupportedFastPlan : FastPlan
    private data class FastConstant(val value: Double) : FastPlan
    private data class FastVariable(val name: String) : FastPlan
    private data class FastSigned(val sign: Double, val value: FastPlan) : FastPlan
    private data class FastTrigFunction(val name: String, val argument: FastPlan) : FastPlan
    private data class FastBinary(val left: FastPlan, val operator: String, val right: FastPlan) : FastPlan

    /**
     * Walks the plan recursively; unset variables read as 0.0, the same default that the full
     * parser uses.
     */
    private fun evaluateFast(plan: FastPlan, lineNumber: Int): Double = when (plan) {
        is FastConstant -> plan.value
        is FastVariable -> variables[plan.name] ?: 0.0
        is FastSigned -> plan.sign * evaluateFast(plan.value, lineNumber)
        is FastTrigFunction -> {
            // Arguments are in degrees: SIN(90) converts 90 to PI/2 and gives 1.0.
            val value = toRadians(evaluateFast(plan.argument, lineNumber))
            when (plan.name) {
                "SIN" -> sin(value)
                "COS" -> cos(value)
                else -> tan(value)
            }
        }
        is FastBinary -> {
            val left = evaluateFast(plan.left, lineNumber)
            val right = evaluateFast(plan.right, lineNumber)
            // Computed before the operator is dispatched, using the same 1e-9 tolerance as the
            // full parser's comparisons.
            val equal = approximatelyEqual(left, right)
            when (plan.operator) {
                "+" -> left + right
                "-" -> left - right
                "*" -> left * right
                "/" -> {
                    // Only an exact zero fails; a divisor such as 1e-12 divides normally, which
                    // matches the full parser's division.
                    if (right == 0.0) throw ExpressionException(lineNumber, "EXECUTION_EXPRESSION_INVALID", "除数不能为 0")
                    left / right
                }
                "=", "==", "EQ" -> if (equal) 1.0 else 0.0
                "!=", "<>", "NE" -> if (!equal) 1.0 else 0.0
                "<", "LT" -> if (left < right && !equal) 1.0 else 0.0
                "<=", "LE" -> if (left < right || equal) 1.0 else 0.0
                ">", "GT" -> if (left > right && !equal) 1.0 else 0.0
                ">=", "GE" -> if (left > right || equal) 1.0 else 0.0
                else -> error("Unsupported fast expression operator")
            }
        }
        // evaluate diverts the sentinel to Parser before calling here, so this branch is not
        // reached through it.
        UnsupportedFastPlan -> error("Unsupported fast expression plan")
    }

    /**
     * Recursive-descent reader in which each level calls the next tighter one, and readers that
     * fail to match restore index so another rule can try the same position. From loosest to
     * tightest, FANUC has one comparison, then +, -, OR and XOR, then *, /, AND and MOD. Siemens
     * has one comparison, logical OR, XOR and AND, bitwise B_OR, B_XOR and B_AND, then +/- and *
     * and /. Both dialects then share power, unary and primary.
     */
    private inner class Parser(
        private val input: String,
        private val lineNumber: Int,
    ) {
        /**
         * Cursor into input; only the read and consume helpers move it.
         */
        private var index = 0

        fun parse(): Double {
            val value = parseExpression()
            skipSpaces()
            // Leftover text fails the whole expression. This is also how "1 LT 2 LT 3" is
            // rejected, since each comparison level reads at most one operator.
            if (!atEnd()) fail("无法解析表达式")
            return value
        }

        private fun parseExpression(): Double = if (system.isSiemens) {
            parseSiemensComparison()
        } else {
            parseFanucComparison()
        }

        private fun parseFanucComparison(): Double {
            val left = parseFanucAdd()
            // With no comparison the additive value passes through unchanged.
            val operator = readComparisonOperator() ?: return left
            val right = parseFanucAdd()
            return compare(left, right, operator)
        }

        private fun parseFanucAdd(): Double {
            var value = parseFanucMultiply()
            while (true) {
                value = when {
                    consume("+") -> value + parseFanucMultiply()
                    consume("-") -> value - parseFanucMultiply()
                    // FANUC OR and XOR are bitwise on values rounded to Int and share the level of
                    // + and -, read left to right: "3 OR 4" gives 7, and "1 + 2 OR 4" gives 3 OR 4
                    // = 7.
                    consumeWord("OR") -> bitwise(value, parseFanucMultiply()) { left, right -> left or right }
                    consumeWord("XOR") -> bitwise(value, parseFanucMultiply()) { left, right -> left xor right }
                    else -> return value
                }
            }
        }

        private fun parseFanucMultiply(): Double {
            var value = parsePower()
            while (true) {
                value = when {
                    consume("*") -> value * parsePower()
                    consume("/") -> {
                        val divisor = parsePower()
                        if (divisor == 0.0) fail("除数不能为 0")
                        value / divisor
                    }
                    // AND is bitwise and binds like *, so "6 AND 3 + 1" is (6 AND 3) + 1 = 3.
                    consumeWord("AND") -> bitwise(value, parsePower()) { left, right -> left and right }
                    consumeWord("MOD") -> {
                        // Both operands are rounded half to even before the remainder, and the
                        // remainder keeps the dividend's sign: "7.6 MOD 3" is 8 % 3 = 2, and "-7
                        // MOD 3" is -1.
                        val divisor = integer32(parsePower())
                        if (divisor == 0) fail("除数不能为 0")
                        (integer32(value) % divisor).toDouble()
                    }
                    else -> return value
                }
            }
        }

        private fun parseSiemensComparison(): Double {
            val left = parseSiemensOr()
            val operator = readComparisonOperator() ?: return left
            val right = parseSiemensOr()
            return compare(left, right, operator)
        }

        private fun parseSiemensOr(): Double {
            var value = parseSiemensXor()
            while (consumeSiemensBinaryOperator("OR")) {
                val right = parseSiemensXor()
                // Logical: any nonzero value is true and the result is 1.0 or 0.0, so "2 OR 0" is
                // 1.0. The right side is always parsed and evaluated, so "1 OR 1/0" still fails on
                // the division.
                value = if (isTruthy(value) || isTruthy(right)) 1.0 else 0.0
            }
            return value
        }

        private fun parseSiemensXor(): Double {
            var value = parseSiemensAnd()
            while (consumeSiemensBinaryOperator("XOR")) {
                val right = parseSiemensAnd()
                // True when exactly one side is nonzero: "3 XOR 5" is 0.0.
                value = if (isTruthy(value) xor isTruthy(right)) 1.0 else 0.0
            }
            return value
        }

        private fun parseSiemensAnd(): Double {
            var value = parseSiemensBitOr()
            while (consumeSiemensBinaryOperator("AND")) {
                val right = parseSiemensBitOr()
                // "2 AND 0.5" is 1.0, because both sides are nonzero.
                value = if (isTruthy(value) && isTruthy(right)) 1.0 else 0.0
            }
            return value
        }

        private fun parseSiemensBitOr(): Double {
            var value = parseSiemensBitXor()
            while (consumeSiemensBinaryOperator("B_OR")) {
                val right = parseSiemensBitXor()
                // B_OR binds tighter than the logical operators but looser than +, so "1 B_OR 2 +
                // 4" is 1 | 6 = 7.
                value = bitwise(value, right) { left, operand -> left or operand }
            }
            return value
        }

        private fun parseSiemensBitXor(): Double {
            var value = parseSiemensBitAnd()
            while (consumeSiemensBinaryOperator("B_XOR")) {
                val right = parseSiemensBitAnd()
                value = bitwise(value, right) { left, operand -> left xor operand }
            }
            return value
        }

        private fun parseSiemensBitAnd(): Double {
            var value = parseSiemensAddSubtract()
            while (consumeSiemensBinaryOperator("B_AND")) {
                val right = parseSiemensAddSubtract()
                value = bitwise(value, right) { left, operand -> left and operand }
            }
            return value
        }

        private fun parseSiemensAddSubtract(): Double {
            var value = parseSiemensMultiplyDivide()
            while (true) {
                value = when {
                    consume("+") -> value + parseSiemensMultiplyDivide()
                    consume("-") -> value - parseSiemensMultiplyDivide()
                    else -> return value
                }
            }
        }

        private fun parseSiemensMultiplyDivide(): Double {
            // The Siemens grammar has no infix MOD; MOD is reached only as the function MOD(a, b).
            var value = parsePower()
            while (true) {
                value = when {
                    consume("*") -> value * parsePower()
                    consume("/") -> {
                        val divisor = parsePower()
                        if (divisor == 0.0) fail("除数不能为 0")
                        value / divisor
                    }
                    else -> return value
                }
            }
        }

        /**
         * Power does not chain, and both sides are unary terms, so unary minus binds tighter:
         * "-2^2" is (-2)^2 = 4, and "2^-1" is 0.5. "**" is tried here before the multiplicative
         * loop resumes, so that loop's "*" never takes the first star.
         */
        private fun parsePower(): Double {
            val base = parseUnary()
            return if (consume("**") || consume("^")) base.pow(parseUnary()) else base
        }

        private fun parseUnary(): Double = when {
            // Siemens NOT needs whitespace after it and maps 0 to 1.0 and any nonzero value to
            // 0.0. It recurses into parseUnary, so it binds tighter than every binary operator:
            // "NOT 0 + 1" is 2.
            system.isSiemens && consumeSiemensUnaryOperator("NOT") -> if (isTruthy(parseUnary())) 0.0 else 1.0
            // Flips all 32 bits of the rounded value: "B_NOT 0" is -1.
            system.isSiemens && consumeSiemensUnaryOperator("B_NOT") -> integer32(parseUnary()).inv().toDouble()
            consume("+") -> parseUnary()
            consume("-") -> -parseUnary()
            else -> parsePrimary()
        }

        private fun parsePrimary(): Double {
            skipSpaces()
            if (consume("(") || consume("[")) {
                // Only the partner of the opening bracket closes it, so "(1]" fails.
                val closing = if (input[index - 1] == '[') "]" else ")"
                val value = parseExpression()
                if (!consume(closing)) fail("缺少闭合符号 $closing")
                return value
            }
            // Numbers come first, then #n and Rn variables, then names, so R12 is a variable while
            // RAD falls through to a name.
            readNumber()?.let { return it }
            readVariableName()?.let { return variables[it.uppercase()] ?: 0.0 }

            val name = readIdentifier()?.uppercase() ?: fail("无法解析表达式")
            if (!consume("(") && !consume("[")) {
                // A bare name is PI or a variable; unset names give 0.0 instead of failing.
                return if (name == "PI") PI else variables[name] ?: 0.0
            }

            // Function call: the closing delimiter must match the opening one.
            val opening = input[index - 1]
            val closing = if (opening == '[') "]" else ")"
            val arguments = mutableListOf<Double>()
            skipSpaces()
            // A delimiter that closes at once gives an empty argument list, which each function's
            // arity check then rejects.
            if (!peek(closing[0])) {
                do {
                    // Each argument is a full expression, and may hold its own comparison.
                    arguments += parseExpression()
                } while (consume(","))
            }
            if (!consume(closing)) fail("函数 $name 缺少闭合符号 $closing")
            return evaluateFunction(name, arguments, opening)
        }

        /**
         * Dispatches on the uppercased name. Trig inputs and inverse-trig outputs are in degrees.
         * Dialect restrictions fail with messages that fail() maps to specific diagnostic IDs.
         */
        private fun evaluateFunction(name: String, args: List<Double>, opening: Char): Double = when (name) {
            "ABS" -> {
                // FANUC requires ABS[...] and Siemens requires ABS(...); the other functions
                // accept either delimiter.
                if (!system.isSiemens && opening != '[') fail("FANUC 的 ABS 必须使用方括号")
                if (system.isSiemens && opening != '(') fail("SIEMENS 的 ABS 必须使用圆括号")
                abs(single(name, args))
            }
            "SIN" -> sin(toRadians(single(name, args)))
            "COS" -> cos(toRadians(single(name, args)))
            "TAN" -> tan(toRadians(single(name, args)))
            "ASIN" -> toDegrees(asin(single(name, args)))
            "ACOS" -> toDegrees(acos(single(name, args)))
            "ATAN" -> toDegrees(atan(single(name, args)))
            "ATAN2" -> {
                if (!system.isSiemens) fail("FANUC 不支持 ATAN2")
                val (y, x) = pair(name, args)
                // Both zero returns 0 directly; otherwise ATAN2(1, 0) gives 90.
                if (y == 0.0 && x == 0.0) 0.0 else toDegrees(atan2(y, x))
            }
            "SQRT" -> {
                val value = single(name, args)
                // Negatives down to -1e-9 are treated as rounding noise and clamped to 0, so
                // SQRT(-1e-12) is 0 while SQRT(-0.001) fails.
                if (value < -TOLERANCE) fail("SQRT 不能处理负数")
                sqrt(max(value, 0.0))
            }
            "POT" -> {
                if (!system.isSiemens) fail("FANUC 不支持 POT")
                val value = single(name, args)
                value * value
            }
            "POW" -> {
                val (base, exponent) = pair(name, args)
                base.pow(exponent)
            }
            "MOD" -> {
                val (left, right) = pair(name, args)
                // Floating-point remainder with the dividend's sign, unlike the infix FANUC MOD,
                // which rounds first: MOD(7.5, 2) is 1.5.
                left % right
            }
            "MAX" -> {
                val (left, right) = pair(name, args)
                max(left, right)
            }
            "MIN" -> {
                val (left, right) = pair(name, args)
                min(left, right)
            }
            "TRUNC" -> truncate(single(name, args))
            "ROUND" -> round(single(name, args))
            "FIX" -> truncate(single(name, args))
            "FUP" -> {
                val value = single(name, args)
                // Rounds away from zero: FUP(1.2) is 2, and FUP(-1.2) is -2.
                if (value >= 0) ceil(value) else floor(value)
            }
            "EXP" -> exp(single(name, args))
            "LN" -> ln(single(name, args))
            "DEG" -> toDegrees(single(name, args))
            "RAD" -> toRadians(single(name, args))
            "ATANT" -> fail(if (system.isSiemens) "SIEMENS 不支持 ATANT" else "FANUC 不支持 ATANT")
            else -> fail("未知函数 $name")
        }

        private fun single(name: String, args: List<Double>): Double {
            requireArgs(name, args, 1)
            return args[0]
        }

        private fun pair(name: String, args: List<Double>): Pair<Double, Double> {
            requireArgs(name, args, 2)
            return args[0] to args[1]
        }

        /**
         * Arity is exact, so MAX(1, 2, 3) fails instead of ignoring the extra argument.
         */
        private fun requireArgs(name: String, args: List<Double>, count: Int) {
            if (args.size != count) {
                fail("函数 $name 需要 $count 个参数")
            }
        }

        /**
         * Scans digits, dots and at most one exponent. A scan that does not parse, such as
         * "1.2.3", or one with no digit, such as ".", restores index and returns null.
         */
        private fun readNumber(): Double? {
            skipSpaces()
            val start = index
            var digits = false
            var exponent = false
            while (!atEnd()) {
                val char = input[index]
                when {
                    char in '0'..'9' -> {
                        digits = true
                        index++
                    }
                    char == '.' -> index++
                    (char == 'e' || char == 'E') && !exponent -> {
                        // Skips an optional exponent sign; E only belongs to the number when a
                        // digit follows, so in "2E" the scan stops before E.
                        val next = if (index + 1 < input.length && (input[index + 1] == '+' || input[index + 1] == '-')) index + 2 else index + 1
                        if (next >= input.length || !input[next].isDigit()) break
                        exponent = true
                        index = next
                    }
                    else -> break
                }
            }
            val value = input.substring(start, index).toDoubleOrNull()?.takeIf { digits }
            if (value == null) index = start
            return value
        }

        // Reads "#<digits>" or "R<digits>" variable references.
        private fun readVariableName(): String? {
            skipSpaces()
            val start = index
            if (peek('#')) {
                index++
                while (!atEnd() && input[index].isDigit()) index++
                return input.substring(start, index).takeIf { it.length > 1 }
            }
            // R counts only when at least one digit follows it; otherwise index is restored so
            // names such as RAD reach readIdentifier.
            if (!atEnd() && input[index].equals('R', ignoreCase = true)) {
                index++
                while (!atEnd() && input[index].isDigit()) index++
                return if (index > start + 1) input.substring(start, index) else {
                    index = start
                    null
                }
            }
            return null
        }

        private fun readIdentifier(): String? {
            skipSpaces()
            val start = index
            while (!atEnd() && (input[index].isLetterOrDigit() || input[index] == '_')) {
                index++
            }
            // Returns null when no name character is at the cursor; only leading spaces are
            // consumed then.
            return input.substring(start, index).takeIf { it.isNotEmpty() }
        }

        private fun readComparisonOperator(): String? {
            skipSpaces()
            // Two-character symbols are tried before < and >, so "<=" is not read as "<" followed
            // by "=".
            val operators = if (system.isSiemens) listOf("==", "<>", "<=", ">=", "<", ">") else listOf("EQ", "NE", "LT", "LE", "GT", "GE")
            return operators.firstOrNull { consume(it, caseInsensitive = true) }
        }

        private fun consumeWord(value: String): Boolean {
            skipSpaces()
            val start = index
            if (!consume(value, caseInsensitive = true)) return false
            // Keeps a keyword from matching the start of a name: in "ORDER", OR is followed by D,
            // so it is rejected and index is restored.
            if (!atEnd() && (input[index].isLetterOrDigit() || input[index] == '_')) {
                index = start
                return false
            }
            return true
        }

        // Siemens keyword operators must be surrounded by whitespace.
        private fun consumeSiemensBinaryOperator(value: String): Boolean {
            val start = index
            // Whitespace must lie at the cursor or just before it, so "1OR 2" is not read as an
            // OR.
            val previousIsSpace = !atEnd() && input[index].isWhitespace() || index > 0 && input[index - 1].isWhitespace()
            if (!previousIsSpace) {
                return false
            }
            skipSpaces()
            // Whitespace is also required after the keyword, so a keyword at the very end, or
            // written directly before "(", is not taken as an operator.
            if (consume(value, caseInsensitive = true) && !atEnd() && input[index].isWhitespace()) {
                return true
            }
            index = start
            return false
        }

        /**
         * Unlike the binary form, this needs no whitespace before the keyword, so "(NOT 1)"
         * parses.
         */
        private fun consumeSiemensUnaryOperator(value: String): Boolean {
            val start = index
            skipSpaces()
            if (consume(value, caseInsensitive = true) && !atEnd() && input[index].isWhitespace()) {
                return true
            }
            index = start
            return false
        }

        private fun consume(value: String, caseInsensitive: Boolean = false): Boolean {
            skipSpaces()
            // regionMatches returns false when the region runs past the end of input, so no bounds
            // check is needed here.
            if (!input.regionMatches(index, value, 0, value.length, caseInsensitive)) return false
            index += value.length
            return true
        }

        private fun peek(char: Char): Boolean {
            skipSpaces()
            return !atEnd() && input[index] == char
        }

        private fun skipSpaces() {
            while (!atEnd() && input[index].isWhitespace()) index++
        }

        private fun atEnd(): Boolean = index >= input.length

        private fun compare(left: Double, right: Double, operator: String): Double {
            // Equality uses TOLERANCE, and the strict tests also require inequality: 1.0 LT
            // 1.0000000001 is 0.0, while 1.0 LE 1.0000000001 is 1.0.
            val result = approximatelyEqual(left, right)
            return when (operator.uppercase()) {
                "EQ", "==", "=" -> if (result) 1.0 else 0.0
                "NE", "<>", "!=" -> if (!result) 1.0 else 0.0
                "LT", "<" -> if (left < right && !result) 1.0 else 0.0
                "LE", "<=" -> if (left < right || result) 1.0 else 0.0
                "GT", ">" -> if (left > right && !result) 1.0 else 0.0
                "GE", ">=" -> if (left > right || result) 1.0 else 0.0
                else -> fail("无法解析表达式")
            }
        }

        /**
         * Both operands go through integer32, so fractional operands are rounded and out-of-range
         * ones fail before the bit operation.
         */
        private fun bitwise(left: Double, right: Double, operation: (Int, Int) -> Int): Double {
            return operation(integer32(left), integer32(right)).toDouble()
        }

        private fun integer32(value: Double): Int {
            // NaN, infinities and values outside Int range fail instead of wrapping; other values
            // round half to even, so 2.5 becomes 2.
            if (value.isNaN() || value.isInfinite() || value < Int.MIN_VALUE || value > Int.MAX_VALUE) {
                fail("无法解析表达式")
            }
            return round(value).toLong().toInt()
        }

        /**
         * The diagnostic ID is chosen from words in the message, so rewording a message can change
         * the ID callers see. Under FANUC, ATAN2 and ATANT failures both map to
         * FANUC_ATAN_EXTENSION_UNSUPPORTED.
         */
        private fun fail(message: String): Nothing = throw ExpressionException(
            lineNumber = lineNumber,
            diagnosticId = when {
                message.contains("FANUC") && message.contains("ATAN") -> "FANUC_ATAN_EXTENSION_UNSUPPORTED"
                message.contains("FANUC") && message.contains("POT") -> "FANUC_POT_UNSUPPORTED"
                message.contains("FANUC") && message.contains("ABS") -> "FANUC_ABS_DELIMITER_INVALID"
                message.contains("SIEMENS") && message.contains("ABS") -> "SIEMENS_ABS_DELIMITER_INVALID"
                else -> "EXECUTION_EXPRESSION_INVALID"
            },
            message = message,
        )

        private fun approximatelyEqual(left: Double, right: Double): Boolean {
            // Infinities and NaN compare exactly, so NaN never equals anything, including itself.
            return if (left.isFinite() && right.isFinite()) kotlin.math.abs(left - right) <= TOLERANCE else left == right
        }

        /**
         * Only zero is false, with no tolerance, so 1e-12 counts as true.
         */
        private fun isTruthy(value: Double): Boolean = value != 0.0
    }

    /**
     * Shared by all evaluators: constants, the plan cache and the plan compiler. A plan depends
     * only on the expression text, not on the variables or the dialect.
     */
    private companion object {
        /**
         * Used for equality tests on both paths and for the SQRT clamp.
         */
        const val TOLERANCE = 1.0E-9
        const val MAX_FAST_PLAN_CACHE_SIZE = 2048
        /**
         * The lookarounds let a single = match only when it is not part of ==, <=, >= or a similar
         * pair.
         */
        val SYMBOLIC_COMPARISON_PATTERN = Regex("""==|!=|<>|<=|>=|(?<![<>=])=(?!=)|<|>""")
        val FAST_BINARY_OPERATORS = listOf("+", "-", "*", "/")
        /**
         * Keyed by the trimmed expression text; ConcurrentHashMap lets evaluators on different
         * threads share it.
         */
        val fastPlans = ConcurrentHashMap<String, FastPlan>()

        // Compiled plans are cached until the cache reaches its size limit.
        fun fastPlan(expression: String): FastPlan {
            fastPlans[expression]?.let { return it }
            val plan = compileFastPlan(expression)
            // Once the cache holds 2048 plans, new plans are still built and returned but not
            // stored; entries are never evicted.
            if (fastPlans.size < MAX_FAST_PLAN_CACHE_SIZE) fastPlans.putIfAbsent(expression, plan)
            return plan
        }

        /**
         * Tries the whole text as one atom, then splits at the first top-level operator and
         * requires each side to be an atom. "1-2-3" splits into "1" and "2-3"; the right side is
         * not an atom, so chains go to the full parser, which keeps left-to-right order.
         */
        fun compileFastPlan(expression: String): FastPlan {
            compileFastAtom(expression)?.let { return it }
            val operator = findTopLevelOperator(expression) ?: return UnsupportedFastPlan
            val left = compileFastAtom(expression.substring(0, operator.first)) ?: return UnsupportedFastPlan
            val right = compileFastAtom(expression.substring(operator.first + operator.second.length)) ?: return UnsupportedFastPlan
            return FastBinary(left, operator.second, right)
        }

        fun compileFastAtom(expression: String): FastPlan? {
            var value = expression.trim()
            if (value.isEmpty()) return null
            val sign = when (value.first()) {
                '+' -> {
                    value = value.drop(1).trimStart()
                    1.0
                }
                '-' -> {
                    value = value.drop(1).trimStart()
                    -1.0
                }
                else -> 1.0
            }
            if (value.isEmpty()) return null
            value.toDoubleOrNull()?.let { return FastConstant(sign * it) }
            val openIndex = value.indexOfFirst { it == '(' || it == '[' }
            if (openIndex > 0) {
                val closing = if (value[openIndex] == '(') ')' else ']'
                // The last character must close the first bracket. In "SIN(1)+COS(2)" the argument
                // "1)+COS(2" is not an atom, so the whole text falls back to the split at "+".
                if (value.lastOrNull() != closing) return null
                val name = value.substring(0, openIndex).trim().uppercase()
                if (name !in setOf("SIN", "COS", "TAN")) return null
                val argument = compileFastAtom(value.substring(openIndex + 1, value.lastIndex)) ?: return null
                val function = FastTrigFunction(name, argument)
                return if (sign == 1.0) function else FastSigned(sign, function)
            }
            val normalized = value.uppercase()
            // Accepts #digits, R followed by digits, or a name starting with a letter or
            // underscore; text such as "1A" is not an atom.
            val looksLikeVariable = (normalized.length > 1 && (normalized.first() == '#' || normalized.first() == 'R') &&
                normalized.drop(1).all(Char::isDigit)) || (normalized.first().isLetter() || normalized.first() == '_') &&
                normalized.all { it.isLetterOrDigit() || it == '_' }
            if (!looksLikeVariable) return null
            val base = if (normalized == "PI") FastConstant(PI) else FastVariable(normalized)
            return if (sign == 1.0) base else FastSigned(sign, base)
        }

        fun findTopLevelOperator(expression: String): Pair<Int, String>? {
            var depth = 0
            for (index in expression.indices) {
                when (expression[index]) {
                    '(', '[' -> depth++
                    ')', ']' -> depth--
                }
                // index > 0 skips a leading sign, and depth is updated before the test, so only
                // operators outside every bracket split: in "SIN(1+2)*3" the split is at "*".
                if (depth == 0 && index > 0) {
                    FAST_BINARY_OPERATORS.firstOrNull { expression.regionMatches(index, it, 0, it.length, ignoreCase = true) }
                        ?.let { return index to it.uppercase() }
                }
            }
            return null
        }

        /**
         * Used by evaluateFast; Parser has a copy of its own with the same rule.
         */
        fun approximatelyEqual(left: Double, right: Double): Boolean {
            return if (left.isFinite() && right.isFinite()) kotlin.math.abs(left - right) <= TOLERANCE else left == right
        }

        /**
         * Conversions between degrees and radians, used by the trig functions on both paths.
         */
        fun toDegrees(value: Double): Double = value * 180.0 / PI
        fun toRadians(value: Double): Double = value * PI / 180.0
    }

    /**
     * Extends IllegalArgumentException, so handlers for that type also catch it. diagnosticId is
     * one of the IDs chosen in fail, or EXECUTION_EXPRESSION_INVALID for division by zero on the
     * plan path.
     */
    class ExpressionException(
        val lineNumber: Int,
        val diagnosticId: String,
        message: String,
    ) : IllegalArgumentException(message)
}
