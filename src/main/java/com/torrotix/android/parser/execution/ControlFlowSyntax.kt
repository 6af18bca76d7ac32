/*
 * Recognises FANUC and Siemens control-flow statements in CNC program lines (jumps, loops,
 * IF/ELSE/ENDIF blocks and FANUC conditional assignments) and builds whole-program maps from them.
 * The per-line parsers first strip a leading N-number and NAME: label with withoutLabel, then
 * match regexes, returning null when a line is not the construct asked for. labelIndex, loopPairs
 * and siemensConditionalLayout scan the lines in order, keyed by zero-based line index, and match
 * openers to closers with stacks. Errors surface as SyntaxException carrying a one-based line
 * number and a diagnostic id.
 */
package com.torrotix.android.parser.execution

import com.torrotix.android.parser.contract.CncSystem

object ControlFlowSyntax {
    /**
     * condition is null for an unconditional jump; target is digits for FANUC and an uppercased
     * N-number or label for Siemens; command is the uppercased keyword, which for FANUC is "GOTO".
     */
    data class Jump(
        val condition: String?,
        val target: String,
        val direction: JumpDirection,
        val command: String,
    )

    /**
     * Built only from "IF [cond] THEN #n = expr"; variable is uppercased, such as "#100", and
     * expression is left unevaluated.
     */
    data class FanucConditionalAssignment(
        val condition: String,
        val variable: String,
        val expression: String,
    )

    /**
     * ifTargets maps an IF index to (ELSE index or null, ENDIF index); elseEnds maps ELSE to
     * ENDIF. IF at 0, ELSE at 2, ENDIF at 4 gives ifTargets {0=(2,4)} and elseEnds {2=4}.
     */
    data class ConditionalLayout(
        val ifTargets: Map<Int, Pair<Int?, Int>>,
        val elseEnds: Map<Int, Int>,
    )

    /**
     * FORWARD comes from GOTOF, BACKWARD from GOTOB, and ANY from GOTO, which covers every FANUC
     * jump.
     */
    enum class JumpDirection { ANY, FORWARD, BACKWARD }

    sealed interface SiemensConditional {
        data class If(val condition: String) : SiemensConditional
        data object Else : SiemensConditional
        data object EndIf : SiemensConditional
    }

    sealed interface Loop {
        /**
         * fanucDoId is set only from a FANUC "WHILE [..] DOn" line; Siemens WHILE and ENDWHILE
         * leave it null.
         */
        data class WhileStart(val condition: String, val fanucDoId: Int? = null) : Loop
        data class WhileEnd(val fanucDoId: Int? = null) : Loop
        /**
         * All four fields are unevaluated expression text; step is "1" when the STEP clause is
         * absent.
         */
        data class For(val variable: String, val start: String, val end: String, val step: String) : Loop
        data object EndFor : Loop
        data object Repeat : Loop
        data class Until(val condition: String) : Loop
        data object UnconditionalStart : Loop
        data object UnconditionalEnd : Loop
    }

    /**
     * The \b after the digits rejects "N10X" (no word boundary) but accepts "N10 G1".
     */
    private val sequenceNumberLabelPattern = Regex("^N(\\d+)\\b", RegexOption.IGNORE_CASE)
    /**
     * Allows an N-number before the label, so "N20 LOOP1: ..." yields LOOP1.
     */
    private val namedLabelPattern = Regex("^(?:N\\d+\\s*)?([A-Z_][A-Z0-9_]*):", RegexOption.IGNORE_CASE)
    private val fanucLoopEndPattern = Regex("^END\\s*(\\d+)\\s*$", RegexOption.IGNORE_CASE)
    /**
     * Lazy groups split "FOR R1 = 1 TO 10 STEP 2" into R1, 1, 10 and 2; without STEP the fourth
     * group is empty.
     */
    private val siemensForPattern = Regex(
        pattern = "^FOR\\s+([A-Z_][A-Z0-9_]*|R\\d+)\\s*=\\s*(.+?)\\s+TO\\s+(.+?)(?:\\s+STEP\\s+(.+?))?\\s*$",
        option = RegexOption.IGNORE_CASE,
    )
    private val siemensIfPattern = Regex("^IF\\b", RegexOption.IGNORE_CASE)
    /**
     * Lets siemensConditional skip "IF ... GOTOF ..." lines so single-line conditional jumps are
     * not taken as block IFs.
     */
    private val siemensGotoKeywordPattern = Regex("\\b(?:GOTO|GOTOF|GOTOB)\\b", RegexOption.IGNORE_CASE)
    private val fanucGotoPattern = Regex("^GOTO\\s*(\\d+)\\s*$", RegexOption.IGNORE_CASE)
    /**
     * "IF R1>5 GOTOF END1" gives condition "R1>5", command GOTOF and target END1.
     */
    private val siemensConditionalJumpPattern = Regex(
        pattern = "^IF\\s+(.+?)\\s+(GOTOF|GOTOB|GOTO)\\s+(N\\d+|[A-Z_][A-Z0-9_]*)\\s*$",
        option = RegexOption.IGNORE_CASE,
    )
    private val siemensJumpPattern = Regex("^(GOTOF|GOTOB|GOTO)\\s+(N\\d+|[A-Z_][A-Z0-9_]*)\\s*$", RegexOption.IGNORE_CASE)
    private val sequenceNumberPrefixPattern = Regex("^N\\d+\\s*", RegexOption.IGNORE_CASE)
    private val labelPrefixPattern = Regex("^[A-Z_][A-Z0-9_]*:\\s*", RegexOption.IGNORE_CASE)

    /**
     * Only the first line wins for a duplicate label because of putIfAbsent. Sequence number N10
     * is stored as both "10" and "N10", so FANUC "GOTO 10" and Siemens "GOTO N10" both resolve;
     * named labels are stored uppercased.
     */
    fun labelIndex(lines: List<String>): Map<String, Int> = buildMap {
        lines.forEachIndexed { index, raw ->
            val code = raw.trim()
            sequenceNumberLabelPattern.find(code)?.groupValues?.get(1)?.let { number ->
                putIfAbsent(number, index)
                putIfAbsent("N$number", index)
            }
            namedLabelPattern.find(code)?.groupValues?.get(1)?.let { label ->
                putIfAbsent(label.uppercase(), index)
            }
        }
    }

    /**
     * Returns a symmetric map holding both start→end and end→start, so WHILE at 1 with ENDWHILE at
     * 4 gives {1=4, 4=1}. Each loop kind has its own stack, so a closer only pairs with the
     * innermost open opener of the same kind.
     */
    fun loopPairs(lines: List<String>, system: CncSystem): Map<Int, Int> {
        val pairs = mutableMapOf<Int, Int>()
        val whileStack = ArrayDeque<Pair<Int, Int?>>()
        val repeatStack = ArrayDeque<Int>()
        val forStack = ArrayDeque<Int>()
        val unconditionalStack = ArrayDeque<Int>()

        lines.forEachIndexed { index, raw ->
            when (val loop = loop(raw, system)) {
                is Loop.WhileStart -> {
                    // FANUC WHILE must carry DO1, DO2 or DO3.
                    if (!system.isSiemens && (loop.fanucDoId == null || loop.fanucDoId !in 1..3)) {
                        throw SyntaxException(index + 1, "FANUC_LOOP_INVALID_DO_ID", "FANUC WHILE 循环编号只支持 DO1、DO2、DO3")
                    }
                    // Checked before the push, so the fourth simultaneously open WHILE throws.
                    if (!system.isSiemens && whileStack.size >= 3) {
                        throw SyntaxException(index + 1, "FANUC_LOOP_NESTING_TOO_DEEP", "FANUC WHILE 循环最多支持 3 层嵌套")
                    }
                    whileStack.addLast(index to loop.fanucDoId)
                }
                is Loop.WhileEnd -> {
                    val start = whileStack.removeLastOrNull()
                        ?: throw SyntaxException(index + 1, "FANUC_LOOP_END_MISMATCH", "END 没有匹配的 WHILE")
                    // END n must name the innermost open DO: WHILE..DO1, WHILE..DO2, END1 throws
                    // because DO2 is innermost.
                    if (!system.isSiemens && start.second != loop.fanucDoId) {
                        throw SyntaxException(index + 1, "FANUC_LOOP_END_MISMATCH", "FANUC WHILE/END 编号不匹配")
                    }
                    pairs[start.first] = index
                    pairs[index] = start.first
                }
                is Loop.For -> forStack.addLast(index)
                Loop.EndFor -> {
                    val start = forStack.removeLastOrNull()
                        ?: throw SyntaxException(index + 1, "COMMON_VALIDATION_MESSAGE", "ENDFOR 没有匹配的 FOR")
                    pairs[start] = index
                    pairs[index] = start
                }
                Loop.Repeat -> repeatStack.addLast(index)
                is Loop.Until -> {
                    val start = repeatStack.removeLastOrNull()
                        ?: throw SyntaxException(index + 1, "COMMON_VALIDATION_MESSAGE", "UNTIL 没有匹配的 REPEAT")
                    pairs[start] = index
                    pairs[index] = start
                }
                Loop.UnconditionalStart -> unconditionalStack.addLast(index)
                Loop.UnconditionalEnd -> {
                    val start = unconditionalStack.removeLastOrNull()
                        ?: throw SyntaxException(index + 1, "COMMON_VALIDATION_MESSAGE", "ENDLOOP 没有匹配的 LOOP")
                    pairs[start] = index
                    pairs[index] = start
                }
                null -> Unit
            }
        }

        // Unclosed openers are reported at the innermost one of the first non-empty stack, checked
        // WHILE, FOR, REPEAT, LOOP.
        if (whileStack.isNotEmpty()) {
            throw SyntaxException(
                whileStack.last().first + 1,
                if (system.isSiemens) "COMMON_VALIDATION_MESSAGE" else "FANUC_LOOP_MISSING_END",
                "WHILE 缺少 END",
            )
        }
        if (forStack.isNotEmpty()) {
            throw SyntaxException(forStack.last() + 1, "COMMON_VALIDATION_MESSAGE", "FOR 缺少 ENDFOR")
        }
        if (repeatStack.isNotEmpty()) {
            throw SyntaxException(repeatStack.last() + 1, "COMMON_VALIDATION_MESSAGE", "REPEAT 缺少 UNTIL")
        }
        if (unconditionalStack.isNotEmpty()) {
            throw SyntaxException(unconditionalStack.last() + 1, "COMMON_VALIDATION_MESSAGE", "LOOP 缺少 ENDLOOP")
        }
        return pairs
    }

    /**
     * Each open IF is held as (IF index, ELSE index or null). ELSE pops and re-pushes its entry
     * with its own index, so a second ELSE finds a non-null slot and throws. ENDIF pops the entry
     * and records both maps.
     */
    fun siemensConditionalLayout(lines: List<String>): ConditionalLayout {
        val ifTargets = mutableMapOf<Int, Pair<Int?, Int>>()
        val elseEnds = mutableMapOf<Int, Int>()
        // Open IF blocks: IF line index paired with the ELSE line index once seen
        val open = ArrayDeque<Pair<Int, Int?>>()
        lines.forEachIndexed { index, raw ->
            when (siemensConditional(raw)) {
                is SiemensConditional.If -> open.addLast(index to null)
                SiemensConditional.Else -> {
                    val current = open.removeLastOrNull()
                        ?: throw SyntaxException(index + 1, "SIEMENS_ELSE_WITHOUT_IF", "SIEMENS ELSE 缺少匹配的 IF")
                    if (current.second != null) throw SyntaxException(index + 1, "SIEMENS_IF_MULTIPLE_ELSE", "SIEMENS 同一 IF 中不能出现多个 ELSE")
                    open.addLast(current.first to index)
                }
                SiemensConditional.EndIf -> {
                    val current = open.removeLastOrNull()
                        ?: throw SyntaxException(index + 1, "SIEMENS_ENDIF_WITHOUT_IF", "SIEMENS ENDIF 缺少匹配的 IF")
                    ifTargets[current.first] = current.second to index
                    current.second?.let { elseEnds[it] = index }
                }
                null -> Unit
            }
        }
        if (open.isNotEmpty()) {
            throw SyntaxException(open.last().first + 1, "SIEMENS_IF_MISSING_ENDIF", "SIEMENS IF 缺少 ENDIF")
        }
        return ConditionalLayout(ifTargets, elseEnds)
    }

    /**
     * FANUC tries "IF [cond] GOTO n" before bare "GOTO n", and either way accepts only numeric
     * targets. Siemens tries the conditional form before the bare GOTO/GOTOF/GOTOB form.
     */
    fun jump(text: String, system: CncSystem): Jump? {
        val code = withoutLabel(text)
        val upper = code.uppercase()
        val match = if (!system.isSiemens) {
            fanucBracketedCondition("IF", code)?.let { parts ->
                Regex("^GOTO\\s*(\\d+)\\s*$", RegexOption.IGNORE_CASE)
                    .matchEntire(parts.second)
                    ?.let { Jump(parts.first, it.groupValues[1], JumpDirection.ANY, "GOTO") }
            } ?: fanucGotoPattern.matchEntire(code)?.let { Jump(null, it.groupValues[1], JumpDirection.ANY, "GOTO") }
        } else {
            siemensConditionalJumpPattern.matchEntire(code)?.let {
                // A trailing THEN is dropped from the condition, so "IF R1==1 THEN GOTOB LBL"
                // yields condition "R1==1". A condition left empty becomes null, making the jump
                // look unconditional.
                Jump(it.groupValues[1].let { c -> if (c.endsWith("THEN", ignoreCase = true)) c.dropLast(4) else c }.trim().takeIf(String::isNotEmpty), it.groupValues[3].uppercase(), direction(it.groupValues[2]), it.groupValues[2].uppercase())
            } ?: siemensJumpPattern.matchEntire(code)?.let { Jump(null, it.groupValues[2].uppercase(), direction(it.groupValues[1]), it.groupValues[1].uppercase()) }
        }
        return match
    }

    /**
     * "IF [#1 GT 0] THEN #100 = #1 + 2" gives condition "#1 GT 0", variable "#100" and expression
     * "#1 + 2"; any missing part returns null.
     */
    fun fanucConditionalAssignment(text: String): FanucConditionalAssignment? {
        val conditional = fanucBracketedCondition("IF", withoutLabel(text)) ?: return null
        val assignment = Regex("^THEN\\s*(#\\d+)\\s*=\\s*(.+)\\s*$", RegexOption.IGNORE_CASE)
            .matchEntire(conditional.second) ?: return null
        val variable = assignment.groupValues[1].uppercase()
        // #3000 (alarm) carries its message in parentheses; keep only the number
        val expression = assignment.groupValues[2].trim().let {
            // "#3000 = 1 (OVER TEMP)" keeps "1".
            if (variable == "#3000") it.substringBefore('(').trim() else it
        }
        // Rejects lines that carry more after the expression, such as "1 G01 X5" or a second
        // "#101=".
        if (expression.isEmpty() || containsAdditionalFanucStatement(expression)) return null
        return FanucConditionalAssignment(conditional.first, variable, expression)
    }

    /**
     * FANUC only: every line starting with IF must parse as a conditional assignment or a jump,
     * else the first such line throws.
     */
    fun validateFanucConditionalSyntax(lines: List<String>, system: CncSystem) {
        if (system.isSiemens) return
        lines.forEachIndexed { index, raw ->
            val code = withoutLabel(raw)
            val looksLikeConditional = Regex("^IF\\b", RegexOption.IGNORE_CASE).containsMatchIn(code)
            if (looksLikeConditional && fanucConditionalAssignment(code) == null && jump(code, system) == null) {
                throw SyntaxException(
                    lineNumber = index + 1,
                    diagnosticId = "FANUC_CONDITIONAL_SYNTAX_INVALID",
                    message = "FANUC IF 格式无效；请使用完整的 IF[条件]GOTO目标 或 IF[条件]THEN#变量=表达式",
                )
            }
        }
    }

    /**
     * FANUC returns before the FOR check, so only WHILE..DOn and END n are recognised there. On
     * Siemens, a WHILE or UNTIL with nothing after the keyword falls through to the FOR pattern
     * and ends as null.
     */
    fun loop(text: String, system: CncSystem): Loop? {
        val code = withoutLabel(text)
        val upper = code.uppercase()
        if (!system.isSiemens) {
            fanucBracketedCondition("WHILE", code)?.let { parts ->
                Regex("^DO\\s*(\\d+)\\s*$", RegexOption.IGNORE_CASE)
                    .matchEntire(parts.second)
                    ?.let { return Loop.WhileStart(parts.first, it.groupValues[1].toInt()) }
            }
            // The whole line must be "END" plus a number, with optional spaces between.
            fanucLoopEndPattern.matchEntire(code)?.let { return Loop.WhileEnd(it.groupValues[1].toInt()) }
            return null
        } else {
            when {
                upper.startsWith("WHILE") -> removePrefixIgnoreCase(code, "WHILE").trim().takeIf(String::isNotEmpty)?.let { return Loop.WhileStart(it) }
                upper == "ENDWHILE" -> return Loop.WhileEnd()
                upper == "ENDFOR" -> return Loop.EndFor
                upper == "REPEAT" -> return Loop.Repeat
                upper.startsWith("UNTIL") -> removePrefixIgnoreCase(code, "UNTIL").trim().takeIf(String::isNotEmpty)?.let { return Loop.Until(it) }
                upper == "LOOP" -> return Loop.UnconditionalStart
                upper == "ENDLOOP" -> return Loop.UnconditionalEnd
            }
        }
        siemensForPattern.matchEntire(code)?.let {
            // The optional STEP group yields an empty string when absent, hence the "1" default.
            return Loop.For(it.groupValues[1], it.groupValues[2], it.groupValues[3], it.groupValues[4].ifBlank { "1" })
        }
        return null
    }

    /**
     * ELSE and ENDIF must be the whole stripped line; other IF lines without a jump keyword become
     * If with the text after IF as the condition, or null if that text is empty.
     */
    fun siemensConditional(text: String): SiemensConditional? {
        val code = withoutLabel(text)
        val upper = code.uppercase()
        return when {
            upper == "ELSE" -> SiemensConditional.Else
            upper == "ENDIF" -> SiemensConditional.EndIf
            siemensIfPattern.containsMatchIn(code) && !siemensGotoKeywordPattern.containsMatchIn(code) ->
                removePrefixIgnoreCase(code, "IF").trim().takeIf(String::isNotEmpty)?.let(SiemensConditional::If)
            else -> null
        }
    }

    // Splits "KEYWORD [condition] rest" into the bracketed condition and the trailing text
    private fun fanucBracketedCondition(keyword: String, text: String): Pair<String, String>? {
        // The \b after the keyword stops "IFX" from matching "IF".
        val prefix = Regex("^" + keyword + "\\b", RegexOption.IGNORE_CASE).find(text) ?: return null
        val rest = text.substring(prefix.range.last + 1).trim()
        if (!rest.startsWith("[")) return null
        // depth tracks nesting; closeIndex is the first ']' that brings it back to zero. "[#1 LT
        // [#2+1]] DO1" closes at the outer ']', giving condition "#1 LT [#2+1]" and rest "DO1".
        var depth = 0
        var closeIndex = -1
        for (index in rest.indices) {
            when (rest[index]) {
                '[' -> depth++
                ']' -> {
                    depth--
                    if (depth < 0) return null
                    if (depth == 0 && closeIndex < 0) closeIndex = index
                }
            }
        }
        // Brackets must balance over the whole rest, trailing text included; closeIndex of 1 means
        // "[]" and is rejected.
        if (depth != 0 || closeIndex <= 1) return null
        val condition = rest.substring(1, closeIndex).trim()
        if (condition.isEmpty()) return null
        return condition to rest.substring(closeIndex + 1).trim()
    }

    // Detects further addresses or assignments following the assigned expression
    private fun containsAdditionalFanucStatement(expression: String): Boolean {
        // The first pattern finds a space-separated address like " X5", the second an address
        // glued to a digit or ']' like "1G01", and the third another "#n=" assignment.
        val patterns = listOf(
            Regex("\\s+[GMTXYZABCUVWFIJKRSPQH]\\s*[+\\-]?(?:\\d|\\.)", RegexOption.IGNORE_CASE),
            Regex("(?:\\d|])[GMTXYZABCUVWFIJKRSPQH][+\\-]?(?:\\d|\\.)", RegexOption.IGNORE_CASE),
            Regex("#\\d+\\s*=", RegexOption.IGNORE_CASE),
        )
        return patterns.any { it.containsMatchIn(expression) }
    }

    private fun direction(command: String): JumpDirection = when (command.uppercase()) {
        "GOTOF" -> JumpDirection.FORWARD
        "GOTOB" -> JumpDirection.BACKWARD
        else -> JumpDirection.ANY
    }

    /**
     * Removes one leading N-number, then one NAME: label, so "N10 LBL: GOTOF N20" becomes "GOTOF
     * N20".
     */
    private fun withoutLabel(text: String): String =
        sequenceNumberPrefixPattern.replace(text.trim(), "").replace(labelPrefixPattern, "").trim()

    /**
     * The value is returned unchanged when it lacks the prefix.
     */
    private fun removePrefixIgnoreCase(value: String, prefix: String): String =
        if (value.startsWith(prefix, ignoreCase = true)) value.substring(prefix.length) else value

    /**
     * lineNumber is one-based because every caller passes index + 1; diagnosticId is a fixed code
     * that travels with the readable message.
     */
    class SyntaxException(
        val lineNumber: Int,
        val diagnosticId: String,
        message: String,
    ) : IllegalArgumentException(message)
}
