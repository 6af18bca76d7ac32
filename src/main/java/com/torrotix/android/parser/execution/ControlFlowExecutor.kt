/*
 * Simulates a Fanuc or Siemens part program block by block and returns each executed block with a
 * snapshot of the macro variables, a per-line boundary list, a total block count and the reason
 * execution stopped. execute starts a fresh block budget and modal state, then calls
 * executeInternal. executeInternal normalizes the source, classifies every line once (loops,
 * conditionals, jumps, assignments, calls, ends), and then walks an index through those parallel
 * lists. Subprogram calls, modal macro or MCALL triggers and Siemens REPEAT sections re-enter
 * executeInternal at depth + 1. These nested runs share the same ExecutionBudget and
 * ExecutionState, so the block limit and modal codes span all nesting levels. Top-level Fanuc
 * programs without '#', control-flow keywords or subprogram sources take a straight-line path that
 * never changes variables, and errors surface as ExecutionException carrying a 1-based line number
 * and a diagnostic id.
 */
package com.torrotix.android.parser.execution

import com.torrotix.android.data.Controller
import com.torrotix.android.parser.common.AddressExpressionScanner
import com.torrotix.android.parser.common.CommonProgramEnd
import com.torrotix.android.parser.common.CommonWordParser
import com.torrotix.android.parser.common.InlineProgramSections
import com.torrotix.android.parser.common.NcTextNormalizer
import com.torrotix.android.parser.common.ProgramNameAliases
import com.torrotix.android.parser.common.ProgrammableMirrorSyntax
import com.torrotix.android.parser.common.SiemensIndexedSystemAssignmentPolicy
import com.torrotix.android.parser.contract.CncSystem
import java.util.concurrent.CancellationException


// 执行阶段用于识别行号前缀、子程序调用、程序名、子程序返回及 Fanuc 控制流关键字的正则
private val sequenceNumberPrefixPattern = Regex("^N\\d+\\s*", RegexOption.IGNORE_CASE)
/**
 * Group 1 is a quoted name and group 2 a bare identifier; only one of them is filled. Group 3 is
 * the raw text inside the parentheses and group 4 the optional P repeat count. For example, CALL
 * "SUB1"(1,2) P3 gives name SUB1, arguments 1,2 and repeat 3.
 */
private val callStatementPattern = Regex("^CALL\\s+(?:\"([^\"]+)\"|([A-Z_][A-Z0-9_]*))(?:\\s*\\((.*)\\))?(?:\\s+P\\s*=?\\s*([+-]?\\d+(?:\\.\\d+)?))?\\s*$", RegexOption.IGNORE_CASE)
/**
 * Matches a whole block made of L with 1 to 7 digits, optionally followed by a P repeat count in
 * group 2.
 */
private val siemensLCallPattern = Regex("^(L\\d{1,7})(?:\\s+P\\s*=?\\s*([+-]?\\d+(?:\\.\\d+)?))?\\s*$", RegexOption.IGNORE_CASE)
/**
 * Matches any bare identifier with optional arguments and P count. subprogramCall accepts it only
 * when one of the name's aliases is a known subprogram source, so ordinary words are not turned
 * into calls.
 */
private val namedCallPattern = Regex("^([A-Z_][A-Z0-9_]*)(?:\\s*\\((.*)\\))?(?:\\s+P\\s*=?\\s*([+-]?\\d+(?:\\.\\d+)?))?\\s*$", RegexOption.IGNORE_CASE)
/**
 * Anchored at the start, so only a block that begins with O and digits counts. It is used both to
 * pick the program's own name and to skip program-name lines.
 */
private val programNumberPattern = Regex("^O\\d+\\b", RegexOption.IGNORE_CASE)
/**
 * Only checked against trimmed text at the start of the block, so RET, ENDPROC or M17 later in a
 * line does not end a Siemens subprogram.
 */
private val siemensReturnPattern = Regex("^(?:RET|ENDPROC|M\\s*17)\\b", RegexOption.IGNORE_CASE)
/**
 * Unlike the Siemens rule, M99 anywhere in the line, as a separate word, ends a Fanuc subprogram.
 */
private val fanucReturnPattern = Regex("\\bM\\s*99\\b", RegexOption.IGNORE_CASE)
/**
 * The lookbehind and lookahead stop keywords from matching inside longer identifiers. Trailing
 * digits are still allowed, as in DO1 or END2. Any match in any line disqualifies the
 * straight-line fast path.
 */
private val executionFanucControlFlowHintPattern = Regex("(?<![A-Z0-9_])(?:IF|WHILE|GOTO|CALL|REPEAT|UNTIL|DO\\d*|END\\d*|M\\s*(?:98|99)|G\\s*(?:65|66|67))(?![A-Z_])", RegexOption.IGNORE_CASE)

/**
 * 简化的控制流执行器：按顺序执行程序段，处理 GOTO 跳转、条件分支、
 * WHILE/FOR/REPEAT 循环、宏变量赋值以及子程序调用，
 * 并记录每个执行过的程序段及其变量快照。
 */
class ControlFlowExecutor(
    private val system: CncSystem,
    private val maximumExecutedBlockCount: Int = 100_000
) {
    // lineNumber is 1-based when thrown through fail. The nesting-depth check has no line context
    // and uses 0. Because it extends IllegalArgumentException, callers that catch that type also
    // catch these errors.
    class ExecutionException(
        val lineNumber: Int,
        val diagnosticId: String = "COMMON_EXECUTION_ERROR",
        message: String
    ) : IllegalArgumentException(message)

    // text is not always the source text. Assignments are recorded as name=value, and Siemens
    // motion blocks may carry inherited modal codes prepended to them. variables is the snapshot
    // taken after the block ran. executionIndex is the shared budget count when the block was
    // visited.
    data class ExecutedLine(
        val lineNumber: Int,
        val text: String,
        val variables: Map<String, Double> = emptyMap(),
        /** 子程序调用展开时对应的调用处行号 */
        val displayLineNumber: Int? = null,
        val executionIndex: Int = 0,
        val isVariableAssignment: Boolean = false,
        val isControlFlowBoundary: Boolean = false,
        /** 产生该行的子程序名；主程序中的行为 null */
        val sourceProgramName: String? = null
    )

    // COMPLETED means the index ran past the last line, RETURN_BOUNDARY means an M99 or RET style
    // block was reached, and PROGRAM_END means a program end was reached. Only REPEAT sections
    // pass PROGRAM_END up to the caller; executeCall does not examine the nested exit.
    enum class ExecutionExit {
        COMPLETED,
        RETURN_BOUNDARY,
        PROGRAM_END
    }

    // Recorded when a line is visited, before it runs, so variables hold the values the line
    // starts with. Lines inside external subprogram calls record no boundaries.
    data class LineBoundary(
        val lineNumber: Int,
        val executionIndex: Int,
        val variables: Map<String, Double>
    )

    // Scopes are merged by the pair of entry index and line count. executedLines holds the 1-based
    // line numbers visited from that entry.
    data class ValidationScope(
        val entryLineIndex: Int,
        val lines: List<NcTextNormalizer.NormalizedLine>,
        val executedLines: Set<Int>
    )

    // executedBlockCount is the shared budget total across all nesting levels, not only this run.
    data class Result(
        val executedLines: List<ExecutedLine>,
        val variables: Map<String, Double>,
        val executedBlockCount: Int,
        val lineBoundaries: List<LineBoundary>,
        val exit: ExecutionExit = ExecutionExit.COMPLETED,
        val validationScopes: List<ValidationScope> = emptyList(),
    )

    // blockOnly repeats the single labelled block. Otherwise the range runs from startLabel to
    // endLabel, and a null endLabel falls back to the ENDLABEL marker or the line before the
    // REPEAT.
    private data class ProgramSectionRepeat(
        val blockOnly: Boolean,
        val startLabel: String,
        val endLabel: String?,
        val repeatCount: Int
    )
    // assignments keeps source order as target-name and expression-text pairs. integerDeclarations
    // lists the names declared INT on the same line, which later assignments must keep whole.
    private data class MacroAssignmentTemplate(
        val assignments: List<Pair<String, String>> = emptyList(),
        val integerDeclarations: Set<String> = emptySet()
    )
    // One mutable counter is passed by reference into every nested executeInternal, so the maximum
    // applies to the total of all blocks, including those inside calls and repeats.
    private data class ExecutionBudget(var executedBlockCount: Int = 0)

    /**
     * 在整个执行过程中共享的模态状态：Fanuc G66 宏调用、
     * Siemens MCALL 子程序、钻孔循环以及继承的运动/尺寸模式代码。
     */
    private data class ExecutionState(
        var modalFanucMacro: SubprogramCall? = null,
        var modalSiemensSubprogram: SubprogramCall? = null,
        var siemensDrillCycleActive: Boolean = false,
        var siemensMotionCode: Int? = null,
        var siemensDistanceModeCode: Int? = null
    )

    // Public entry point. Each call gets its own budget and modal state, so separate simulations
    // never share counts or active G66/MCALL calls.
    fun execute(
        source: String,
        initialVariables: Map<String, Double> = emptyMap(),
        subprogramSources: Map<String, String> = emptyMap(),
        shouldCancel: () -> Boolean = { false },
        onProgress: ((blockCount: Int) -> Unit)? = null
    ): Result = executeInternal(
        source = source,
        initialVariables = initialVariables,
        subprogramSources = subprogramSources,
        depth = 0,
        budget = ExecutionBudget(),
        state = ExecutionState(),
        sourceProgramName = null,
        displayLineNumberOverride = null,
        suppressModalTrigger = false,
        shouldCancel = shouldCancel,
        onProgress = onProgress
    )

    /**
     * 可重入的内部执行入口。嵌套调用传入递增的深度和共享的预算；
     * 公共入口从零深度和新预算开始。
     */
    private fun executeInternal(
        source: String,
        initialVariables: Map<String, Double>,
        subprogramSources: Map<String, String>,
        depth: Int,
        budget: ExecutionBudget,
        state: ExecutionState,
        sourceProgramName: String?,
        displayLineNumberOverride: Int?,
        suppressModalTrigger: Boolean,
        shouldCancel: () -> Boolean,
        onProgress: ((blockCount: Int) -> Unit)?,
        entryLineIndex: Int? = null
    ): Result {
        // Checked on every entry, including nested calls, so a cancel request also stops deep
        // recursion before any parsing.
        if (shouldCancel()) {
            throw CancellationException("Simulation analysis cancelled")
        }
        // Depth starts at 0, so up to MAX_SUBPROGRAM_DEPTH + 1 levels run. REPEAT sections also
        // add a level.
        if (depth > MAX_SUBPROGRAM_DEPTH) {
            throw ExecutionException(0, message = "子程序嵌套超过 $MAX_SUBPROGRAM_DEPTH 层")
        }
        // Only the controller family is passed to the shared splitters and normalizers; all other
        // differences are decided through system.isSiemens below.
        val controller = if (system.isSiemens) Controller.SIEMENS else Controller.FANUC
        // 同一文件中的内联子程序从主程序中分离出来，仅作为调用目标使用。
        val inline = InlineProgramSections.split(source, controller)
        // Only the main section is normalized, so line indices in this run refer to the main
        // program without its inline subprograms.
        val lines = NcTextNormalizer().normalize(inline.mainSource, controller)

        // 从指定入口行开始执行时，入口之前的行被清空。
        val activeLines = if (entryLineIndex == null) lines else lines.mapIndexed { index, normalizedLine ->
            if (index < entryLineIndex)
                // Lines before the entry become empty rather than being removed. This keeps
                // indices equal to line numbers while the loop skips those lines as blank.
                normalizedLine.copy(text = "", rawText = "", isEmpty = true)
            else normalizedLine
        }
        // For a sequence-number entry, the first subprogram return also ends the usable text. For
        // example, an entry whose M99 is at index 7 keeps only indices 0 to 7. Lines after a
        // program end are never parsed.
        val physicalEnd = activeLines.indexOfFirst {
            CommonProgramEnd.isPresent(it.text) || entryLineIndex != null && isSubprogramReturn(it.text)
        }
        // When no end is found, the whole program is executable.
        val executableLines = if (physicalEnd >= 0) activeLines.take(physicalEnd + 1) else activeLines

        // 没有宏变量、控制流和子程序的顶层 Fanuc 程序走直线快速路径。
        if (depth == 0 && !system.isSiemens && subprogramSources.isEmpty() && inline.sources.isEmpty() &&
            executableLines.none {
                // One '#' or one control-flow keyword anywhere is enough to use the full
                // interpreter.
                it.text.contains('#') || executionFanucControlFlowHintPattern.containsMatchIn(it.text)
            }
        ) {
            // Runs only at depth 0 for Fanuc, with no subprogram sources and no inline sections.
            return executeStraightLineProgram(executableLines, initialVariables, budget, shouldCancel, onProgress)
        }
        // Parsing uses normalized text. Raw text is read only to pull the parenthesized message of
        // a #3000 alarm.
        val normalizedLines = executableLines.map { it.text }
        val rawLines = executableLines.map { it.rawText }
        try {
            // Syntax errors are rethrown with the same line number and diagnostic id, so callers
            // handle a single exception type.
            ControlFlowSyntax.validateFanucConditionalSyntax(normalizedLines, system)
        } catch (error: ControlFlowSyntax.SyntaxException) {
            throw ExecutionException(error.lineNumber, error.diagnosticId, error.message.orEmpty())
        }
        // Every list below is indexed in parallel with normalizedLines and built once. Loops that
        // revisit lines read these results instead of parsing again.
        val loopLines = normalizedLines.map { ControlFlowSyntax.loop(it, system) }
        val siemensConditionalLines = normalizedLines.map {
            if (system.isSiemens) ControlFlowSyntax.siemensConditional(it) else null
        }
        val fanucConditionalAssignments = normalizedLines.map {
            if (system.isSiemens) null else ControlFlowSyntax.fanucConditionalAssignment(it)
        }
        val jumpLines = normalizedLines.map { ControlFlowSyntax.jump(it, system) }
        val programSectionRepeats = normalizedLines.map {
            if (system.isSiemens) programSectionRepeat(it) else null
        }
        val programSectionRepeatCandidates = normalizedLines.map {
            system.isSiemens && isProgramSectionRepeatCandidate(it)
        }
        // Built for every line, including Fanuc lines, because Fanuc # assignments are recognized
        // here too.
        val assignmentLines = normalizedLines.map { macroAssignmentTemplate(it) }
        val siemensMotionLines = normalizedLines.map {
            if (system.isSiemens) parseSiemensMotionSyntax(it) else null
        }
        // Program-name lines are skipped during execution but still count toward the budget.
        val programNameLines = normalizedLines.map { isProgramName(it) }
        // SIEMENS 索引系统变量赋值不在此执行，执行时直接跳过。
        val indexedSystemAssignmentLines = normalizedLines.map {
            system.isSiemens &&
                SiemensIndexedSystemAssignmentPolicy.match(it) != null
        }
        // True only when the block starts with MCALL and one of CYCLE81 to CYCLE86 followed by an
        // opening parenthesis.
        val siemensDrillCycleActivation = siemensMotionLines.map {
            it?.executable?.contains(SIEMENS_DRILL_CYCLE_ACTIVATION_REGEX) == true
        }
        // Non-null only for MCALL followed by a subprogram name. MCALL CYCLE lines are left to the
        // drill-cycle flag.
        val siemensModalSubprogramCalls = siemensMotionLines.map { syntax ->
            syntax?.executable?.let { siemensModalSubprogramCall(it) }
        }
        val programEndLines = normalizedLines.map { isProgramEnd(it) }
        val subprogramReturnLines = normalizedLines.map { isSubprogramReturn(it) }
        // Holds the live variables. A snapshot is copied into every recorded line and boundary.
        val variables = MacroRuntime(
            initialVariables
        )
        // Each source is stored under every alias of its name. Inline sections are added after the
        // passed sources, so on a name clash the inline section wins.
        val availableSubprogramSources = LinkedHashMap<String, String>().apply {
            (subprogramSources + inline.sources).forEach { (name, sourceText) ->
                ProgramNameAliases.aliases(name).forEach { alias -> put(alias, sourceText) }
            }
        }
        val executed = mutableListOf<ExecutedLine>()
        val boundaries = mutableListOf<LineBoundary>()
        // Holds the 1-based numbers of every line visited, including skipped blank ones; it
        // becomes the executedLines of this run's validation scope.
        val visitedLines = linkedSetOf<Int>()
        val validationScopes = linkedMapOf<Pair<Int, Int>, ValidationScope>()
        // Two scopes with the same entry and length describe the same code, so their visited lines
        // are combined as a union.
        fun mergeValidationScope(scope: ValidationScope) {
            val key = scope.entryLineIndex to scope.lines.size
            val current = validationScopes[key]
            validationScopes[key] = if (current == null) scope else current.copy(
                executedLines = current.executedLines + scope.executedLines
            )
        }

        // 预先建立标签索引和循环配对，跳转时无需线性查找。
        val labels = ControlFlowSyntax.labelIndex(normalizedLines)
        // The pairing is used in both directions: a start maps to its end (WHILE, FOR), and an end
        // maps back to its start (END, ENDFOR, UNTIL, unconditional end).
        val loopPairs = try {
            ControlFlowSyntax.loopPairs(normalizedLines, system)
        } catch (error: ControlFlowSyntax.SyntaxException) {
            throw ExecutionException(error.lineNumber, error.diagnosticId, error.message.orEmpty())
        }
        // For Siemens only. It gives, per IF, the ELSE index (if any) and the ENDIF index, and per
        // ELSE its ENDIF index.
        val siemensConditionalLayout = if (system.isSiemens) {
            try {
                ControlFlowSyntax.siemensConditionalLayout(normalizedLines)
            } catch (error: ControlFlowSyntax.SyntaxException) {
                throw ExecutionException(error.lineNumber, error.diagnosticId, error.message.orEmpty())
            }
        } else null
        // Keyed by the FOR line index. A frame exists only while that loop is running, so its
        // presence decides whether the FOR line initializes or tests.
        val forFrames = mutableMapOf<Int, ForFrame>()
        val integerVariables = mutableSetOf<String>()
        // A sequence-number entry starts the walk at that line; otherwise it starts at the first
        // line.
        var index = entryLineIndex ?: 0
        var exit = ExecutionExit.COMPLETED
        // Taken from the first O-number line, falling back to the caller-supplied name. Its
        // aliases let a sequence call without a program name, or with this program's name, run
        // inside the current source.
        val programName = lines.firstNotNullOfOrNull {
            programNumberPattern.find(it.text)?.value
        } ?: sourceProgramName
        val currentProgramNames = programName?.let { ProgramNameAliases.aliases(it) } ?: emptySet()
        // Each iteration handles one line and must either move index or break. Every branch below
        // ends with continue, break, or the index++ at the bottom.
        while (index in normalizedLines.indices) {
            val lineNumber = index + 1
            visitedLines += lineNumber
            // Every visited line counts, including blank lines, labels and control-flow markers,
            // so tight loops reach the limit.
            budget.executedBlockCount++
            if (budget.executedBlockCount == 1 || budget.executedBlockCount and 0xFF == 0) {
                // Cancellation and progress are polled on the first block and then on every
                // multiple of 256, for example 256 and 512, which keeps the callback cheap.
                if (shouldCancel()) throw CancellationException("Simulation analysis cancelled")
                onProgress?.invoke(budget.executedBlockCount)
            }
            // With the default 100000, block 100001 fails. Because the budget is shared, the limit
            // counts blocks inside subprograms too.
            if (budget.executedBlockCount > maximumExecutedBlockCount) {
                fail(
                    index,
                    "程序执行超过仿真保护上限（$maximumExecutedBlockCount 个程序段），可能存在无限循环或展开量过大。" +
                        "若循环步距过小，可在仿真时临时增大步距后重试；实际加工前必须恢复原步距并重新核对程序。",
                    "EXECUTION_BLOCK_LIMIT_EXCEEDED"
                )
            }
            // 子程序内部的行不单独记录边界。
            if (displayLineNumberOverride == null) {
                // The boundary is recorded before the block's own effects, so it shows the
                // variable state on entry to the line.
                boundaries += LineBoundary(
                    lineNumber = lineNumber,
                    executionIndex = budget.executedBlockCount,
                    variables = variables.snapshot()
                )
            }
            val text = normalizedLines[index]
            // Counted and given a boundary above, but producing no executed line.
            if (text.isBlank() || programNameLines[index]) {
                index++
                continue
            }
            // These Siemens indexed system-variable assignments change no variables here.
            if (indexedSystemAssignmentLines[index]) {
                index++
                continue
            }
            if (system.isSiemens) {
                val siemensConditional = siemensConditionalLines[index]
                if (siemensConditional is ControlFlowSyntax.SiemensConditional.If) {
                    // The pair holds the ELSE index (or null) and the ENDIF index.
                    val branchTargets = siemensConditionalLayout!!.ifTargets[index]
                        ?: fail(index, "SIEMENS IF 缺少 ENDIF")
                    executed += ExecutedLine(
                        lineNumber,
                        text,
                        variables.snapshot(),
                        executionIndex = budget.executedBlockCount,
                        isControlFlowBoundary = true
                    )
                    // Any nonzero value counts as true. Example: IF at index 10, ELSE at 14, ENDIF
                    // at 18. True continues at 11; false resumes at 15, the line after ELSE.
                    if (variables.evaluate(siemensConditional.condition, system, lineNumber) != 0.0) {
                        index++
                        continue
                    }
                    // 条件为假时跳到 ELSE（若有）或 ENDIF 的下一行。
                    index = (branchTargets.first ?: branchTargets.second) + 1
                    continue
                }
                if (siemensConditional == ControlFlowSyntax.SiemensConditional.Else) {
                    executed += ExecutedLine(
                        lineNumber,
                        text,
                        variables.snapshot(),
                        executionIndex = budget.executedBlockCount,
                        isControlFlowBoundary = true
                    )
                    // An ELSE is reached only by falling out of the true branch, so it always
                    // jumps past its ENDIF. In the example above, index becomes 19.
                    index = (siemensConditionalLayout!!.elseEnds[index]
                        ?: fail(index, "SIEMENS ELSE 缺少 ENDIF")) + 1
                    continue
                }
                // ENDIF only marks the boundary and falls through to the next line.
                if (siemensConditional == ControlFlowSyntax.SiemensConditional.EndIf) {
                    executed += ExecutedLine(
                        lineNumber,
                        text,
                        variables.snapshot(),
                        executionIndex = budget.executedBlockCount,
                        isControlFlowBoundary = true
                    )
                    index++
                    continue
                }
            }
            // A single-line Fanuc conditional assignment. The condition is evaluated first, and
            // the expression is evaluated only when the condition is nonzero.
            val fanucConditionalAssignment = fanucConditionalAssignments[index]
            if (fanucConditionalAssignment != null) {
                // Evaluation errors are converted to ExecutionException, keeping the evaluator's
                // line and diagnostic id.
                val conditionFalse = try {
                    variables.evaluate(fanucConditionalAssignment.condition, system, lineNumber) == 0.0
                } catch (error: ExpressionEvaluator.ExpressionException) {
                    throw ExecutionException(error.lineNumber, error.diagnosticId, error.message ?: "宏表达式无效")
                }
                if (!conditionFalse) {
                    val value = try {
                        variables.evaluate(fanucConditionalAssignment.expression, system, lineNumber)
                    } catch (error: ExpressionEvaluator.ExpressionException) {
                        throw ExecutionException(error.lineNumber, error.diagnosticId, error.message ?: "宏表达式无效")
                    }
                    // For a Fanuc #3000 target this call always throws, so the alarm variable is
                    // never stored.
                    raiseFanucProgrammedAlarmIfNeeded(
                        fanucConditionalAssignment.variable, value, rawLines[index], index
                    )
                    variables.set(fanucConditionalAssignment.variable, value)
                    // The recorded text uses the evaluated Double, so #100 set to 5 appears as
                    // #100=5.0.
                    val assignment = fanucConditionalAssignment.variable + "=" + value
                    executed += ExecutedLine(
                        lineNumber,
                        assignment,
                        variables.snapshot(),
                        executionIndex = budget.executedBlockCount,
                        isVariableAssignment = true
                    )
                } else {
                    // A false condition assigns nothing and is recorded as a control-flow boundary
                    // with the original text.
                    executed += ExecutedLine(
                        lineNumber,
                        text,
                        variables.snapshot(),
                        executionIndex = budget.executedBlockCount,
                        isControlFlowBoundary = true
                    )
                }
                index++
                continue
            }
            val loop = loopLines[index]
            if (loop != null) {
                // Every loop keyword line is recorded as a boundary before its branch runs, even
                // when it then jumps.
                executed += ExecutedLine(
                    lineNumber,
                    text,
                    variables.snapshot(),
                    executionIndex = budget.executedBlockCount,
                    isControlFlowBoundary = true
                )
            }
            if (loop is ControlFlowSyntax.Loop.WhileStart) {
                // A false condition jumps past the matching END. Example: WHILE at index 3 and END
                // at 9 continue at 10.
                if (variables.evaluate(loop.condition, system, lineNumber) == 0.0) {
                    index = loopPairs[index] ?: fail(index, "WHILE 缺少 END")
                    index++
                    continue
                }
                index++
                continue
            }
            if (loop is ControlFlowSyntax.Loop.WhileEnd) {
                // END re-tests the WHILE condition itself. When true it resumes at the line after
                // WHILE, so the WHILE line is not revisited or recorded again on later iterations.
                val start = loopPairs[index] ?: fail(index, "")
                val startLoop = loopLines[start] as? ControlFlowSyntax.Loop.WhileStart
                val condition = startLoop?.condition ?: fail(index, "")
                if (variables.evaluate(condition, system, lineNumber) != 0.0) {
                    index = start
                    index++
                    continue
                }
                index++
                continue
            }
            // On first arrival, start, end and step are evaluated once and the loop variable is
            // set to start. Later changes to those expressions do not affect the running loop.
            if (loop is ControlFlowSyntax.Loop.For) {
                val end = loopPairs[index] ?: fail(index, "FOR 缺少 ENDFOR")
                val frame = forFrames.getOrPut(index) {
                    val start = variables.evaluate(loop.start, system, lineNumber)
                    val stop = variables.evaluate(loop.end, system, lineNumber)
                    val step = variables.evaluate(loop.step, system, lineNumber)
                    // A zero step would never finish, so it is rejected.
                    if (step == 0.0) fail(index, "")
                    variables.set(loop.variable, start)
                    ForFrame(loop.variable, stop, step)
                }
                val current = variables.value(frame.variable) ?: fail(index, "")
                // The bound is inclusive. For example, start 1, end 3 and step 1 run the body with
                // 1, 2 and 3; at 4 the loop finishes. A negative step stops once the variable
                // drops below the end.
                val finished = if (frame.step > 0) current > frame.end else current < frame.end
                if (finished) {
                    // The frame is removed, so reaching this FOR again later starts a fresh loop.
                    forFrames.remove(index)
                    index = end
                    index++
                    continue
                }
                index++
                continue
            }
            // ENDFOR adds the step and jumps to the FOR line itself, not the line after it. The
            // FOR line then tests the bound and is recorded on every iteration.
            if (loop == ControlFlowSyntax.Loop.EndFor) {
                val start = loopPairs[index] ?: fail(index, "")
                val frame = forFrames[start] ?: fail(index, "")
                val variable = frame.variable
                val current = variables.value(frame.variable) ?: fail(index, "")
                variables.set(variable, current + frame.step)
                index = start
                continue
            }
            // REPEAT only marks the loop start; the matching UNTIL decides whether to go back.
            if (loop == ControlFlowSyntax.Loop.Repeat) {
                index++
                continue
            }
            if (loop is ControlFlowSyntax.Loop.Until) {
                val start = loopPairs[index] ?: fail(index, "")
                // The loop exits when the condition is nonzero. Otherwise execution resumes at the
                // line after REPEAT, so the body runs at least once.
                val finished = variables.evaluate(loop.condition, system, lineNumber) != 0.0
                if (!finished) {
                    index = start
                    index++
                    continue
                }
                index++
                continue
            }
            // The start of an unconditional loop simply falls into its body.
            if (loop == ControlFlowSyntax.Loop.UnconditionalStart) {
                index++
                continue
            }
            // Jumps to the start line itself, so the loop repeats until a jump, end, return or the
            // block limit leaves it.
            if (loop == ControlFlowSyntax.Loop.UnconditionalEnd) {
                index = loopPairs[index] ?: fail(index, "")
                continue
            }
            if (system.isSiemens) {
                val sectionRepeat = programSectionRepeats[index]
                if (sectionRepeat != null) {
                    // Counts outside 1 to 9999 are rejected before any part of the section runs.
                    if (sectionRepeat.repeatCount !in 1..9999) fail(index, "")
                    val range = programSectionRange(
                        sectionRepeat,
                        index,
                        normalizedLines
                    ) ?: fail(index, "")
                    // SIEMENS REPEAT：把标记的程序段区间拼成源文本按次数递归执行，
                    // 再把结果中的行号映射回原区间。
                    executed += ExecutedLine(
                        lineNumber,
                        text,
                        variables.snapshot(),
                        executionIndex = budget.executedBlockCount,
                        isControlFlowBoundary = true
                    )
                    // The section is run as its own program text at depth + 1. Labels and the
                    // O-number of the surrounding program are not part of that text.
                    val rangeText = range.joinToString("\n") { normalizedLines[it] }
                    for (iteration in 0 until sectionRepeat.repeatCount) {
                        // Each iteration starts from the current variables, and its results
                        // replace them, so iterations build on one another.
                        val before = variables.snapshot()
                        val result = executeInternal(
                            rangeText,
                            before,
                            availableSubprogramSources,
                            depth + 1,
                            budget,
                            state,
                            sourceProgramName,
                            displayLineNumberOverride,
                            suppressModalTrigger,
                            shouldCancel,
                            onProgress,
                            null
                        )
                        variables.replaceAll(result.variables)
                        result.executedLines.forEach { line ->
                            val parent = range.elementAtOrElse((line.lineNumber - 1).coerceAtLeast(0)) { range.first }
                            executed += line.copy(lineNumber = parent + 1)
                        }
                        result.lineBoundaries.forEach { boundary ->
                            val parent = range.elementAtOrElse(
                                (boundary.lineNumber - 1).coerceAtLeast(0)
                            ) { range.first }
                            boundaries += boundary.copy(lineNumber = parent + 1)
                        }
                        // PROGRAM_END stops both the remaining iterations and this run.
                        // RETURN_BOUNDARY stops only the remaining iterations, and execution
                        // continues after the REPEAT line.
                        when (result.exit) {
                            ExecutionExit.COMPLETED -> Unit
                            ExecutionExit.PROGRAM_END -> {
                                exit = ExecutionExit.PROGRAM_END
                                break
                            }
                            ExecutionExit.RETURN_BOUNDARY -> break
                        }
                    }
                    if (exit == ExecutionExit.PROGRAM_END) break
                    index++
                    continue
                }
                // A line that looks like REPEAT or REPEATB but matched neither parsed form is an
                // error rather than an ordinary block.
                if (programSectionRepeatCandidates[index]) {
                    fail(index, "", "SIEMENS_PROGRAM_SECTION_REPEAT_INVALID")
                }
            }
            val jump = jumpLines[index]
            if (jump != null) {
                executed += ExecutedLine(
                    lineNumber,
                    text,
                    variables.snapshot(),
                    executionIndex = budget.executedBlockCount,
                    isControlFlowBoundary = true
                )
                // A jump without a condition is always taken. A condition first has its released
                // frame references resolved and is then tested for nonzero.
                if (jump.condition == null || variables.evaluate(
                        variables.resolveReleasedFrameReferences(jump.condition, system, lineNumber),
                        system,
                        lineNumber
                    ) != 0.0
                ) {
                    // Labels are looked up in upper case, matching the keys of labelIndex.
                    val target = jump.target.uppercase()
                    val targetIndex = labels[target]
                    // Once the direction checks pass, a FOR frame survives only if the target lies
                    // after its FOR line and no later than its ENDFOR. Example: FOR at 5 and
                    // ENDFOR at 12 keep the frame for a jump to 8, and drop it for a jump to 5 or
                    // 13.
                    if (targetIndex != null) {
                        // GOTOF 只能向后跳，GOTOB 只能向前跳。
                        if (jump.direction == ControlFlowSyntax.JumpDirection.FORWARD && targetIndex <= index)
                            fail(index, "GOTOF 目标必须位于当前行之后")
                        if (jump.direction == ControlFlowSyntax.JumpDirection.BACKWARD && targetIndex >= index)
                            fail(index, "GOTOB 目标必须位于当前行之前")
                        // 跳出 FOR 循环即结束该循环，再次到达 FOR 行时重新初始化。
                        forFrames.keys.removeAll { start -> targetIndex <= start || targetIndex > (loopPairs[start] ?: start) }
                        index = targetIndex
                    } else {
                        // 找不到标签时继续执行下一行。
                        index++
                    }
                } else index++
                continue
            }
            // INT declarations add up for the rest of this run and are never removed, so later
            // assignments to those names are checked too.
            val assignmentPlan = assignmentLines[index]
            integerVariables += assignmentPlan.integerDeclarations
            if (assignmentPlan.assignments.isNotEmpty()) {
                // 声明为 INT 的变量不能写入小数。
                assignmentPlan.assignments.forEach { (name, expression) ->
                    val value = try {
                        // For Fanuc, #3000 is evaluated and passed straight to the alarm check.
                        // That check throws FANUC_PROGRAMMED_ALARM or an invalid-number error, so
                        // the value is not stored.
                        if (!system.isSiemens && name.equals("#3000", ignoreCase = true)) {
                            val value = variables.evaluate(expression, system, lineNumber)
                            raiseFanucProgrammedAlarmIfNeeded(name, value, rawLines[index], index)
                            value
                        } else variables.assign(name, expression, system, lineNumber)
                    } catch (error: ExpressionEvaluator.ExpressionException) {
                        throw ExecutionException(error.lineNumber, error.diagnosticId, error.message ?: "宏表达式无效")
                    }
                    // Example: a name declared INT accepts 3.0 but fails on 2.5. Fanuc lines never
                    // add INT declarations, so the check only matters for Siemens.
                    if (name.uppercase() in integerVariables && value != Math.rint(value)) {
                        fail(index, "SIEMENS INT 变量 $name 不能写入小数")
                    }
                    val assignmentText = "$name=$value"
                    // A line with several assignments produces one ExecutedLine per assignment,
                    // all with the same line number and execution index.
                    executed += ExecutedLine(
                        lineNumber,
                        assignmentText,
                        variables.snapshot(),
                        executionIndex = budget.executedBlockCount,
                        isVariableAssignment = true
                    )
                }
                index++
                continue
            } else if (!system.isSiemens && hasControlCode(text, "", 66)) {
                // G66 打开模态宏调用，直到 G67 取消。
                state.modalFanucMacro = fanucMacroCall(text, 66)
                    ?: fail(index, "FANUC G66 缺少有效 P 子程序号")
                // The G66 line is recorded without triggering a call; the stored call fires on
                // later blocks accepted by isModalMacroTrigger.
                executed += ExecutedLine(lineNumber, text, variables.snapshot(), executionIndex = budget.executedBlockCount)
                index++
                continue
            } else if (!system.isSiemens && hasControlCode(text, "", 67)) {
                // Once cleared, later blocks no longer start the modal macro.
                state.modalFanucMacro = null
                executed += ExecutedLine(lineNumber, text, variables.snapshot(), executionIndex = budget.executedBlockCount)
                index++
                continue
            } else if (system.isSiemens) {
                // Motion syntax is built for every Siemens line, so it is never null here.
                val motion = siemensMotionLines[index]!!
                // Only a bare MCALL cancels. MCALL followed by a name or a cycle is handled by the
                // flags and call lookups below.
                if (motion.executable.equals("MCALL", ignoreCase = true)) {
                    // 单独的 MCALL 取消模态子程序调用和钻孔循环。
                    state.modalSiemensSubprogram = null
                    state.siemensDrillCycleActive = false
                    executed += ExecutedLine(lineNumber, text, variables.snapshot(), executionIndex = budget.executedBlockCount)
                    index++
                    continue
                }
                // Activation sets the flag but does not stop processing, so the same line is still
                // recorded as an ordinary block.
                if (siemensDrillCycleActivation[index]) {
                    state.siemensDrillCycleActive = true
                }
                val modalCall = siemensModalSubprogramCalls[index]
                if (modalCall != null) {
                    // The modal subprogram must exist when MCALL is programmed, not only when a
                    // later block triggers it.
                    if (availableSubprogramSources[modalCall.name] == null) {
                        fail(index, "找不到子程序 ${modalCall.name}")
                    }
                    state.modalSiemensSubprogram = modalCall
                    executed += ExecutedLine(lineNumber, text, variables.snapshot(), executionIndex = budget.executedBlockCount)
                    index++
                    continue
                }
            }
            val subprogramCall = subprogramCall(text, availableSubprogramSources.keys, index)
            if (subprogramCall != null) {
                // The call line itself never triggers modal calls, because the continue below
                // skips the modal section.
                executeCall(
                    currentProgramNames,
                    inline.mainSource, availableSubprogramSources, variables,
                    controller, depth, budget, state, sourceProgramName,
                    displayLineNumberOverride, shouldCancel, onProgress, executed, boundaries,
                    validationScopes, subprogramCall, index, false
                )
                index++
                continue
            }
            // 钻孔循环生效时保留原文本，否则补上继承的运动/尺寸模式。
            val physicalText = if (system.isSiemens) {
                // Inherited modal codes are updated here even while a drill cycle is active; in
                // that case only the returned text is discarded.
                val motion = siemensMotionLines[index]!!
                siemensLineWithInheritedMotion(text, state, motion)
                    .takeUnless { state.siemensDrillCycleActive } ?: text
            } else text
            executed += ExecutedLine(
                lineNumber,
                physicalText,
                variables.snapshot(),
                executionIndex = budget.executedBlockCount
            )
            // Lines run inside a modal-triggered call carry this flag, so the macro body cannot
            // trigger the same modal call again recursively.
            if (!suppressModalTrigger) {
            val modalMacro = state.modalFanucMacro?.takeIf { isModalMacroTrigger(text) }
            if (modalMacro != null) {
                // 本段的地址参数覆盖 G66 中同名的参数。
                val arguments = linkedMapOf<String, String>()
                (modalMacro.arguments + fanucMacroArguments(text)).forEach { argument ->
                    arguments[argument.substringBefore('=')] = argument
                }
                // Arguments are keyed by the text before '='. For example, if G66 gave #24=10 and
                // #26=-5 and the block gives #24=20, the call gets #24=20 and #26=-5 in the
                // original order.
                executeCall(
                    currentProgramNames,
                    inline.mainSource, availableSubprogramSources, variables,
                    controller, depth, budget, state, sourceProgramName,
                    displayLineNumberOverride, shouldCancel, onProgress, executed, boundaries,
                    validationScopes, modalMacro.copy(arguments = arguments.values.toList()),
                    index, true
                )
            }
            // A Siemens modal subprogram fires only on blocks that carry a motion axis word with a
            // value.
            val modalSubprogram = state.modalSiemensSubprogram?.takeIf {
                siemensMotionLines[index]?.hasMotionAxis == true
            }
            if (modalSubprogram != null) {
                // 模态子程序执行完毕后恢复调用前的模态状态。
                val snapshot = state.copy()
                // The caller holds the same state object, so each field is written back in place
                // rather than swapping in the copy. This also happens when the call throws.
                try {
                executeCall(
                    currentProgramNames,
                    inline.mainSource, availableSubprogramSources, variables,
                    controller, depth, budget, state, sourceProgramName,
                    displayLineNumberOverride, shouldCancel, onProgress, executed, boundaries,
                    validationScopes, modalSubprogram, index, true
                )
                } finally {
                    state.modalFanucMacro = snapshot.modalFanucMacro
                    state.modalSiemensSubprogram = snapshot.modalSiemensSubprogram
                    state.siemensDrillCycleActive = snapshot.siemensDrillCycleActive
                    state.siemensMotionCode = snapshot.siemensMotionCode
                    state.siemensDistanceModeCode = snapshot.siemensDistanceModeCode
                }
            }
            }
            // End and return are tested after the block is recorded and after any modal call it
            // triggered.
            if (programEndLines[index]) {
                exit = ExecutionExit.PROGRAM_END
                break
            }
            if (subprogramReturnLines[index]) {
                exit = ExecutionExit.RETURN_BOUNDARY
                break
            }
            index++
        }
        // Scopes are recorded only for sequence-number entries, or when nested scopes were already
        // merged here.
        if (entryLineIndex != null || validationScopes.isNotEmpty()) {
            mergeValidationScope(ValidationScope(entryLineIndex ?: 0, executableLines, visitedLines))
        }
        // Lines without their own display number or program name take this run's values. Lines
        // from deeper calls keep the values set by those calls.
        return Result(
            executed.map { line ->
                line.copy(
                    displayLineNumber = line.displayLineNumber ?: displayLineNumberOverride,
                    sourceProgramName = line.sourceProgramName ?: sourceProgramName
                )
            },
            variables.snapshot(), budget.executedBlockCount,
            boundaries,
            exit,
            validationScopes.values.toList()
        )
    }

    // Runs a subprogram call into the caller's lists. Nested output is appended to executed, while
    // boundaries and validation scopes are merged only for calls that run inside the current
    // source.
    private fun executeCall(
        currentProgramNames: Set<String>,
        source: String,
        subprogramSources: Map<String, String>,
        variables: MacroRuntime,
        controller: Controller,
        depth: Int,
        budget: ExecutionBudget,
        state: ExecutionState,
        sourceProgramName: String?,
        displayLineNumberOverride: Int?,
        shouldCancel: () -> Boolean,
        onProgress: ((blockCount: Int) -> Unit)?,
        executed: MutableList<ExecutedLine>,
        boundaries: MutableList<LineBoundary>,
        validationScopes: MutableMap<Pair<Int, Int>, ValidationScope>,
        call: SubprogramCall,
        index: Int,
        suppressModalTrigger: Boolean
    ) {
        // 带程序段号的调用在程序名为空或指向当前程序时，在当前源内从该段开始执行。
        val sequence = call.sequenceNumber
        // A call with a sequence number and no program name, or with one of the current program's
        // aliases, runs inside the current main source.
        val inline = sequence != null &&
            (call.name.isEmpty() || currentProgramNames.contains(call.name))
        var sequenceEntryLine: Int? = null
        // For an inline call the body is the caller's main source; otherwise the name must be a
        // key of the alias map.
        val body = if (inline) source else subprogramSources[call.name]
            ?: fail(index, "找不到子程序 ${call.name}")
        if (sequence != null) {
            // The body is split and normalized the same way executeInternal does it, so the found
            // index matches the index used for the entry there.
            val inlineBody = InlineProgramSections.split(body, controller).mainSource
            val bodyLines = NcTextNormalizer().normalize(inlineBody, controller)
            // Exactly one line must start with the sequence number. With no such line the message
            // reports it missing; with two or more it reports a duplicate.
            sequenceEntryLine = bodyLines.indices
                .filter { SEQUENCE_PREFIX_REGEX.find(bodyLines[it].text)?.value?.drop(1)?.trim()?.toIntOrNull() == sequence }
                .singleOrNull() ?: fail(
                    index,
                    if (bodyLines.none { SEQUENCE_PREFIX_REGEX.find(it.text)?.value?.drop(1)?.trim()?.toIntOrNull() == sequence })
                        "找不到程序段 N$sequence" else "$sequence 重复，无法确定调用入口"
                )
        }
        val repeatCount = call.repeatCount
        // repeatCount returns 0 for text that is not an integer, so for example P2.5 also fails
        // here.
        if (repeatCount !in 1..MAX_SUBPROGRAM_REPEAT) {
            fail(index, "子程序重复次数必须是 1…$MAX_SUBPROGRAM_REPEAT 范围内的整数")
        }
        // 绑定调用参数，调用结束后恢复这些变量原来的值。
        val savedArguments = variables.snapshot()
        // Arguments are bound once, before the first iteration; later iterations see whatever the
        // previous iteration left.
        val boundArguments = bindCallArguments(call, body, variables, index)
        repeat(call.repeatCount) {
            val callVariables = variables.snapshot()
            // External calls record the call-site line (index + 1) as the display line. When
            // already inside such a call, the outer call site is kept, so deeply nested lines
            // still point at the top-level call.
            val result = executeInternal(
                body, callVariables, subprogramSources, depth + 1, budget, state,
                if (inline) sourceProgramName else call.name,
                if (inline) displayLineNumberOverride else displayLineNumberOverride ?: (index + 1),
                suppressModalTrigger, shouldCancel, onProgress, sequenceEntryLine
            )
            // The nested exit is not examined, so a return or end inside the body finishes only
            // that iteration.
            variables.replaceAll(result.variables)
            executed += result.executedLines
            // Boundaries and scopes from external subprograms are dropped; only calls inside the
            // current source contribute them.
            if (inline) {
                boundaries += result.lineBoundaries
                result.validationScopes.forEach { scope ->
                    val key = scope.entryLineIndex to scope.lines.size
                    val current = validationScopes[key]
                    validationScopes[key] = if (current == null) scope else current.copy(
                        executedLines = current.executedLines + scope.executedLines
                    )
                }
            }
        }
        // Restores only the names that were bound as arguments. Other variables changed by the
        // subprogram keep their new values.
        variables.restore(boundArguments, savedArguments)
    }

    private fun executeStraightLineProgram(
        lines: List<NcTextNormalizer.NormalizedLine>,
        initialVariables: Map<String, Double>,
        budget: ExecutionBudget,
        shouldCancel: () -> Boolean,
        onProgress: ((blockCount: Int) -> Unit)?
    ): Result {
        // 没有变量变化的直线程序：所有行共享同一个变量快照。
        val frozenVariables = MacroRuntime(
            initialVariables
        ).snapshot()
        // Sized to the line count, since each line yields at most one boundary and one executed
        // line.
        val executed = ArrayList<ExecutedLine>(lines.size)
        val boundaries = ArrayList<LineBoundary>(lines.size)
        var exit = ExecutionExit.COMPLETED
        // Applies the same budget, cancellation polling and limit as the full interpreter, so the
        // fast path reports identical counts.
        for ((index, line) in lines.withIndex()) {
            val lineNumber = index + 1
            budget.executedBlockCount++
            if (budget.executedBlockCount == 1 || budget.executedBlockCount and 0xFF == 0) {
                if (shouldCancel()) throw CancellationException("Simulation analysis cancelled")
                onProgress?.invoke(budget.executedBlockCount)
            }
            if (budget.executedBlockCount > maximumExecutedBlockCount) {
                fail(
                    index,
                    "程序执行超过仿真保护上限（$maximumExecutedBlockCount 个程序段），可能存在无限循环或展开量过大。" +
                        "若循环步距过小，可在仿真时临时增大步距后重试；实际加工前必须恢复原步距并重新核对程序。",
                    "EXECUTION_BLOCK_LIMIT_EXCEEDED"
                )
            }
            // Every line gets a boundary, including blank and program-name lines, all sharing the
            // one frozen snapshot.
            boundaries += LineBoundary(lineNumber, budget.executedBlockCount, frozenVariables)
            val text = line.text
            if (text.isBlank() || isProgramName(text)) continue
            executed += ExecutedLine(
                lineNumber = lineNumber,
                text = text,
                variables = frozenVariables,
                executionIndex = budget.executedBlockCount
            )
            // Lines after the first program end are neither recorded nor counted.
            if (isProgramEnd(text)) {
                exit = ExecutionExit.PROGRAM_END
                break
            }
        }
        // Variables are returned unchanged, and no validation scopes are produced.
        return Result(executed, frozenVariables, budget.executedBlockCount, boundaries, exit, emptyList())
    }

    // Turns a Fanuc #3000 assignment into a programmed alarm. Siemens lines and any other variable
    // return without effect.
    private fun raiseFanucProgrammedAlarmIfNeeded(
        variable: String,
        value: Double,
        rawText: String,
        index: Int
    ) {
        if (system.isSiemens || !variable.equals("#3000", ignoreCase = true)) return
        // The value is rounded to the nearest whole number, so 12.6 becomes alarm 13.
        val code = Math.rint(value)
        // NaN, infinite, negative and above-4095 values fail with a distinct diagnostic id.
        if (!code.isFinite() || code < 0.0 || code > 4095.0) {
            fail(index, "FANUC #3000 报警号必须位于 0…4095", "FANUC_PROGRAMMED_ALARM_NUMBER_INVALID")
        }
        val message = fanucProgrammedAlarmMessage(rawText)
        // Always throws. For example, a raw line #3000=12(TOOL BROKEN) produces the message
        // #3000=12(TOOL BROKEN).
        fail(
            index,
            "#3000=${code.toInt()}" + if (message.isNullOrEmpty()) "" else "($message)",
            "FANUC_PROGRAMMED_ALARM"
        )
    }

    private fun fanucProgrammedAlarmMessage(rawText: String): String? {
        // Upper case is used only to locate #3000; the message itself is cut from the original
        // text, keeping its case.
        val start = rawText.uppercase().indexOf("#3000")
        if (start < 0) return null
        val tail = rawText.substring(start + "#3000".length)
        val open = tail.indexOf('(')
        // Finds the first opening parenthesis after #3000 and the first closing one after it. An
        // empty or whitespace-only message gives null.
        val close = tail.indexOf(')', open + 1)
        if (open < 0 || close <= open) return null
        return tail.substring(open + 1, close).trim().takeIf { it.isNotEmpty() }
    }

    /**
     * 解析一行中的变量赋值：Fanuc `#` 变量赋值、Siemens DEF 声明
     * 以及 Siemens 命名变量/R 参数赋值。
     */
    private fun macroAssignmentTemplate(text: String): MacroAssignmentTemplate {
        // Sequence-number and label prefixes are stripped first, so they never become part of a
        // target name.
        val executable = executableText(text)
        // The whole-line match is tried for both systems. The target is the text before the first
        // '=', and the expression comes from group 1.
        FANUC_ASSIGNMENT_REGEX.matchEntire(executable)?.let {
            return MacroAssignmentTemplate(listOf(executable.substringBefore('=').trim() to it.groupValues[1]))
        }
        if (!system.isSiemens) return MacroAssignmentTemplate()
        // Group 1 holds the declared type and group 2 the comma-separated items. Names that fail
        // isNamedVariable are dropped.
        SIEMENS_DECLARATION_REGEX.matchEntire(executable)?.let { declaration ->
            val integer = declaration.groupValues[1].equals("INT", ignoreCase = true)
            val assignments = declaration.groupValues[2].split(',').mapNotNull { rawItem ->
                val parts = rawItem.trim().split(*charArrayOf(), limit = 2)
                val name = parts[0].trim().uppercase()
                if (!isNamedVariable(name)) return@mapNotNull null
                // An item without an initializer, or with a blank one, is given the expression 0.
                name to parts.getOrElse(1) { "0" }.trim().ifEmpty { "0" }
            }
            return MacroAssignmentTemplate(
                assignments,
                if (integer) assignments.mapTo(linkedSetOf()) { it.first } else emptySet()
            )
        }
        // With no named match at all the line has no assignments.
        val namedAssignments = NAMED_ASSIGNMENT_REGEX.findAll(executable).toList()
        if (namedAssignments.isEmpty()) return MacroAssignmentTemplate()
        val auxiliaryAssignments = listOf("", "", "").mapNotNull { address ->
            AddressExpressionScanner.find(executable, address)
        }
        // 其他地址赋值落在匹配范围内、且前面只有 G/M 代码或数值地址时，该匹配不算变量赋值。
        val acceptedMatches = namedAssignments.filter { match ->
            auxiliaryAssignments.none { auxiliary ->
                match.range.first <= auxiliary.start && auxiliary.start <= match.range.last &&
                    CommonWordParser().parseWords(
                        executable.substring(match.groups[1]!!.range.first, auxiliary.start)
                    ).let { words ->
                        words.isNotEmpty() && words.all { word ->
                            val kind = word.kind
                            kind is CommonWordParser.Kind.GCode || kind is CommonWordParser.Kind.MCode ||
                                (kind as? CommonWordParser.Kind.Address)?.value?.toDoubleOrNull() != null
                        }
                    }
            }
        }
        // An empty result means the line is handled later as a call or an ordinary block.
        if (acceptedMatches.isEmpty()) return MacroAssignmentTemplate()
        val isRParameterAssignment = SIEMENS_R_ASSIGNMENT_REGEX.matches(executable)
        val matches = acceptedMatches
            .mapIndexedNotNull { index, match ->
                val name = match.groupValues[1].uppercase()
                val acceptsRParameter = isRParameterAssignment &&
                    name.matches(Regex("", RegexOption.IGNORE_CASE))
                if (!isNamedVariable(name) && !acceptsRParameter) return@mapIndexedNotNull null
                // Each expression runs from the end of its match to the start of the next accepted
                // match, or to the end of the line, and is trimmed.
                val bodyEnd = acceptedMatches.getOrNull(index + 1)?.range?.first ?: executable.length
                name to executable.substring(match.range.last + 1, bodyEnd).trim()
            }
        return MacroAssignmentTemplate(matches, emptySet())
    }

    // Single-character names are never treated as named variables, whatever the patterns below
    // match.
    private fun isNamedVariable(name: String): Boolean =
        name.length > 1 && !name.matches(Regex("", RegexOption.IGNORE_CASE)) &&
            !name.matches(Regex("", RegexOption.IGNORE_CASE)) &&
            name.uppercase() !in setOf("", "", "", "", "", "", "", "", "", "", "") &&
            name.matches(Regex("", RegexOption.IGNORE_CASE))

    /**
     * 识别子程序调用：Fanuc G65/M98，Siemens 显式和按名称的子程序调用。
     */
    private fun subprogramCall(text: String, availableProgramNames: Set<String>, index: Int): SubprogramCall? {
        // A leading N number is removed first, so numbered blocks are recognized as calls too.
        val executable = sequenceNumberPrefixPattern.replace(text.trim(), "")
        if (!system.isSiemens) {
            // The code 65 form returns its result directly, even when it is null for lack of a
            // program number.
            if (hasControlCode(executable, "", 65)) return fanucMacroCall(
                executable,
                65
            )
            if (hasControlCode(executable, "", 98)) {
                val addresses = addressValues(executable)
                val addressWords = CommonWordParser().parseWords(executable)
                    .mapNotNull { it.kind as? CommonWordParser.Kind.Address }
                // 带程序段号的调用：可同时指定程序号和重复次数。
                val sequenceWords = addressWords.filter { it.letter == "" }
                // The sequence form requires exactly one positive integer sequence word. An
                // optional program word must also be a single positive integer, and an optional
                // repeat word a single integer.
                if (sequenceWords.isNotEmpty()) {
                    val sequence = sequenceWords.singleOrNull()?.value?.toIntOrNull()?.takeIf { it > 0 }
                        ?: fail(index, "")
                    var programName = ""
                    val programWords = addressWords.filter { it.letter == "" }
                    if (programWords.isNotEmpty()) {
                        programName = programWords.singleOrNull()?.value?.toIntOrNull()?.takeIf { it > 0 }
                            ?.let { fanucProgramName(it.toString()) }
                            ?: fail(index, "")
                    }
                    var repeat = 1
                    val repeatWords = addressWords.filter { it.letter == "" }
                    if (repeatWords.isNotEmpty()) {
                        repeat = repeatWords.singleOrNull()?.value?.toIntOrNull() ?: fail(index, "")
                    }
                    // An empty program name makes executeCall run the target inside the current
                    // program.
                    return SubprogramCall(programName, emptyList(), repeat, sequence)
                }
                // Without a program-number address the block is not a call. A missing or
                // non-integer repeat defaults to 1.
                val programName = addresses[""]?.let { fanucProgramName(it) } ?: return null
                val repeat = addresses[""]?.toIntOrNull() ?: 1
                return SubprogramCall(programName, emptyList(), repeat)
            }
            return null
        }
        callStatementPattern.matchEntire(executable)?.let { match ->
            val name = (match.groupValues[1].ifBlank { match.groupValues[2] }).uppercase()
            return SubprogramCall(name, splitArguments(match.groupValues[3]), repeatCount(match.groupValues[4]))
        }
        siemensLCallPattern.matchEntire(executable)?.let { match ->
            return SubprogramCall(match.groupValues[1].uppercase(), emptyList(), repeatCount(match.groupValues[2]))
        }
        // 按名称调用只在存在同名子程序源时成立。
        namedCallPattern.matchEntire(executable)?.let { match ->
            val name = match.groupValues[1].uppercase()
            // Checking every alias lets a call written with one form of the name find a source
            // registered under another.
            if (ProgramNameAliases.aliases(name).any { it in availableProgramNames }) {
                return SubprogramCall(name, splitArguments(match.groupValues[2]), repeatCount(match.groupValues[3]))
            }
        }
        return null
    }

    // arguments hold name=expression texts for Fanuc, or the raw argument texts for Siemens.
    // sequenceNumber is set only by the sequence form of the code 98 call.
    private data class SubprogramCall(
        val name: String,
        val arguments: List<String>,
        val repeatCount: Int,
        val sequenceNumber: Int? = null
    )

    // end and step are fixed when the loop starts; only the variable's current value is read on
    // each test.
    private data class ForFrame(val variable: String, val end: Double, val step: Double)
    private data class SiemensParameter(
        val name: String,
        val isInteger: Boolean
    )

    // Shared by the code 65 call and the code 66 modal call. Arguments are collected from the same
    // block, and repeat is always 1.
    private fun fanucMacroCall(text: String, code: Int): SubprogramCall? {
        if (!hasControlCode(text, "", code)) return null
        val programNumber = addressValues(text)[""] ?: return null
        return SubprogramCall(fanucProgramName(programNumber), fanucMacroArguments(text), 1)
    }

    private fun siemensModalSubprogramCall(text: String): SubprogramCall? {
        // MCALL 后跟子程序名时建立模态调用；MCALL CYCLE 由钻孔循环处理。
        if (!text.startsWith("MCALL ", ignoreCase = true) || text.startsWith("MCALL CYCLE", ignoreCase = true))
            return null
        // drop(5) removes the MCALL keyword before the rest is matched as a name with optional
        // arguments.
        return Regex("", RegexOption.IGNORE_CASE).matchEntire(text.drop(5).trim())
            ?.let { SubprogramCall(it.groupValues[1].uppercase(), splitArguments(it.groupValues[2]), 1) }
    }

    private fun fanucMacroArguments(text: String): List<String> {
        // Each address present in the block becomes an argument text of the form #n=value, with n
        // taken from the map. bindCallArguments later evaluates these values.
        val values = addressValues(text)
        return mapOf(
            "" to 1, "" to 2, "" to 3, "" to 4, "" to 5, "" to 6,
            "" to 24, "" to 25, "" to 26
        ).mapNotNull { (address, variable) -> values[address]?.let { "#$variable=$it" } }
    }

    /**
     * 判断 G66 生效期间本段是否触发模态宏调用：
     * 宏调用代码、控制流语句、程序结束/返回和镜像指令不触发。
     */
    private fun isModalMacroTrigger(text: String): Boolean {
        val executable = Regex("", RegexOption.IGNORE_CASE).replace(text.trim(), "")
        // Blank lines, program ends and subprogram returns never trigger the modal macro.
        if (executable.isBlank() || isProgramEnd(executable) || isSubprogramReturn(executable)) return false
        // A line that parses as a programmable mirror does not trigger; parse errors count as not
        // a mirror.
        if (runCatching { ProgrammableMirrorSyntax.parse(executable, system) }.getOrNull() != null) return false
        if (listOf(65, 66, 67).any { hasControlCode(executable, "", it) }) return false
        if (hasControlCode(executable, "", 98)) return false
        // Lines that start with a variable assignment, a declaration or a control-flow keyword do
        // not trigger.
        if (Regex(
                "^(?:#\\d+|R\\d+|DEF\\b|IF\\b|ELSE\\b|ENDIF\\b|WHILE\\b|END\\d*\\b|FOR\\b|ENDFOR\\b|REPEAT\\b|UNTIL\\b|GOTO)",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(executable)
        ) return false
        return Regex("", RegexOption.IGNORE_CASE).containsMatchIn(executable)
    }

    private fun parseSiemensMotionSyntax(text: String): SiemensMotionSyntax {
        val executable = executableText(text)
        // Parse failures are swallowed, so any unparsable text is simply treated as not a mirror.
        val mirror = runCatching {
            ProgrammableMirrorSyntax.parse(
                executable, system
            )
        }.getOrNull()
        // G numbers are kept in the order they appear; siemensLineWithInheritedMotion picks the
        // first motion code and the last distance code.
        val gCodes = SIEMENS_G_CODE_REGEX.findAll(executable).mapNotNull {
            it.groupValues[1].toIntOrNull()
        }.toList()
        // Mirror lines never count as having an axis. Otherwise an axis needs an address word with
        // a non-empty value.
        val hasAxis = mirror == null && CommonWordParser().parseWords(executable).any { word ->
            val address = word.kind as? CommonWordParser.Kind.Address
            address != null && !address.value.isNullOrEmpty() &&
                address.letter in setOf("", "", "", "", "", "")
        }
        return SiemensMotionSyntax(executable, gCodes, hasAxis)
    }

    private fun siemensLineWithInheritedMotion(
        text: String, state: ExecutionState, motion: SiemensMotionSyntax
    ): String {
        // Only codes 0 to 3 count as motion codes, and the first one in the block wins; for
        // distance mode the last 90 or 91 wins.
        val motionCode = motion.gCodes.firstNotNullOfOrNull { it.takeIf { value -> value in 0..3 } }
        val distanceCode = motion.gCodes.lastOrNull { it == 90 || it == 91 }
        // State is updated even when the block has no axis, so a block holding only modal codes
        // still changes what later blocks inherit.
        if (distanceCode != null) state.siemensDistanceModeCode = distanceCode
        if (motionCode != null) state.siemensMotionCode = motionCode
        if (!motion.hasMotionAxis) return text
        // Example: the state holds distance code 91 and motion code 1, and the block X10 has an
        // axis and no codes of its own. Both stored codes are then prepended, the distance code
        // first.
        val prefix = buildList {
            if (distanceCode == null) state.siemensDistanceModeCode?.let { add("" + it) }
            if (motionCode == null) state.siemensMotionCode?.let { add("" + it) }
        }
        return if (prefix.isEmpty()) text else "${prefix.joinToString(" ")} $text"
    }

    private data class SiemensMotionSyntax(
        val executable: String,
        val gCodes: List<Int>,
        val hasMotionAxis: Boolean
    )

    private fun executableText(text: String): String {
        /**
         * The sequence prefix is removed before the label prefix, matching the order in which they
         * appear at the start of a block.
         */
        val sequence = SEQUENCE_PREFIX_REGEX.replace(text.trim(), "")
        return LABEL_PREFIX_REGEX.replace(sequence, "")
    }

    private fun programSectionRepeat(text: String): ProgramSectionRepeat? {
        val executable = text.trim()
            .replace(Regex("", RegexOption.IGNORE_CASE), "")
        val stripped = executable.replace(
            Regex("", RegexOption.IGNORE_CASE),
            ""
        )
        // The block-only form gives a start label and an optional count. A blank count means 1,
        // and a non-integer count makes the line not a repeat.
        Regex("", RegexOption.IGNORE_CASE).matchEntire(stripped)?.let { match ->
            return ProgramSectionRepeat(
                true,
                match.groupValues[1].uppercase(),
                null,
                match.groupValues[2].ifBlank { "1" }.toIntOrNull() ?: return null
            )
        }
        // The range form adds an optional end label, which is null when blank, before the same
        // count rule.
        Regex("", RegexOption.IGNORE_CASE).matchEntire(stripped)?.let { match ->
            return ProgramSectionRepeat(
                false,
                match.groupValues[1].uppercase(),
                match.groupValues[2].ifBlank { null }?.uppercase(),
                match.groupValues[3].ifBlank { "1" }.toIntOrNull() ?: return null
            )
        }
        return null
    }

    private fun isProgramSectionRepeatCandidate(text: String): Boolean {
        val stripped = text.trim().replace(
            Regex("", RegexOption.IGNORE_CASE),
            ""
        ).replace(Regex("", RegexOption.IGNORE_CASE), "")
        // Matches REPEATB or REPEAT plus whitespace, so a line in either form that failed to parse
        // can be reported as invalid.
        return stripped.contains(Regex("^REPEATB\\b|^REPEAT\\s+", RegexOption.IGNORE_CASE))
    }

    private fun programSectionRangeLabel(text: String): String? =
        Regex("", RegexOption.IGNORE_CASE).find(text.trim())?.groupValues?.get(1)?.uppercase()

    private fun programSectionRange(
        repeat: ProgramSectionRepeat,
        repeatIndex: Int,
        lines: List<String>
    ): IntRange? {
        // 先在 REPEAT 之前向上查找起始标签，找不到再向下查找。
        val startIndex = (repeatIndex - 1 downTo 0).firstOrNull { programSectionRangeLabel(lines[it]) == repeat.startLabel }
            ?: (repeatIndex + 1 until lines.size).firstOrNull { programSectionRangeLabel(lines[it]) == repeat.startLabel }
            ?: return null
        // The block-only form covers just the labelled line.
        if (repeat.blockOnly) return startIndex..startIndex
        // A label on the REPEAT line itself cannot start a range.
        if (startIndex == repeatIndex) return null
        if (startIndex < repeatIndex) {
            // 起始标签在前：在其与 REPEAT 之间查找结束标签，找不到时截止到 REPEAT 的前一行。
            val boundLabel = repeat.endLabel
            // Example: start label at index 2 and REPEAT at 9 with no end label between them give
            // range 2..8.
            val endIndex = (if (boundLabel != null) {
                (startIndex until repeatIndex).firstOrNull { programSectionRangeLabel(lines[it]) == boundLabel }
            } else {
                (startIndex until repeatIndex).firstOrNull { programSectionRangeLabel(lines[it]) == "ENDLABEL" }
            }) ?: (repeatIndex - 1)
            return if (startIndex <= endIndex) startIndex..endIndex else null
        }
        // When the start lies after the REPEAT, the end label (or ENDLABEL) must be found further
        // down, otherwise there is no range.
        val endLabel = repeat.endLabel ?: "ENDLABEL"
        val endIndex = (startIndex until lines.size).firstOrNull { programSectionRangeLabel(lines[it]) == endLabel } ?: return null
        return startIndex..endIndex
    }

    private fun bindCallArguments(
        call: SubprogramCall,
        source: String,
        variables: MacroRuntime,
        index: Int
    ): List<String> {
        // Fanuc arguments are evaluated and set in order, so a later argument can read an earlier
        // one. The upper-cased names are returned for restoring after the call.
        if (!system.isSiemens) {
            call.arguments.forEach { argument ->
                val (name, expression) = argument.split(*charArrayOf(), limit = 2)
                variables.set(name, variables.evaluate(expression, system, index + 1))
            }
            return call.arguments.map { it.substringBefore('=').uppercase() }
        }
        // The formal parameters come from the PROC line of the called body.
        val formals = siemensParameters(source, call.name, index)
        if (call.arguments.isEmpty() && formals.isEmpty()) return emptyList()
        val allocated = mutableListOf<String>()
        val namedInvocation = call.arguments.isNotEmpty() && call.arguments.all {
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(it.trim())
        }
        // When every argument is written as a named assignment, each is set by name without
        // checking it against the formals.
        if (namedInvocation) {
            call.arguments.forEach {
                val (name, expression) = it.split(*charArrayOf(), limit = 2)
                val resolved = name.trim().uppercase()
                variables.set(resolved, variables.evaluate(expression.trim(), system, index + 1))
                allocated += resolved
            }
            return allocated.filterNot { it.matches(Regex("", RegexOption.IGNORE_CASE)) }
        }
        // More arguments than formals is an error; fewer is allowed.
        if (call.arguments.size > formals.size) {
            fail(index, "${call.name} 实参数量过多")
        }
        // 按位置绑定形参；未传入的形参取 0。
        formals.forEachIndexed { formalIndex, formal ->
            val value = call.arguments.getOrElse(formalIndex) { "0" }
                .let { variables.evaluate(it, system, index + 1) }
            if (formal.isInteger) {
                // An INT formal rejects fractional values; for example, S(2.5) fails for A.
                if (value != Math.rint(value)) {
                    fail(index, "${formal.name} 不能传入小数")
                }
            }
            variables.set(formal.name, value)
            allocated += formal.name
        }
        return allocated
    }

    private fun siemensParameters(source: String, program: String, index: Int): List<SiemensParameter> {
        // 从 PROC 行读取形参声明（INT/REAL）。
        val parameters = source.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("PROC ", ignoreCase = true) } ?: return emptyList()
        val declarations = Regex("", RegexOption.IGNORE_CASE).matchEntire(parameters)?.groupValues?.get(1)
            ?.takeIf(String::isNotBlank) ?: return emptyList()
        // After a leading VAR is dropped, each declaration must be exactly a type and a name. For
        // example, INT A gives parameter A marked integer; anything else fails.
        return splitArguments(declarations).map { rawDeclaration ->
            val declaration = rawDeclaration.trim().removePrefix("VAR ").trim().split(Regex(""))
            if (declaration.size != 2 ||
                (!declaration[0].equals("INT", ignoreCase = true) &&
                    !declaration[0].equals("REAL", ignoreCase = true))
            ) fail(index, "$program 的形参声明无效")
            SiemensParameter(declaration[1].uppercase(), declaration[0].equals("INT", ignoreCase = true))
        }
    }

    // When an address appears more than once, the last value wins.
    private fun addressValues(text: String): Map<String, String> =
        Regex("", RegexOption.IGNORE_CASE)
            .findAll(text)
            .associate { it.groupValues[1].uppercase() to it.groupValues[2] }

    private fun hasControlCode(text: String, letter: String, code: Int): Boolean =
        Regex("" + letter + "" + code + "", RegexOption.IGNORE_CASE).containsMatchIn(text)

    // Non-numeric text is kept as upper case; numeric text is reformatted, so calls by number and
    // by name can match the same alias keys.
    private fun fanucProgramName(raw: String): String =
        raw.trim().uppercase().let {
            if (it.startsWith("")) it
            else it.toIntOrNull()?.let { number -> String.format("", number) } ?: it
        }

    // A blank count means 1, and a non-integer count becomes 0. For example, 3 gives 3 and 2.5
    // gives 0, which executeCall then rejects.
    private fun repeatCount(raw: String): Int = raw.ifBlank { "1" }.toIntOrNull() ?: 0

    private fun splitArguments(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        // Parentheses and square brackets share one depth counter, so only commas outside both
        // split. For example, 1,[2,3],F(4,5) gives three arguments.
        raw.forEach { character ->
            if (character == '(' || character == '[') depth++
            if (character == ')' || character == ']') depth--
            if (character == ',' && depth == 0) {
                result += current.toString().trim()
                current.clear()
            } else {
                current.append(character)
            }
        }
        // The last piece is always added, so a trailing comma yields a final empty argument.
        result += current.toString().trim()
        return result
    }

    // The pattern is anchored, so the line must start with the O number after trimming.
    private fun isProgramName(text: String): Boolean =
        text.trim().contains(programNumberPattern)

    private fun isProgramEnd(text: String): Boolean =
        CommonProgramEnd.isPresent(text)

    /**
     * 判断是否为子程序返回语句，Siemens 与 Fanuc 使用不同的匹配规则。
     */
    private fun isSubprogramReturn(text: String): Boolean =
        if (system.isSiemens) text.trim().contains(siemensReturnPattern)
        else text.contains(fanucReturnPattern)

    // Converts the zero-based index to the 1-based line number carried by the exception. Its
    // Nothing return type lets it end elvis chains.
    private fun fail(index: Int, message: String, diagnosticId: String = "COMMON_EXECUTION_ERROR"): Nothing =
        throw ExecutionException(index + 1, diagnosticId, message)

    private companion object {
        val SEQUENCE_PREFIX_REGEX = Regex("", RegexOption.IGNORE_CASE)
        val LABEL_PREFIX_REGEX = Regex("", RegexOption.IGNORE_CASE)
        val FANUC_ASSIGNMENT_REGEX = Regex("", RegexOption.IGNORE_CASE)
        val SIEMENS_R_ASSIGNMENT_REGEX = Regex("", RegexOption.IGNORE_CASE)
        val SIEMENS_DECLARATION_REGEX = Regex("", RegexOption.IGNORE_CASE)
        val NAMED_ASSIGNMENT_REGEX = Regex("", RegexOption.IGNORE_CASE)
        val SIEMENS_G_CODE_REGEX = Regex("", RegexOption.IGNORE_CASE)
        val SIEMENS_DRILL_CYCLE_ACTIVATION_REGEX = Regex("^MCALL\\s+CYCLE8[1-6]\\s*\\(", RegexOption.IGNORE_CASE)
        // Nesting depths 0 to 20 are allowed; REPEAT sections also count as a level.
        const val MAX_SUBPROGRAM_DEPTH = 20
        // Applies to subprogram call repeats; Siemens REPEAT sections check the same 9999 bound
        // directly.
        const val MAX_SUBPROGRAM_REPEAT = 9999
    }
}
