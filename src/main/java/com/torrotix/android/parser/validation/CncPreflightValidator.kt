/*
 * Checks CNC program text for one system before it runs and returns a sorted list of diagnostics.
 * The public entry resolves control-flow coverage and ignores any failure there. It then validates
 * either the normalized source cut at its first program end, or each resolved validation scope on
 * its own. Each scope runs per-line checks plus whole-scope checks for loop and conditional
 * structure, jump targets, and FANUC turning and milling cycle rules, some of which carry modal
 * state from line to line. Diagnostics on lines outside the relevant set are dropped, duplicates
 * are removed, and the rest are ordered by line and then severity. A regex cache is kept on the
 * instance and reused across lines and calls.
 */
package com.torrotix.android.parser.validation

import com.torrotix.android.data.Controller
import com.torrotix.android.parser.common.CncTokenClassifier
import com.torrotix.android.parser.common.CommonLineParser
import com.torrotix.android.parser.common.CommonProgramEnd
import com.torrotix.android.parser.common.CommonWordParser
import com.torrotix.android.parser.common.InlineProgramSections
import com.torrotix.android.parser.common.NcTextNormalizer
import com.torrotix.android.parser.common.ProgramNameAliases
import com.torrotix.android.parser.common.ProgrammableMirrorSyntax
import com.torrotix.android.parser.common.SiemensIndexedSystemAssignmentPolicy
import com.torrotix.android.parser.common.UnsupportedMachineReferenceBlockPolicy
import com.torrotix.android.parser.common.siemensSourceCode
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.contract.CncSystemConfiguration
import com.torrotix.android.parser.execution.ControlFlowCoverageResolver
import com.torrotix.android.parser.execution.ControlFlowExecutor
import com.torrotix.android.parser.execution.ControlFlowSyntax
import com.torrotix.android.parser.instructions.InstructionLibrary
import java.util.concurrent.ConcurrentHashMap

/**
 * Strips a leading sequence number such as "N120 " so the WHILE test below sees the keyword at the
 * start of the command.
 */
private val sequenceNumberPrefixPattern = Regex("^N\\d+\\s*", RegexOption.IGNORE_CASE)

private val whileKeywordPattern = Regex("^WHILE\\b", RegexOption.IGNORE_CASE)

/**
 * This and the next two patterns are tested against the raw text before its first semicolon (with
 * quoted text masked) on FANUC only, to flag SIEMENS-style function calls.
 */
private val potCallPattern = Regex("\\bPOT\\s*[\\[(]", RegexOption.IGNORE_CASE)

private val absParenthesisCallPattern = Regex("\\bABS\\s*\\(", RegexOption.IGNORE_CASE)

private val atanCallPattern = Regex("\\b(?:ATAN2|ATANT)\\s*[\\[(]", RegexOption.IGNORE_CASE)

/**
 * This pattern and the next are used with whole-string matches, so "N10" and "25" are dropped as
 * operands while a name such as "N10A" is kept.
 */
private val sequenceNumberOperandPattern = Regex("N\\d+")

private val numericOperandPattern = Regex("\\d+")

/**
 * Captures one or two labels after REPEAT or REPEATB, optionally after a sequence number; "REPEAT
 * START ENDE" yields START and ENDE.
 */
private val repeatLabelsPattern = Regex("^\\s*(?:N\\d+\\s+)?REPEATB?\\s+([A-Z_][A-Z0-9_]*)(?:\\s+([A-Z_][A-Z0-9_]*))?", RegexOption.IGNORE_CASE)

/**
 * Cheap gate: only text with GOTO, GOTOF, GOTOB, REPEAT or REPEATB not glued to a preceding
 * identifier, or any colon, goes on to operand extraction.
 */
private val preflightControlFlowOperandHintPattern = Regex("(?<![A-Z0-9_])(?:GOTO(?:F|B)?|REPEATB?)|:", RegexOption.IGNORE_CASE)

/**
 * Matches a whole token that joins a relational keyword to a number, such as "GT10" or "EQ-1.5",
 * which the recognizer would otherwise report as an unknown keyword.
 */
private val preflightFanucCompactRelationalOperandPattern = Regex("^(?:EQ|NE|GT|GE|LT|LE)[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)$", RegexOption.IGNORE_CASE)

/**
 * Matches G73, G76 and G81–G86 with optional spaces; the look-arounds keep "G810" or "XG81" from
 * matching.
 */
private val preflightFanucMillingFixedCyclePattern = Regex("(?<![A-Z0-9_])G\\s*(?:73|76|8[1-6])(?!\\d)", RegexOption.IGNORE_CASE)

/**
 * Matches a whole block that is only an optional sequence number, G0/G1/G00/G01, and numeric
 * X/Y/Z/U/V/W/F/S words; "N10 G01 X10.5 Z-2 F0.2" matches, so it skips instruction recognition and
 * system syntax checks.
 */
private val preflightPlainFanucLinearMotionPattern = Regex("^\\s*(?:N\\d+\\s*)?G\\s*0?[01](?!\\d)\\s*(?:[XYZUVWFS]\\s*[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)\\s*)+$", RegexOption.IGNORE_CASE)

/**
 * Finds names written directly before "=" at the start or after whitespace; "R1=5 LEN = 3" yields
 * R1 and LEN.
 */
private val siemensAssignmentNamePattern = Regex("(?:^|\\s)([A-Z_][A-Z0-9_]*)\\s*=", RegexOption.IGNORE_CASE)

/**
 * One instance serves one CNC system; the system decides which branches of every check run.
 */
class CncPreflightValidator(private val system: CncSystem) {
    // Supplies the maxFeedRate and maxSpindleSpeed limits used for the F and S warnings.
    private val configuration = CncSystemConfiguration.forSystem(system)
    private val normalizer = NcTextNormalizer()
    private val lineParser = CommonLineParser()
    // Full-width punctuation; the full-width semicolon is left out of the full-width warning but
    // still counts for the FANUC semicolon warning.
    private val fullWidth = setOf('；','（','）','【','】','［','］','，')
    // Compiled patterns keyed by their source text, filled on first use by syntaxPattern.
    private val syntaxPatterns = ConcurrentHashMap<String, Regex>()
    // If coverage resolution throws, validationRelevant becomes null (no line filtering) and the
    // scope list is empty, so the whole normalized source is checked.
    fun validate(source: String, subprogramNames: Set<String> = emptySet()): List<CncDiagnostic> {
        val coverage = runCatching { ControlFlowCoverageResolver.resolve(source, system) }.getOrNull()
        return validate(source, subprogramNames, coverage?.validationRelevant, coverage?.validationScopes.orEmpty())
    }
    // Subprogram names come from the caller plus the inline program sections split out of this
    // source, then each is expanded into its aliases for call matching.
    fun validate(
        source: String,
        subprogramNames: Set<String> = emptySet(),
        validationRelevantLines: Set<Int>?,
        validationScopes: List<ControlFlowExecutor.ValidationScope> = emptyList(),
    ): List<CncDiagnostic> {
        val names = subprogramNames + InlineProgramSections.split(source, system.toController()).sources.keys
        val aliases = names.flatMapTo(linkedSetOf(), ProgramNameAliases::aliases)
        // Without scopes, only lines up to and including the first program end are checked; with
        // scopes, each scope is checked with its own relevant-line set.
        val diagnostics = if (validationScopes.isEmpty()) validateScope(
            prefixThroughProgramEnd(normalizer.normalize(source, system.toController())),
            aliases,
            validationRelevantLines,
        ) else validationScopes.flatMap { scope ->
            validateScope(scope.lines, aliases, ControlFlowCoverageResolver.validationRelevantLines(scope))
        }
        // Distinct runs again because separate scopes can yield identical diagnostics; sorting by
        // severity ordinal puts errors before warnings on the same line.
        return diagnostics.distinct().sortedWith(compareBy<CncDiagnostic>{it.line}.thenBy{it.severity.ordinal})
    }
    // Runs the per-line checks and all whole-scope checks on one list of lines, then filters to
    // relevant lines.
    private fun validateScope(
        lines: List<NcTextNormalizer.NormalizedLine>,
        availableSubprogramNames: Set<String>,
        validationRelevantLines: Set<Int>?,
    ): List<CncDiagnostic> {
        // For SIEMENS, collects names that count as known variables: those declared by DEF INT or
        // DEF REAL, plus every assigned name. "DEF REAL A, B=2" gives A and B. An assigned name
        // whose nearest non-space character before it is '$' is skipped. The set only suppresses
        // unknown-keyword warnings in validateLine.
        val declaredSiemensVariables = if (system.isSiemens) {
            lines.flatMap { line ->
                val declaration = Regex("^\\s*DEF\\s+(?:INT|REAL)\\s+(.+)$", RegexOption.IGNORE_CASE).find(line.text)
                    ?.groupValues?.get(1)?.split(',')
                    ?.mapNotNull { Regex("^\\s*([A-Z_][A-Z0-9_]*)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)?.uppercase() }
                    .orEmpty()
                declaration + siemensAssignmentNamePattern.findAll(line.text).filterNot { it.groups[1]!!.range.first > 0 && line.text.substring(0, it.groups[1]!!.range.first).trimEnd().lastOrNull() == '$' }.map { it.groupValues[1].uppercase() }
            }.toSet()
        } else emptySet()
        // The FANUC cycle checks return an empty list for other systems, so this sum is safe to
        // build for every system.
        val diagnostics = lines.flatMap { validateLine(it, availableSubprogramNames, declaredSiemensVariables) } +
            validateControlStructure(lines) +
            validateJumpTargets(lines) +
            validateFanucTurningContourCycles(lines) +
            validateFanucTurningSimpleCycles(lines) +
            validateFanucTurningCompoundCycles(lines) +
            validateFanucMillingFixedCycles(lines)
        // A diagnostic is kept when no relevant set is given, when its line is zero or below, or
        // when its line is in the set.
        return diagnostics.distinct().filterNot { diagnostic ->
            validationRelevantLines != null && diagnostic.line > 0 && diagnostic.line !in validationRelevantLines
        }
            .sortedWith(compareBy<CncDiagnostic>{it.line}.thenBy{it.severity.ordinal})
    }
    // Walks lines in order, keeping the last positive F and whether the spindle runs, so each
    // fixed cycle is judged by the modal state from earlier lines and its own line. The whole
    // check is skipped unless the system is FANUC_MILLING and at least one line matches the
    // fixed-cycle pattern.
    private fun validateFanucMillingFixedCycles(lines: List<NcTextNormalizer.NormalizedLine>): List<CncDiagnostic> {
        if (system != CncSystem.FANUC_MILLING || lines.none { preflightFanucMillingFixedCyclePattern.containsMatchIn(it.text) }) return emptyList()
        val diagnostics = mutableListOf<CncDiagnostic>(); var feed: Double? = null; var spindleStarted = false
        for (line in lines) {
            val parsed = lineParser.parse(line)
            val gCodes = parsed.words.mapNotNull { (it.kind as? CommonWordParser.Kind.GCode)?.value?.toInt() }
            val addresses = parsed.words.mapNotNull { it.kind as? CommonWordParser.Kind.Address }
            fun value(letter: String): String? = addresses.firstOrNull { it.letter == letter }?.value
            fun number(letter: String): Double? = value(letter)?.toDoubleOrNull()
            // Only a positive F changes the modal feed; F0 or a negative value leaves the earlier
            // feed in place.
            number("F")?.let { if (it > 0.0) feed = it }
            val mCodes = parsed.words.mapNotNull { (it.kind as? CommonWordParser.Kind.MCode)?.value }
            // M3 or M4 starts the spindle and M5 stops it; when both appear on one line, M5 wins
            // because it is applied second.
            if (mCodes.any { it == 3 || it == 4 }) spindleStarted = true
            if (5 in mCodes) spindleStarted = false
            // Lines without a fixed cycle stop here, after the modal feed and spindle state have
            // been updated.
            val cycle = gCodes.firstOrNull { it in setOf(73, 76, 81, 82, 83, 84, 85, 86) } ?: continue
            value("K")?.let { kValue ->
                val valid = "." !in kValue && (kValue.toIntOrNull()?.let { it in 0..9999 } == true)
                if (!valid) diagnostics += error(line.lineNumber, "FANUC_MILLING_CYCLE_K_INVALID", "FANUC 固定循环 K 必须是 0–9999 的整数；K0 只保存循环数据而不钻孔")
            }
            // A null feed means no positive F has been seen in this scope up to and including this
            // line.
            if (feed == null || feed!! <= 0.0) diagnostics += error(line.lineNumber, "FANUC_MILLING_CYCLE_FEED_REQUIRED", "固定循环必须指定有效的当前模态 F，不能使用默认进给")
            // A missing P counts as 0 and passes; only a negative P is reported.
            if (cycle in setOf(76, 82, 84) && (number("P") ?: 0.0) < 0.0) diagnostics += error(line.lineNumber, "FANUC_G82_DWELL_INVALID", "G76/G82/G84 的 P 必须大于或等于 0，单位为毫秒")
            if (cycle == 76) {
                if (value("I") != null || value("J") != null) diagnostics += error(line.lineNumber, "FANUC_G76_MILLING_PARAMETER_INVALID", "铣床 G76 使用 Q 指定位移量，不接受 I/J 位移参数")
                // Only an explicit Q that parses to zero is reported; a missing Q gives null and
                // passes.
                if (number("Q") == 0.0) diagnostics += error(line.lineNumber, "FANUC_G76_MILLING_SHIFT_INVALID", "铣床 G76 的 Q 位移量不能为 0；负号会被忽略并取绝对值")
            }
            if (cycle == 73 || cycle == 83) {
                val diagnosticPrefix = if (cycle == 73) "FANUC_G73" else "FANUC_G83"
                if (number("Q") == 0.0) diagnostics += error(line.lineNumber, diagnosticPrefix + "_PECK_INVALID", "G$cycle 的 Q 每次进刀量不能为 0；负号会被忽略并取绝对值")
                if (value("I") != null || value("P") != null) diagnostics += error(line.lineNumber, diagnosticPrefix + "_STANDARD_PARAMETER_INVALID", "普通 G$cycle 仅使用 Q 作为分步进刀量，不接受 I/P 专用扩展参数")
            }
            if (cycle == 84 && !spindleStarted) diagnostics += error(line.lineNumber, "FANUC_G84_SPINDLE_REQUIRED", "G84 执行前主轴必须已按当前状态模型启动")
            // N is allowed as well as the listed X/Y/Z/R/F/K, so a sequence-number address does
            // not trigger this error.
            if (cycle == 86 && addresses.any { it.letter !in setOf("X", "Y", "Z", "R", "F", "K", "N") }) diagnostics += error(line.lineNumber, "FANUC_G86_PARAMETER_INVALID", "普通 G86 仅接受 X/Y/Z/R/F/K 参数")
        }
        return diagnostics
    }
    // Checks FANUC_TURNING G74, G75, G76 and G92 blocks line by line with no state carried between
    // lines.
    private fun validateFanucTurningCompoundCycles(lines: List<NcTextNormalizer.NormalizedLine>): List<CncDiagnostic> {
        if (system != CncSystem.FANUC_TURNING) return emptyList()
        val diagnostics = mutableListOf<CncDiagnostic>()
        for (line in lines) {
            val parsed = lineParser.parse(line)
            val gCodes = parsed.words.mapNotNull { (it.kind as? CommonWordParser.Kind.GCode)?.value?.toInt() }
            // Only the first of these cycle codes on a line is checked, and lines that also hold
            // G00–G03 are skipped.
            val cycle = gCodes.firstOrNull { it in setOf(74, 75, 76, 92) } ?: continue
            if (gCodes.any { it in 0..3 }) continue
            val addresses = parsed.words.mapNotNull { it.kind as? CommonWordParser.Kind.Address }
            fun value(letter: String): String? = addresses.firstOrNull { it.letter == letter }?.value
            fun number(letter: String): Double? = value(letter)?.toDoubleOrNull()
            fun positive(letter: String): Boolean = number(letter)?.let { it > 0.0 } == true
            // True only for digits alone: "10" passes, while "10.0", "-5" or a missing address
            // fail.
            fun unsignedInteger(letter: String): Boolean = value(letter)?.matches(Regex("[0-9]+")) == true
            if (cycle == 92) {
                val qAddress = addresses.firstOrNull { it.letter == "Q" }
                val q = qAddress?.value
                val start = q?.toDoubleOrNull()
                // Only checked when Q is present; Q180000 passes, while Q360001 or Q1.5 fail.
                if (qAddress != null && (!unsignedInteger("Q") || start == null || start !in 0.0..360_000.0)) diagnostics += error(line.lineNumber, "FANUC_G92_START_ANGLE_INVALID", "G92 的 Q 必须是 0–360000 范围内且不带小数点的整数（单位 0.001°）")
            } else {
                // For G74, G75 and G76, a P or Q that is present must be digits only; absent ones
                // are not reported here.
                listOf("P", "Q").forEach { letter ->
                    if (value(letter) != null && !unsignedInteger(letter)) diagnostics += error(line.lineNumber, "FANUC_TURNING_CYCLE_UNSIGNED_INTEGER_REQUIRED", "G$cycle 的 $letter 必须是无符号正整数且不得带小数点")
                }
                when (cycle) {
                74 -> {
                    // The G74 check runs only on blocks with a Z/W endpoint, so a block without
                    // one is not checked. It then needs positive Q and F, and also a positive P
                    // when X or U is given, because && binds tighter than ||.
                    val hasEndpoint = value("Z") != null || value("W") != null
                    val canCutOff = value("X") != null || value("U") != null
                    if (hasEndpoint && (!positive("Q") || !positive("F") || canCutOff && !positive("P"))) diagnostics += error(line.lineNumber, "FANUC_G74_PARAMETER_REQUIRED", "G74 必须指定有效的 Z/W、Q 和 F；端面切断指定 X/U 时还必须指定 P")
                }
                75 -> {
                    // The G75 check mirrors G74 with axes swapped: an X/U endpoint needs positive
                    // P and F, plus a positive Q when Z or W is given.
                    val hasEndpoint = value("X") != null || value("U") != null
                    val canStepZ = value("Z") != null || value("W") != null
                    if (hasEndpoint && (!positive("P") || !positive("F") || canStepZ && !positive("Q"))) diagnostics += error(line.lineNumber, "FANUC_G75_PARAMETER_REQUIRED", "G75 必须指定有效的 X/U、P 和 F；多槽加工指定 Z/W 时还必须指定 Q")
                }
                76 -> {
                    // A G76 block with none of X, U, Z, W or F is treated as the first block of
                    // the two-block form; any of them makes it the second block.
                    val conventionalStart = value("X") != null || value("U") != null || value("Z") != null || value("W") != null || value("F") != null
                    if (!conventionalStart) {
                        val firstP = value("P") ?: ""
                        val threadAngle = firstP.toIntOrNull()
                        // First-block P must be six digits whose leading two form m in 1–99. For
                        // P021060, 21060 / 10000 = 2 passes and 21060 % 100 = 60 is an accepted
                        // angle, while P001060 fails because 1060 / 10000 = 0. The angle test runs
                        // only when the length and m test does not fire. A missing or non-numeric
                        // P triggers neither check.
                        if (unsignedInteger("P") && (firstP.length != 6 || threadAngle == null || threadAngle / 10_000 !in 1..99)) diagnostics += error(line.lineNumber, "FANUC_G76_FIRST_P_INVALID", "G76 第一行 P 必须是六位 mra 组合，m 为 1–99，r 为 0–99")
                        else if (threadAngle != null && threadAngle % 100 !in setOf(80, 60, 55, 30, 29, 0)) diagnostics += error(line.lineNumber, "FANUC_G76_THREAD_ANGLE_INVALID", "G76 牙型角仅支持 80、60、55、30、29 或 0")
                    } else if (!(value("X") != null || value("U") != null) || !(value("Z") != null || value("W") != null) || !positive("P") || !positive("Q") || !positive("F")) {
                        diagnostics += error(line.lineNumber, "FANUC_G76_ENDPOINT_REQUIRED", "G76 第二行必须指定 X/U、Z/W、P、Q 和有效 F")
                    }
                }
                }
            }
        }
        return diagnostics
    }
    // Tracks G40/G41/G42 across lines before any skip, so compensation turned on in a motion block
    // still applies to a later G92. When G40 and G41 share a line, G41 wins because it is applied
    // last.
    private fun validateFanucTurningSimpleCycles(lines: List<NcTextNormalizer.NormalizedLine>): List<CncDiagnostic> {
        if (system != CncSystem.FANUC_TURNING) return emptyList()
        val diagnostics = mutableListOf<CncDiagnostic>()
        var activeToolComp = false
        for (line in lines) {
            val parsed = lineParser.parse(line)
            val gCodes = parsed.words.mapNotNull { (it.kind as? CommonWordParser.Kind.GCode)?.value?.toInt() }
            if (40 in gCodes) activeToolComp = false
            if (41 in gCodes || 42 in gCodes) activeToolComp = true
            // Blocks with G00–G03 are skipped after the compensation state is updated.
            if (gCodes.any { it in 0..3 }) continue
            val cycle = gCodes.firstOrNull { it in setOf(90, 92, 94) } ?: continue
            val parameters = parsed.words.mapNotNull { (it.kind as? CommonWordParser.Kind.Address)?.letter }
            // A cycle block with no addresses, or with none of X/U/Z/W/R/F/Q, is not checked.
            if (parameters.isEmpty()) continue
            parameters.firstOrNull { it in setOf("X", "U", "Z", "W", "R", "F", "Q") } ?: continue
            if ("X" in parameters && "U" in parameters || "Z" in parameters && "W" in parameters) diagnostics += error(line.lineNumber, "FANUC_TURNING_SIMPLE_CYCLE_ADDRESS_CONFLICT", "X 与 U、Z 与 W 分别只能指定一个，不能在同一循环程序段中并用")
            val allowed = if (cycle == 92) setOf("X", "U", "Z", "W", "R", "F", "Q", "N") else setOf("X", "U", "Z", "W", "R", "F", "N")
            // Letters are sorted so the reported unsupported address is the alphabetically first
            // one, and only one is reported per line.
            parameters.sorted().firstOrNull { it !in allowed }?.let { diagnostics += error(line.lineNumber, "FANUC_TURNING_SIMPLE_CYCLE_PARAMETER_UNSUPPORTED", "G$cycle 不支持地址 $it") }
            if (cycle == 92 && activeToolComp) diagnostics += error(line.lineNumber, "FANUC_G92_TOOL_COMP_UNSUPPORTED", "G92 螺纹切削循环不能应用 G41/G42 刀尖半径补偿；请先用 G40 取消补偿")
        }
        return diagnostics
    }
    // One non-blank line with its line number, parsed words, and upper-case text before the first
    // ';'.
    private data class ContourItem(val line: Int, val parsed: CommonLineParser.ParsedLine, val body: String)
    // Checks FANUC_TURNING G70–G73 contour cycles against sequence numbers counted across the
    // whole scope, so P and Q must each name exactly one block.
    private fun validateFanucTurningContourCycles(lines: List<NcTextNormalizer.NormalizedLine>): List<CncDiagnostic> {
        if (system != CncSystem.FANUC_TURNING) return emptyList()
        val items = lines.filter { it.text.isNotBlank() }.map { ContourItem(it.lineNumber, lineParser.parse(it), it.text.substringBefore(';').uppercase()) }
        val sequences = items.mapNotNull { it.parsed.sequenceNumber }
        val sequenceCounts = sequences.groupingBy { it }.eachCount()
        fun addresses(item: ContourItem) = item.parsed.words.mapNotNull { it.kind as? CommonWordParser.Kind.Address }
        fun gCodes(item: ContourItem) = item.parsed.words.mapNotNull { (it.kind as? CommonWordParser.Kind.GCode)?.value?.toInt() }
        fun has(item: ContourItem, letter: String) = addresses(item).any { it.letter == letter && it.value != null }
        fun number(item: ContourItem, letter: String): Double? = addresses(item).firstOrNull { it.letter == letter }?.value?.toDoubleOrNull()
        val diagnostics = mutableListOf<CncDiagnostic>()
        /**
         * Each G70–G73 code on a line is checked on its own, and a `continue` only moves on to the
         * next code.
         */
        for (item in items) for (cycle in gCodes(item).filter { it in 70..73 }) {
            val hasBlockRange = has(item, "P") || has(item, "Q")
            // G70 always counts as the P/Q form. G71–G73 count only when P or Q has a value;
            // otherwise they are the first block and allow just U/R, W/R or U/W/R. "G71 U2 R1"
            // passes as a first block.
            val hasCycleArguments = cycle == 70 || hasBlockRange
            val allowed = when {
                cycle == 70 -> setOf("P", "Q", "N")
                cycle == 71 && !hasCycleArguments -> setOf("U", "R", "N")
                cycle == 72 && !hasCycleArguments -> setOf("W", "R", "N")
                cycle == 73 && !hasCycleArguments -> setOf("U", "W", "R", "N")
                else -> setOf("P", "Q", "U", "W", "F", "S", "T", "N")
            }
            // The first address outside the allowed set is reported and ends the checks for this
            // cycle code.
            val unsupported = addresses(item).firstOrNull { it.letter !in allowed }
            if (unsupported != null) {
                diagnostics += error(item.line, "FANUC_TURNING_CONTOUR_PARAMETER_UNSUPPORTED", "G$cycle 当前程序段不支持地址 ${unsupported.letter}")
                continue
            }
            // First-block forms have no contour to check.
            if (!hasCycleArguments) continue
            if (!has(item, "P") || !has(item, "Q")) {
                diagnostics += error(item.line, "FANUC_TURNING_CONTOUR_PQ_REQUIRED", "G70-G73 轮廓循环必须同时指定 P 和 Q")
                continue
            }
            val pText = addresses(item).firstOrNull { it.letter == "P" }?.value
            val qText = addresses(item).firstOrNull { it.letter == "Q" }?.value
            val pNumber = number(item, "P")
            val qNumber = number(item, "Q")
            // P and Q must parse to positive whole numbers; "P10.0" passes because 10.0 % 1.0 is
            // 0, while "P-5" fails. If either value starts with '#', the block is skipped without
            // a diagnostic.
            if (pNumber == null || qNumber == null || pNumber <= 0.0 || qNumber <= 0.0 || pNumber % 1.0 != 0.0 || qNumber % 1.0 != 0.0) {
                if (pText?.startsWith("#") == true || qText?.startsWith("#") == true) continue
                diagnostics += error(item.line, "FANUC_TURNING_CONTOUR_PQ_POSITIVE_INTEGER", "P 和 Q 必须是正整数顺序号")
                continue
            }
            val start = pNumber.toInt()
            val end = qNumber.toInt()
            if (start > end) {
                diagnostics += error(item.line, "FANUC_TURNING_CONTOUR_PQ_ORDER_INVALID", "P 顺序号不得位于 Q 顺序号之后")
                continue
            }
            // If either number appears more than once the error is a duplicate; otherwise at least
            // one is absent. N10 written twice gives DUPLICATE, and a missing N20 gives NOT_FOUND.
            if (sequenceCounts[start] != 1 || sequenceCounts[end] != 1) {
                val duplicate = (sequenceCounts[start] ?: 0) > 1 || (sequenceCounts[end] ?: 0) > 1
                diagnostics += error(
                    item.line,
                    if (duplicate) "FANUC_TURNING_CONTOUR_SEQUENCE_DUPLICATE" else "FANUC_TURNING_CONTOUR_SEQUENCE_NOT_FOUND",
                    if (duplicate) "P 或 Q 指定的轮廓顺序号在程序中不唯一" else "找不到 P 或 Q 指定的轮廓顺序号",
                )
                continue
            }
            // Each number is unique at this point, so these find its only block. The Q block can
            // still come before the P block in the text, which gives an order error.
            val startIndex = items.indexOfFirst { it.parsed.sequenceNumber == start }
            val endIndex = items.indexOfFirst { it.parsed.sequenceNumber == end }
            if (startIndex < 0 || endIndex < startIndex) {
                diagnostics += error(item.line, "FANUC_TURNING_CONTOUR_PQ_ORDER_INVALID", "P 顺序号不得位于 Q 顺序号之后")
                continue
            }
            // The contour runs from the P block through the Q block, both included.
            val contour = items.subList(startIndex, endIndex + 1)
            if (gCodes(items[startIndex]).none { it == 0 || it == 1 }) diagnostics += error(item.line, "FANUC_TURNING_CONTOUR_START_MOTION_REQUIRED", "P 指定的轮廓首段必须包含 G00 或 G01")
            // Any block in the contour with G04, G40–G42, G65–G76, M98, CALL or a loop keyword
            // produces one error for the cycle line.
            if (contour.any { target -> gCodes(target).any { it == 4 || it in 40..42 || it in 65..76 } || Regex("\\bM\\s*98\\b|\\bCALL\\b|\\b(?:WHILE|DO|END|REPEAT|UNTIL)\\b", RegexOption.IGNORE_CASE).containsMatchIn(target.body) }) diagnostics += error(item.line, "FANUC_TURNING_CONTOUR_INSTRUCTION_UNSUPPORTED", "P-Q 轮廓段包含当前不允许的循环、暂停、调用或控制流指令")
            // A GOTO target outside the P..Q numbers is reported; with P10 Q50, "GOTO 60" is an
            // error.
            if (contour.any { target ->
                    val label = Regex("\\bGOTO\\s*(\\d+)", RegexOption.IGNORE_CASE).find(target.body)?.groupValues?.get(1)?.toIntOrNull()
                    label != null && label !in start..end
                }) diagnostics += error(item.line, "FANUC_TURNING_CONTOUR_JUMP_OUTSIDE_RANGE", "P-Q 轮廓段内的跳转目标必须仍在 P-Q 范围内")
            // The first contour block decides the type: X/U sets typeI and Z/W sets typeII. G71
            // needs X/U without Z/W, and G72 needs Z/W without X/U. G73 is not classified.
            val first = items[startIndex]
            val typeI = has(first, "X") || has(first, "U")
            val typeII = has(first, "Z") || has(first, "W")
            when {
                cycle == 71 && typeI && typeII -> diagnostics += error(item.line, "FANUC_G71_TYPE_II_UNSUPPORTED", "检测到 G71 类型Ⅱ轮廓；当前仅支持类型Ⅰ，未生成近似刀路")
                cycle == 72 && typeI && typeII -> diagnostics += error(item.line, "FANUC_G72_TYPE_II_UNSUPPORTED", "检测到 G72 类型Ⅱ轮廓；当前仅支持类型Ⅰ，未生成近似刀路")
                cycle == 71 && !typeI -> diagnostics += error(item.line, "FANUC_G71_TYPE_I_CONTOUR_INVALID", "找不到有效的 Type I 轮廓段")
                cycle == 72 && !typeII -> diagnostics += error(item.line, "FANUC_G72_TYPE_I_CONTOUR_INVALID", "找不到有效的 Type I 轮廓段")
            }
        }
        return diagnostics
    }
    // Keeps words whose kind is T and is also an Address with the given letter, so T must be the
    // Address kind for anything to match.
    private inline fun <reified T : CommonWordParser.Kind> List<CommonWordParser.ParsedWord>.filterIsInstanceKind(letter: String): List<T> =
        mapNotNull { word -> (word.kind as? T)?.takeIf { it is CommonWordParser.Kind.Address && it.letter == letter } }
    // The first failing check throws SyntaxException, which becomes a single error; with no
    // failure the result is empty. The FANUC WHILE check reports lineIndex + 1, the position in
    // this list, while the shared loop checks supply their own line numbers.
    private fun validateControlStructure(lines: List<NcTextNormalizer.NormalizedLine>): List<CncDiagnostic> = try {
        val entries = lines.map { it.text }
        if (!system.isSiemens) entries.forEachIndexed { lineIndex, rawLine ->
            val lineNumber = lineIndex + 1
            val line = sequenceNumberPrefixPattern.replace(rawLine.trim(), "")
            if (whileKeywordPattern.containsMatchIn(line) && ControlFlowSyntax.loop(rawLine, system) == null) throw ControlFlowSyntax.SyntaxException(lineNumber, "FANUC_LOOP_SYNTAX_INVALID", "FANUC WHILE 循环格式无效")
        }
        ControlFlowSyntax.loopPairs(entries, system)
        if (system.isSiemens) ControlFlowSyntax.siemensConditionalLayout(entries)
        emptyList()
    } catch (e: ControlFlowSyntax.SyntaxException) {
        listOf(error(e.lineNumber, e.diagnosticId, e.message ?: "控制流程结构无效"))
    }
    // Builds the label index from every line in the scope and looks up each jump's upper-cased
    // target. A missing target gives a warning. For SIEMENS only, the label position is compared
    // with the jump's list index: GOTOF needs a later line and GOTOB an earlier one. FANUC
    // direction is not checked.
    private fun validateJumpTargets(lines: List<NcTextNormalizer.NormalizedLine>): List<CncDiagnostic> {
        val labels = ControlFlowSyntax.labelIndex(lines.map { it.text })
        return lines.flatMapIndexed { lineIndex, line ->
            val jump = ControlFlowSyntax.jump(line.text, system) ?: return@flatMapIndexed emptyList()
            val label = labels[jump.target.uppercase()]
            if (label == null) {
                listOf(missingJumpTargetWarning(line.lineNumber, jump))
            } else if (system.isSiemens && jump.direction == ControlFlowSyntax.JumpDirection.FORWARD && label <= lineIndex) {
                listOf(error(line.lineNumber, "SIEMENS_GOTOF_DIRECTION_INVALID", "SIEMENS GOTOF 只能跳到当前行下方的目标，${jump.target} 不在下方"))
            } else if (system.isSiemens && jump.direction == ControlFlowSyntax.JumpDirection.BACKWARD && label >= lineIndex) {
                listOf(error(line.lineNumber, "SIEMENS_GOTOB_DIRECTION_INVALID", "SIEMENS GOTOB 只能跳到当前行上方的目标，${jump.target} 不在上方"))
            } else emptyList()
        }
    }
    // Runs in order: character warnings on raw text, an early return for blank lines, bypasses for
    // SIEMENS calls and indexed assignments, quote masking and machine-reference sanitizing,
    // parsing, then mirror, axis, instruction, limit, parenthesis and system-syntax checks.
    private fun validateLine(
        line: NcTextNormalizer.NormalizedLine,
        availableSubprogramNames: Set<String>,
        declaredSiemensVariables: Set<String>,
    ): List<CncDiagnostic> {
        val diagnostics = mutableListOf<CncDiagnostic>()
        // Raw text is checked, so these character warnings appear even on lines that normalize to
        // blank.
        if (line.rawText.any { it in fullWidth && it != '；' }) diagnostics += warning(line.lineNumber, "COMMON_FULLWIDTH_CHARACTER", "无法解析：这是全角字符，请使用英文半角 CNC 符号")
        if (!system.isSiemens && line.rawText.any { it == ';' || it == '；' }) diagnostics += warning(line.lineNumber, "FANUC_COMMENT_SEMICOLON", "FANUC 分号备注不属于标准格式")
        if (system.isSiemens && siemensSourceCode(line.rawText).any { it == '“' || it == '”' }) diagnostics += warning(line.lineNumber, "SIEMENS_TYPOGRAPHIC_QUOTES", "消息使用了弯引号，请改为英文直双引号；当前按兼容方式解析。")
        // A blank line stops here, but the character warnings already collected are still
        // returned.
        if (line.text.isBlank()) return diagnostics
        // A bare call to a known program or subprogram skips all further checks for this line.
        if (system.isSiemens && isAvailableDirectSubprogramCall(line.text, availableSubprogramNames)) return diagnostics
        // For indexed system assignments, only a bracket imbalance is reported, and every later
        // check is skipped.
        if (system.isSiemens) SiemensIndexedSystemAssignmentPolicy.match(line.text)?.let {
            if (!it.hasBalancedParentheses) diagnostics += warning(line.lineNumber, "SIEMENS_UIFR_ASSIGNMENT_MALFORMED", "当前仿真未应用该坐标系赋值：括号不完整；程序行已略过。")
            return diagnostics
        }
        // Quoted text is blanked so message contents are not parsed as addresses or keywords.
        val maskedWithoutQuotedText = maskQuotedText(line.text)
        val unsupportedBlock = UnsupportedMachineReferenceBlockPolicy.match(maskedWithoutQuotedText)
        if (unsupportedBlock != null) diagnostics += warning(
            line.lineNumber,
            "MOTION_MACHINE_REFERENCE_COMMAND_AXES_IGNORED",
            UnsupportedMachineReferenceBlockPolicy.warningMessage(unsupportedBlock),
        )
        // Parsing and the later checks use the text with the machine-reference block sanitized,
        // after its warning has been added.
        val maskedText = UnsupportedMachineReferenceBlockPolicy.sanitizedText(maskedWithoutQuotedText)
        // isEmpty is true only for empty masked text, not for text made only of spaces.
        val maskedLine = line.copy(text = maskedText, isEmpty = maskedText.isEmpty())
        val parsed = lineParser.parse(maskedLine)
        // Any exception from the mirror parser becomes an error carrying that exception's message.
        runCatching { ProgrammableMirrorSyntax.parse(maskedText, system) }.exceptionOrNull()?.let {
            diagnostics += error(line.lineNumber, "MIRROR_BLOCK_INVALID", it.message ?: "镜像指令格式无效")
        }
        val plainFanucLinear = !system.isSiemens && preflightPlainFanucLinearMotionPattern.matches(maskedText)
        // On SIEMENS_TURNING, every U or W word with a value produces one warning listing the axes
        // sorted, for example "U/W".
        if (system == CncSystem.SIEMENS_TURNING) parsed.words.mapNotNull { word ->
            (word.kind as? CommonWordParser.Kind.Address)?.takeIf { it.letter in setOf("U", "W") && it.value != null }?.letter
        }.distinct().sorted().takeIf { it.isNotEmpty() }?.let { axes ->
            diagnostics += warning(line.lineNumber, "MOTION_AUXILIARY_AXIS_UW_IGNORED", "当前仿真不支持 ${axes.joinToString("/")} 轴，已略过${if (axes.size == 1) "该轴指令" else "相关轴指令"}")
        }
        if (!plainFanucLinear) {
            // Labels and jump or repeat targets named on this line are not reported as unknown
            // keywords.
            val variableNames = controlFlowOperands(maskedText)
            InstructionLibrary.recognizeWords(maskedText, system, parsed.words).forEach { recognition ->
                when (recognition) {
                    is InstructionLibrary.Recognition.UnknownGCode -> diagnostics += warning(line.lineNumber, "COMMON_G_CODE_UNSUPPORTED", "当前 CNC 系统未识别指令 ${recognition.rawCode}")
                    is InstructionLibrary.Recognition.UnknownMCode -> diagnostics += warning(line.lineNumber, "COMMON_M_CODE_UNSUPPORTED", "当前 CNC 系统未识别指令 ${recognition.rawCode}")
                    is InstructionLibrary.Recognition.UnknownKeyword -> {
                        // Returning here skips only this recognition; the other recognitions on
                        // the line are still handled.
                        if (recognition.rawCode in variableNames) return@forEach
                        // FANUC relational operands may appear without spaces; ignore those
                        // operand fragments instead of reporting them as unknown keywords.
                        if (!system.isSiemens && preflightFanucCompactRelationalOperandPattern.matches(recognition.rawCode)) return@forEach
                        // On SIEMENS, declared or assigned variable names and the INT and REAL
                        // keywords are not reported.
                        val namesAreResolvedSyntax = system.isSiemens && recognition.rawCode.uppercase() in declaredSiemensVariables + setOf("INT", "REAL")
                        if (!namesAreResolvedSyntax) diagnostics += warning(line.lineNumber, "COMMON_INSTRUCTION_UNSUPPORTED", "当前仿真不支持指令 ${recognition.rawCode}，已略过该指令；该行其他受支持内容继续处理。")
                    }
                    is InstructionLibrary.Recognition.Known -> Unit
                }
            }
        }
        // Each F word is compared on its own; values that do not parse, such as variable
        // references, are skipped.
        parsed.words.filterIsInstanceKind<CommonWordParser.Kind.Address>("F").forEach { address ->
            val value = address.value?.toDoubleOrNull()
            if (value != null && value > configuration.maxFeedRate) diagnostics += warning(line.lineNumber, "COMMON_FEEDRATE_EXCEEDS_LIMIT", "进给速度超过当前系统参考上限：$value")
        }
        parsed.words.filterIsInstanceKind<CommonWordParser.Kind.Address>("S").forEach { address ->
            val value = address.value?.toDoubleOrNull()
            if (value != null && value > configuration.maxSpindleSpeed) diagnostics += warning(line.lineNumber, "COMMON_SPINDLE_EXCEEDS_LIMIT", "主轴转速超过当前系统参考上限：$value")
        }
        // For FANUC, the first '(' and last ')' of the raw line are compared. A ')' before the '('
        // or without one is unpaired. Any text after the last ')' other than whitespace or ';'
        // makes an inline remark, so "(A) G01 X1" is an error while "G01 X1 (A)" passes.
        if (!system.isSiemens) {
            val open = line.rawText.indexOf('(')
            val close = line.rawText.lastIndexOf(')')
            if (open >= 0 && close < open || close >= 0 && open < 0) diagnostics += error(line.lineNumber, "FANUC_COMMENT_PAREN_UNPAIRED", "FANUC 小括号备注未成对")
            else if (open >= 0 && close < line.rawText.lastIndex) {
                val suffix = line.rawText.substring(close + 1)
                if (suffix.any { !it.isWhitespace() && it != ';' }) diagnostics += error(line.lineNumber, "FANUC_COMMENT_PAREN_INLINE", "FANUC 小括号备注只能作为整行备注或放在程序行结尾")
            }
        }
        if (system.isSiemens && siemensUsesParenthesesAsComment(line.text)) {
            diagnostics += error(line.lineNumber, "SIEMENS_COMMENT_PAREN_UNSUPPORTED", "SIEMENS 不支持小括号备注")
        }
        // On SIEMENS the normalized text stands in for the raw text; on FANUC the raw text is
        // used, in both cases with quoted text masked.
        if (!plainFanucLinear) diagnostics += validateSystemSyntax(maskedText, maskQuotedText(if (system.isSiemens) line.text else line.rawText), line.lineNumber)
        return diagnostics
    }
    // Strips a sequence number and matches the whole command as a name with optional parenthesized
    // arguments and an optional P count. "N20 PART1(1,2) P3" yields PART1, and the call counts
    // when any alias of that name is available.
    private fun isAvailableDirectSubprogramCall(text: String, availableNames: Set<String>): Boolean {
        val command = text.trim().replace(Regex("^N\\d+\\s*", RegexOption.IGNORE_CASE), "")
        val call = Regex("^([A-Z_][A-Z0-9_]*)(?:\\s*\\((.*)\\))?(?:\\s+P\\s*=?\\s*[+-]?\\d+(?:\\.\\d+)?)?\\s*$", RegexOption.IGNORE_CASE).matchEntire(command) ?: return false
        return ProgramNameAliases.aliases(call.groupValues[1]).any(availableNames::contains)
    }
    private fun syntaxPattern(pattern: String): Regex = syntaxPatterns.getOrPut(pattern) { Regex(pattern, RegexOption.IGNORE_CASE) }
    private fun hasSyntax(text: String, pattern: String) = syntaxPattern(pattern).containsMatchIn(text)
    // Returns capture group 1 as a Double, or null when there is no match or the group is not
    // numeric.
    private fun numberSyntax(text: String, pattern: String) = syntaxPattern(pattern).find(text)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
    // Each check is independent, so one line can get several diagnostics; upper is the masked text
    // and upperRaw is the raw text cut at its first ';'.
    private fun validateSystemSyntax(text: String, rawText: String, line: Int): List<CncDiagnostic> {
        val upper = text.uppercase()
        val upperRaw = rawText.substringBefore(';').uppercase()
        val diagnostics = mutableListOf<CncDiagnostic>()
        // A TURN word is an error on every system except SIEMENS_MILLING, where it must share the
        // block with G2 or G3.
        if (hasSyntax(upper, "\\bTURN\\b")) {
            if (system != CncSystem.SIEMENS_MILLING) diagnostics += error(line, "SIEMENS_TURN_MACHINE_UNSUPPORTED", "TURN 仅支持 SIEMENS 车床 G02/G03 螺旋插补")
            else if (!hasSyntax(upper, "\\bG0?[23]\\b")) diagnostics += error(line, "SIEMENS_TURN_REQUIRES_ARC", "SIEMENS TURN 必须与 G02 或 G03 写在同一程序段")
            // Any TURN not followed by '=' is an error. Otherwise the value must be a whole number
            // from 0 to 9999, so TURN=3 passes and TURN=2.5 fails.
            if (hasSyntax(upper, "\\bTURN\\b(?!\\s*=)")) diagnostics += error(line, "SIEMENS_TURN_EQUALS_REQUIRED", "SIEMENS TURN 必须写成 TURN=整数")
            else numberSyntax(upper, "\\bTURN\\s*=\\s*([-+]?\\d+(?:\\.\\d+)?)")?.let { if (it !in 0.0..9999.0 || it != kotlin.math.round(it)) diagnostics += error(line, "SIEMENS_TURN_VALUE_INVALID", "SIEMENS TURN 必须是 0...9999 范围内的整数") }
        }
        // The FANUC branch mostly flags SIEMENS-style syntax written in a FANUC program.
        if (!system.isSiemens) {
            if (hasSyntax(upper, "\\b(?:CHR|CHF|RNDM|RND)\\s*=")) diagnostics += error(line, "FANUC_SIEMENS_CORNER_TRANSITION_UNSUPPORTED", "当前为 FANUC 系统，拐角倒角/倒圆必须使用段尾 ,C... 或 ,R...")
            // Flags a G01 block with an axis word that ends in a C or R value without a leading
            // comma: "G01 X10 C2" is an error, while "G01 X10 ,C2" passes.
            if (hasSyntax(upper, "\\bG0?1\\b.*[XYZUVW].*(?<![,A-Z])(?:C|R)\\s*[-+]?\\d*\\.?\\d+\\s*$")) diagnostics += error(line, "FANUC_CORNER_COMMA_REQUIRED", "FANUC 拐角倒角/倒圆的 C/R 前必须带逗号")
            if (hasSyntax(upper, "\\bG0?0\\b.*,\\s*[CR]\\s*[-+]?\\d*\\.?\\d+")) diagnostics += error(line, "FANUC_CORNER_RAPID_UNSUPPORTED", "FANUC G00 快速移动不支持拐角倒角/倒圆")
            // A trailing ",C" or ",R" value of zero or below is an error.
            numberSyntax(upper, ",\\s*[CR]\\s*([-+]?\\d*\\.?\\d+)\\s*$")?.let { if (it <= 0.0) diagnostics += error(line, "FANUC_CORNER_VALUE_NONPOSITIVE", "FANUC 拐角倒角/倒圆数值必须大于 0") }
            if (potCallPattern.containsMatchIn(upperRaw)) {
                diagnostics += error(line, "FANUC_POT_UNSUPPORTED", "FANUC 不支持 SIEMENS POT 函数")
            }
            if (absParenthesisCallPattern.containsMatchIn(upperRaw)) {
                diagnostics += error(line, "FANUC_ABS_DELIMITER_INVALID", "FANUC ABS 必须使用方括号")
            }
            if (atanCallPattern.containsMatchIn(upperRaw)) {
                diagnostics += error(line, "FANUC_ATAN_EXTENSION_UNSUPPORTED", "FANUC 不支持 ATAN2/ATANT 扩展语法")
            }
            if (hasSyntax(upper, "\\bG10\\b")) diagnostics += error(line, "FANUC_G10_UNSUPPORTED", "TorroTix 不支持 FANUC G10 参数写入")
            if (hasSyntax(upper, "\\bGOTO\\s+N\\d+\\b")) diagnostics += error(line, "FANUC_GOTO_TARGET_HAS_N", "FANUC GOTO 目标只写数字，不带 N")
            if (hasSyntax(upper, "\\bIC\\s*\\(")) diagnostics += error(line, "FANUC_SIEMENS_IC_UNSUPPORTED", "当前为 FANUC 系统，不支持 SIEMENS IC(...) 单段增量尺寸")
            if (hasSyntax(upper, "\\b(?:RP|AP)\\s*=")) diagnostics += error(line, "FANUC_SIEMENS_POLAR_UNSUPPORTED", "当前为 FANUC 系统，极坐标请使用 G16/G15，不使用 RP/AP")
            // R-parameter assignment is only a warning on FANUC, unlike the other SIEMENS forms
            // here.
            if (hasSyntax(upper, "\\bR\\d+\\s*=")) diagnostics += warning(line, "FANUC_VARIABLE_STYLE_WARNING", "当前为 FANUC 系统，变量赋值建议使用 # 变量格式")
            if (hasSyntax(upper, "\\b(?:X|Y|Z|S|F|CR)\\s*=")) diagnostics += error(line, "FANUC_ADDRESS_EQUALS_UNSUPPORTED", "当前为 FANUC 系统，地址字不支持等号")
            // One error covers every SIEMENS keyword on the line, and the id and message switch to
            // the GOTO variant when GOTOF or GOTOB is present.
            if (hasSyntax(upper, "\\b(?:CYCLE\\d+|HOLES\\d|PROC|ENDPROC|GOTOF|GOTOB|MCALL|TRAORI|CYCLE800)\\b")) diagnostics += error(line, if (hasSyntax(upper, "\\b(?:GOTOF|GOTOB)\\b")) "FANUC_SIEMENS_GOTO_UNSUPPORTED" else "FANUC_SIEMENS_FORMAT_UNSUPPORTED", if (hasSyntax(upper, "\\b(?:GOTOF|GOTOB)\\b")) "当前为 FANUC 系统，不支持 GOTOF/GOTOB" else "当前为 FANUC 系统，检测到 SIEMENS 指令格式")
            if (hasSyntax(upper, "\\bG4[1234]\\s+D\\d+")) diagnostics += warning(line, "FANUC_TOOL_COMP_D_SUGGEST_H", "FANUC 刀补号建议使用 H，SIEMENS 使用 D")
            // Loop ids must be 1–3, so "WHILE [#1 LT 5] DO4" and "END4" are errors.
            numberSyntax(upper, "\\bWHILE\\b.*\\bDO(\\d+)\\b")?.let { if (it !in 1.0..3.0) diagnostics += error(line, "FANUC_LOOP_INVALID_DO_ID", "FANUC WHILE 循环编号只支持 DO1、DO2、DO3") }
            numberSyntax(upper, "^\\s*END(\\d+)\\b")?.let { if (it !in 1.0..3.0) diagnostics += error(line, "FANUC_LOOP_INVALID_END_ID", "FANUC WHILE 循环结束编号只支持 END1、END2、END3") }
            // Repeats the contour address check per line with a fresh parser. It can produce the
            // same diagnostic as the contour check, and distinct in validateScope collapses the
            // two.
            if (system == CncSystem.FANUC_TURNING) {
                val parsed = CommonWordParser().parseWords(upper)
                val addresses = parsed.mapNotNull { (it.kind as? CommonWordParser.Kind.Address)?.letter }
                parsed.mapNotNull { (it.kind as? CommonWordParser.Kind.GCode)?.value?.toInt() }.filter { it in 70..73 }.forEach { cycle ->
                    val hasArguments = cycle == 70 || addresses.any { it == "P" || it == "Q" }
                    val allowed = when {
                        cycle == 70 -> setOf("P", "Q", "N")
                        cycle == 71 && !hasArguments -> setOf("U", "R", "N")
                        cycle == 72 && !hasArguments -> setOf("W", "R", "N")
                        cycle == 73 && !hasArguments -> setOf("U", "W", "R", "N")
                        else -> setOf("P", "Q", "U", "W", "F", "S", "T", "N")
                    }
                    addresses.firstOrNull { it !in allowed }?.let { diagnostics += error(line, "FANUC_TURNING_CONTOUR_PARAMETER_UNSUPPORTED", "G$cycle 当前程序段不支持地址 $it") }
                }
            }
        } else {
            // In the SIEMENS branch, this check flags a jump target written with a trailing colon,
            // such as "GOTOF MARK:".
            if (hasSyntax(upper, "\\b(?:GOTOF|GOTOB|GOTO)\\s+(?:N\\d+|[A-Z_][A-Z0-9_]*)\\s*:")) diagnostics += error(line, "SIEMENS_GOTO_TARGET_COLON_INVALID", "SIEMENS 跳转目标引用末尾不能带冒号")
            if (hasSyntax(upper, "\\bABS\\s*\\[")) diagnostics += error(line, "SIEMENS_ABS_DELIMITER_INVALID", "SIEMENS ABS 必须使用圆括号")
            if (hasSyntax(upper, ",\\s*[CR]\\s*[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)\\s*$")) diagnostics += error(line, "SIEMENS_FANUC_CORNER_TRANSITION_UNSUPPORTED", "当前为 SIEMENS 系统，不支持 FANUC ,C/,R")
            if (hasSyntax(upper, "\\b(?:CHR|CHF|RNDM|RND)\\b(?!\\s*=)")) diagnostics += error(line, "SIEMENS_CORNER_EQUALS_REQUIRED", "SIEMENS 拐角倒角/倒圆关键字必须使用等号")
            if (hasSyntax(upper, "\\bG0?0\\b.*\\b(?:CHR|CHF|RNDM|RND)\\s*=")) diagnostics += error(line, "SIEMENS_CORNER_RAPID_UNSUPPORTED", "SIEMENS G00 快速移动不支持拐角倒角/倒圆")
            // CHR, CHF and RND at the end of the block must be above 0; the word boundaries keep
            // RND from matching RNDM, which is checked below.
            listOf("CHR", "CHF", "RND").forEach { key -> numberSyntax(upper, "\\b$key\\s*=\\s*([-+]?\\d*\\.?\\d+)\\s*$")?.let { if (it <= 0.0) diagnostics += error(line, "SIEMENS_CORNER_VALUE_NONPOSITIVE", "SIEMENS $key 数值必须大于 0") } }
            numberSyntax(upper, "\\bRNDM\\s*=\\s*([-+]?\\d*\\.?\\d+)\\s*$")?.let {
                // RNDM=0 is accepted, and only a negative value is reported.
                if (it < 0.0) diagnostics += error(line, "SIEMENS_RNDM_VALUE_NEGATIVE", "SIEMENS RNDM 数值不得小于 0；使用 RNDM=0 取消")
            }
            if (hasSyntax(upper, "\\bDIAM90\\b")) diagnostics += error(line, "SIEMENS_DIAM90_UNSUPPORTED", "TorroTix 不支持 SIEMENS DIAM90；请使用 DIAMON 或 DIAMOF")
            if (hasSyntax(upper, "\\b(?:CYCLE90|CYCLE99|CYCLE800|LONGHOLE|SLOT1|SLOT2|POCKET1|POCKET2)\\s*\\(")) diagnostics += error(line, "SIEMENS_COMPLEX_CYCLE_UNSUPPORTED", "TorroTix 不支持该 SIEMENS 复杂循环")
            if (system.isTurning && hasSyntax(upper, "\\bCYCLE95\\s*\\(")) diagnostics += error(line, "SIEMENS_TURNING_CYCLE_PIPELINE_UNSUPPORTED", "SIEMENS 车削循环尚未接入新解析流水线；当前不能静默跳过")
            if (hasSyntax(upper, "\\b(?:SCALE|ASCALE|TRAFOOF|TRANSOFF|FRAME|CFRAME|CTRANS|CROT|CSCALE|CMIRROR|TRAORI|TRAFOON|TCARR|ORIWKS|ORIMKS)\\b")) diagnostics += error(line, "SIEMENS_TRANSFORM_REMOVED", "TorroTix 不支持该 SIEMENS 坐标变换指令")
            if (hasSyntax(upper, "^\\s*GUD\\b")) diagnostics += error(line, "SIEMENS_GUD_REMOVED", "TorroTix 不支持独立 SIEMENS GUD 指令")
            if (hasSyntax(upper, "\\bG(?:961|962|971|972)\\b")) diagnostics += error(line, "SIEMENS_CSS_VARIANT_UNSUPPORTED", "请使用基础 G96/G97")
            if (hasSyntax(upper, "\\bG1(?:10|11|12)\\b")) diagnostics += error(line, "SIEMENS_POLAR_POLE_UNSUPPORTED", "TorroTix 不支持 SIEMENS G110/G111/G112 极点状态")
            // Flags a jump keyword glued to its target, such as "GOTOFN10". The look-ahead keeps
            // GOTOF and GOTOB from counting as GOTO followed by F or B.
            if (hasSyntax(upper, "\\b(?:GOTOF|GOTOB)(?:N?\\d+|[A-Z_][A-Z0-9_]*)\\b|\\bGOTO(?![FB]\\b)(?:N?\\d+|[A-Z_][A-Z0-9_]*)\\b")) diagnostics += error(line, "SIEMENS_GOTO_NEEDS_SPACE", "SIEMENS 跳转指令与目标之间必须有空格")
            // A numeric jump target without N, such as "GOTOF 10", is an error.
            if (hasSyntax(upper, "\\bGOTO(?:F|B)?\\s+\\d+\\b")) diagnostics += error(line, "SIEMENS_GOTO_TARGET_NEEDS_N", "SIEMENS 跳转到段号必须写 N")
            if (hasSyntax(upper, "(?<![A-Z_])(?:CR|[IJK])\\s*=\\s*IC\\s*\\(")) diagnostics += error(line, "SIEMENS_IC_NON_ENDPOINT_UNSUPPORTED", "IC 仅支持 XYZ 终点，不支持圆心或半径 / IC supports XYZ endpoints only")
            // IC( without any X, Y or Z written as "=IC(" on the line is an error.
            if (!hasSyntax(upper, "(?<![A-Z_])[XYZ]\\s*=\\s*IC\\s*\\(") && hasSyntax(upper, "\\bIC\\s*\\(")) diagnostics += error(line, "SIEMENS_IC_AXIS_REQUIRED", "SIEMENS IC 句法应写成 <轴>=IC(<值>)")
            if (hasSyntax(upper, "\\b(?:RP|AP)\\b(?!\\s*=)")) diagnostics += error(line, "SIEMENS_POLAR_EQUALS_REQUIRED", "SIEMENS 极坐标必须写成 RP=... AP=...")
            // RP or AP together with an X or Y value in the same block is an error.
            if (hasSyntax(upper, "\\b(?:RP|AP)\\s*=") && hasSyntax(upper, "\\b[XY]\\s*=?\\s*[-+]?(?:\\d|R\\d+|\\()")) diagnostics += error(line, "SIEMENS_POLAR_MIXED_XY", "SIEMENS 同一程序段禁止同时使用 X/Y 与 RP/AP")
            if (hasSyntax(upper, "\\bG1[56]\\b")) diagnostics += error(line, "SIEMENS_FANUC_POLAR_UNSUPPORTED", "SIEMENS 极坐标使用 RP/AP，不使用 FANUC G16/G15")
            if (hasSyntax(upper, "#\\d+")) diagnostics += warning(line, "SIEMENS_VARIABLE_STYLE_WARNING", "当前为 SIEMENS 系统，变量建议使用 R 参数或已定义变量名")
            if (hasSyntax(upper, "\\b(?:G7[0-6]|G8[1-9]|G92|M98|M99|G65|G66|G67)\\b")) diagnostics += error(line, "SIEMENS_FANUC_CYCLE_UNSUPPORTED", "当前为 SIEMENS 系统，请使用 SIEMENS 循环和子程序格式")
            if (hasSyntax(upper, "\\bG4[1234]\\s+H\\d+")) diagnostics += warning(line, "SIEMENS_TOOL_COMP_H_SUGGEST_D", "SIEMENS 刀补号建议使用 D，FANUC 使用 H")
            if (hasSyntax(upper, "\\bCR(?!\\s*=)")) diagnostics += error(line, "SIEMENS_CR_EQUALS_REQUIRED", "SIEMENS 圆弧半径必须写成 CR=...")
        }
        // These two cross-machine warnings run for both FANUC and SIEMENS, after the branch above.
        if (system.isTurning && hasSyntax(upper, "\\b(?:CYCLE8[1-9]|HOLES\\d|POCKET\\d|SLOT\\d|LONGHOLE)\\b")) diagnostics += warning(line, "COMMON_TURNING_SYSTEM_MILLING_CYCLE", "当前为车床系统，检测到铣削循环指令")
        if (!system.isTurning && hasSyntax(upper, "\\b(?:CYCLE9[579]|G7[01245]|G92)\\b")) diagnostics += warning(line, "COMMON_MILLING_SYSTEM_TURNING_CYCLE", "当前为铣床系统，检测到车削循环指令")
        return diagnostics
    }
    // Parentheses are accepted only around expressions, function arguments and call
    // parameters; any other parenthesized text is treated as an unsupported remark.
    private fun siemensUsesParenthesesAsComment(rawText: String): Boolean {
        // Cuts at the first unquoted ';' and masks quotes. Unequal '(' and ')' counts mean a
        // remark. Otherwise each top-level group is checked by the text just before its '(', and
        // nested groups are skipped by jumping past the matching ')'. "R1=(2+3)" passes, while
        // "G01 X10 (ROUGH)" is a remark because the text before the '(' ends in X10.
        val source = maskQuotedText(substringBeforeUnquoted(rawText, ';'))
        if ('(' !in source && ')' !in source) return false
        if (source.count { it == '(' } != source.count { it == ')' }) return true
        var searchFrom = 0
        while (searchFrom < source.length) {
            val open = source.indexOf('(', searchFrom).takeIf { it >= 0 } ?: break
            val close = matchingParenthesis(source, open) ?: return true
            val prefix = source.substring(0, open).trimEnd()
            if (!isAllowedSiemensParenthesizedExpression(prefix)) return true
            searchFrom = close + 1
        }
        return false
    }
    // Empty text before '(' means the line starts with a parenthesis, which is not an allowed
    // expression. A prefix ending in an operator, bracket or comma is allowed. Otherwise the last
    // identifier must be a CYCLE number, a listed keyword or a known expression function, or the
    // whole prefix must be CALL or PROC with a name.
    private fun isAllowedSiemensParenthesizedExpression(prefix: String): Boolean {
        if (prefix.isBlank()) return false
        if (prefix.last() in "=+-*/[,]") return true
        val lastToken = Regex("[A-Z_][A-Z0-9_]*$", RegexOption.IGNORE_CASE).find(prefix)
            ?.value
            ?.uppercase()
            .orEmpty()
        // A prefix ending in a word such as "X10" makes lastToken X10, which matches none of
        // these, so the parentheses count as a remark.
        return lastToken.matches(Regex("CYCLE\\d+")) ||
            lastToken in setOf("HOLES1", "HOLES2", "IC", "MSG", "IF", "TO", "UNTIL", "WHILE", "FOR") ||
            prefix.trim().matches(Regex("^(?:CALL|PROC)\\s+(?:\"[^\"]+\"|[A-Z_][A-Z0-9_]*)$", RegexOption.IGNORE_CASE)) ||
            lastToken in CncTokenClassifier.expressionFunctions
    }
    // Returns the index of the ')' that brings depth back to zero, or null when the group never
    // closes.
    private fun matchingParenthesis(text: String, open: Int): Int? {
        var depth = 0
        for (index in open until text.length) when (text[index]) {
            '(' -> depth++
            ')' -> {
                depth--
                if (depth == 0) return index
            }
        }
        return null
    }
    // Each '"' toggles quoting, so a delimiter inside quotes is ignored; "MSG(\"A;B\");X" is cut
    // at the second ';'. Text with no unquoted delimiter is returned whole.
    private fun substringBeforeUnquoted(text: String, delimiter: Char): String {
        var quoted = false
        text.forEachIndexed { index, character ->
            if (character == '"') quoted = !quoted
            if (character == delimiter && !quoted) return text.substring(0, index)
        }
        return text
    }
    // Replaces every quote mark and everything between quote pairs with spaces, keeping the length
    // so indexes still line up. An unclosed quote blanks the rest of the line.
    private fun maskQuotedText(text: String): String {
        var quoted = false
        return text.map { character ->
            if (character == '"') {
                quoted = !quoted
                ' '
            } else if (quoted) ' ' else character
        }.joinToString("")
    }
    // Collects non-numeric labels defined on this line, the jump target and REPEAT labels; only
    // jump and repeat names are upper-cased here.
    private fun controlFlowOperands(text: String): Set<String> {
        val result = mutableSetOf<String>()
        if (!preflightControlFlowOperandHintPattern.containsMatchIn(text)) return result
        ControlFlowSyntax.labelIndex(listOf(text)).keys.filterNotTo(result) {
            it matches sequenceNumberOperandPattern || it matches numericOperandPattern
        }
        ControlFlowSyntax.jump(text, system)?.target
            ?.takeUnless { it matches sequenceNumberOperandPattern || it matches numericOperandPattern }
            ?.uppercase()
            ?.let(result::add)
        repeatLabelsPattern.find(text)?.groupValues?.drop(1)?.filter(String::isNotBlank)?.forEach { result.add(it.uppercase()) }
        return result
    }
    // The FANUC message prefixes N to the target, since FANUC targets are written as bare numbers.
    private fun missingJumpTargetWarning(line: Int, jump: ControlFlowSyntax.Jump): CncDiagnostic = if (system.isSiemens) {
        warning(line, "SIEMENS_GOTO_TARGET_MISSING", "SIEMENS ${jump.command} 目标 ${jump.target} 不存在")
    } else {
        warning(line, "FANUC_GOTO_TARGET_MISSING", "FANUC GOTO 目标 N${jump.target} 不存在")
    }

    // Keeps lines up to and including the first program end, or all lines when there is none.
    private fun prefixThroughProgramEnd(lines: List<NcTextNormalizer.NormalizedLine>): List<NcTextNormalizer.NormalizedLine> {
        val end = lines.indexOfFirst { CommonProgramEnd.isPresent(it.text) }
        return if (end >= 0) lines.take(end + 1) else lines
    }
    private fun error(line: Int, id: String, message: String) = CncDiagnostic(id, line, CncDiagnosticSeverity.ERROR, CncDiagnosticSource.VALIDATION, message)
    private fun warning(line: Int, id: String, message: String) = CncDiagnostic(id, line, CncDiagnosticSeverity.WARNING, CncDiagnosticSource.VALIDATION, message)
    // Every system that is not SIEMENS maps to the FANUC controller for normalization and section
    // splitting.
    private fun CncSystem.toController(): Controller = if (isSiemens) Controller.SIEMENS else Controller.FANUC
}
