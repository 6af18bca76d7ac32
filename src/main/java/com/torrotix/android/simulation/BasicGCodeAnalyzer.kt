package com.torrotix.android.simulation

import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.parser.common.AddressExpressionScanner
import com.torrotix.android.parser.common.CommonLineParser
import com.torrotix.android.parser.common.CommonProgramEnd
import com.torrotix.android.parser.common.CommonWordParser
import com.torrotix.android.parser.common.NcTextNormalizer
import com.torrotix.android.parser.common.maskQuotedCode
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.contract.SimulationExecutionLimits
import com.torrotix.android.parser.execution.ControlFlowCoverageResolver
import com.torrotix.android.parser.execution.ControlFlowExecutor
import com.torrotix.android.parser.execution.ExpressionEvaluator
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.parser.instructions.CustomInstructionResolver
import com.torrotix.android.parser.instructions.CustomMappingStatus
import com.torrotix.android.parser.instructions.InstructionLibrary
import com.torrotix.android.parser.validation.CncDiagnosticSeverity
import com.torrotix.android.parser.validation.CncDiagnosticSource
import com.torrotix.android.parser.validation.CncPreflightValidator
import com.torrotix.android.simulation.MotionPlaneGeometry.Plane
import com.torrotix.android.simulation.MotionPlaneGeometry.Point3
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds no mutable fields: every regex and set below is built once, and all simulation state lives
 * in the locals of each analyze call, so separate calls share no modal state.
 */
internal object BasicGCodeAnalyzer {
    private val word = Regex("(?<![A-Z])([XYZUVWIJKRFSQP])\\s*=?\\s*([-+]?\\d*\\.?\\d+)")
    /**
     * Removes everything from the first semicolon to the end of the block; it is applied to the
     * maskQuotedCode output rather than to the raw line.
     */
    private val semicolonCommentPattern = Regex(";.*$")
    /**
     * Matches up to the first closing parenthesis and does not nest, so "(A (B) C)" leaves " C)"
     * behind; the block loop applies it only to FANUC blocks.
     */
    private val parenthesizedCommentPattern = Regex("\\([^)]*\\)")
    /**
     * Strips a leading N block number and then an optional label ending in a colon,
     * case-insensitively, so "n10 START: G1 X5" becomes "G1 X5"; a label without a colon is left
     * in place.
     */
    private val executablePrefixPattern = Regex(
        "^\\s*(?:N\\d+\\s*)?(?:[A-Z_][A-Z0-9_]*:\\s*)?",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Both flags are matched against the upper-cased block; when a block contains both words,
     * DIAMOF is checked second and leaves xScale at 2.0.
     */
    private val diamonPattern = Regex("\\bDIAMON\\b")
    private val diamofPattern = Regex("\\bDIAMOF\\b")
    /**
     * Captures the numeric part, including a fractional suffix, and allows spaces after G: "G 01"
     * yields "01" and "G50.1" yields "50.1", which the block loop then canonicalizes.
     */
    private val gCodePattern = Regex("G\\s*(\\d+(?:\\.\\d+)?)")
    private val mCodePattern = Regex("(?<![A-Z_])M\\s*0*(\\d+)(?![\\d.])", RegexOption.IGNORE_CASE)
    /**
     * Needs a word boundary before T, so a T inside a longer word such as "ST5" is not read as a
     * tool call; the optional equals sign allows "T=3".
     */
    private val toolPattern = Regex("\\bT\\s*=?\\s*(\\d+)", RegexOption.IGNORE_CASE)
    /**
     * Matches a D or H offset number with an optional equals sign, e.g. "D2" or "H=12"; callers
     * use only the first match in the block.
     */
    private val compensationPattern =
        Regex("\\b[DH]\\s*=?\\s*(\\d+)", RegexOption.IGNORE_CASE)
    private val plainFanucLinearMotionPattern = Regex(
        "^\\s*(?:N\\d+\\s*)?G\\s*0?[01](?!\\d)\\s*" +
            "(?:[XYZUVWFS]\\s*[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)\\s*)+$",
        RegexOption.IGNORE_CASE,
    )
    private val turnPattern = Regex("\\bTURN\\b", RegexOption.IGNORE_CASE)
    /**
     * Has no IGNORE_CASE because resolvedInstructionKind upper-cases the text first; it accepts
     * "#100=", "R5=" or any identifier followed by "=" at the start of the block.
     */
    private val resolvedAssignmentPattern =
        Regex("^(?:#\\d+|R\\d+|[A-Z_][A-Z0-9_]*)\\s*=")
    /**
     * Leading zeros are allowed, so "G083" captures "83" and is reported as "G83"; the trailing
     * word boundary stops "G810" from matching as G81.
     */
    private val resolvedCannedCyclePattern =
        Regex("\\bG\\s*0*(7[3-6]|8[1-6])\\b")
    /**
     * Captures the whole keyword, so the trace shows, for example, "CYCLE83" as the cycle code.
     */
    private val resolvedSiemensCyclePattern =
        Regex("\\b(CYCLE\\d+|MCALL|HOLES[12])\\b")
    /**
     * Anchored at the start of the trimmed, upper-cased text, so a control keyword only counts
     * when it opens the block.
     */
    private val resolvedControlFlowPattern =
        Regex("^(?:IF|WHILE|END|FOR|REPEAT|UNTIL|LOOP|GOTO|CALL|RET)\\b")
    private val resolvedMotionCodePattern =
        Regex("\\bG\\s*0*([0-3])\\b", RegexOption.IGNORE_CASE)
    /**
     * Recognizes program-name blocks such as "O1000", which isResolvedStateChange excludes before
     * it looks for codes.
     */
    private val executableProgramNamePattern = Regex("^O\\d+\\b", RegexOption.IGNORE_CASE)
    /**
     * Same shape as resolvedAssignmentPattern but case-insensitive, because isResolvedStateChange
     * tests the trimmed text without upper-casing it.
     */
    private val executableAssignmentPattern =
        Regex(
            "^(?:#\\d+|R\\d+|[A-Z_][A-Z0-9_]*)\\s*=",
            RegexOption.IGNORE_CASE,
        )
    /**
     * Requires a digit after the letter, with an optional equals sign and sign, so "S=1200" and
     * "F-0" count as state changes while a bare "G" or "FOO" does not.
     */
    private val executableCodePattern =
        Regex("\\b(?:G|M|F|S|T)\\s*=?\\s*[-+]?\\d", RegexOption.IGNORE_CASE)
    /**
     * Anchored at the end of the block, so only a trailing FANUC corner suffix such as ",C1.5" or
     * ",R#101" is captured, as a kind and a value token.
     */
    private val cornerCommaPattern =
        Regex(
            ",\\s*([CR])\\s*([-+]?(?:\\d*\\.?\\d+|#\\d+|R\\d+))\\s*$",
            RegexOption.IGNORE_CASE,
        )
    /**
     * Also anchored at the end; the value may be a number, an R parameter or a variable name, e.g.
     * "CHF=2" or "RND=RAD1".
     */
    private val cornerNamedPattern =
        Regex(
            "\\b(CHR|CHF|RNDM|RND)\\s*=\\s*([-+]?(?:\\d*\\.?\\d+|R\\d+|[A-Z_][A-Z0-9_]*))\\s*$",
            RegexOption.IGNORE_CASE,
        )
    /**
     * These multi-letter addresses get the "(?<![A-Z_])" prefix below instead of a word boundary.
     */
    private val nativeScalarAddresses =
        listOf("RP", "AP", "FB", "TURN", "RPL", "LIMS")
    /**
     * Each pattern captures a single token after "=", not a full expression: "#n", "Rn", an
     * identifier, or a signed number. For multi-letter names the lookbehind lets "RP=5" match
     * while "XRP=5" does not; single letters use a word boundary.
     */
    private val assignedAddressPatterns =
        ("XYZUVWIJKRFSPQ".map { it.toString() } + nativeScalarAddresses).associateWith { address ->
            val prefix = if (address.length == 1) "\\b" else "(?<![A-Z_])"
            Regex(
                "$prefix$address\\s*=\\s*(#\\d+|R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)",
                RegexOption.IGNORE_CASE,
            )
        }
    /**
     * Matches Siemens incremental notation such as "X=IC(5)" or "Z=IC(R2)"; only one token is
     * accepted inside the parentheses, so "X=IC(2*R1)" yields no match.
     */
    private val incrementalAddressPatterns =
        "XYZUVW".associate { address ->
            address.toString() to Regex(
                "(?<![A-Z_])$address\\s*=\\s*IC\\s*\\(\\s*(R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)\\s*\\)",
                RegexOption.IGNORE_CASE,
            )
        }
    /**
     * The equals sign is optional here, so both "P1000" and "P=1000" match; these patterns are
     * used only to read dwell times.
     */
    private val addressTokenPatterns =
        "XYZUVWIJKRFSPQ".associate { address ->
            address.toString() to Regex(
                "\\b$address\\s*=?\\s*(#\\d+|R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)",
                RegexOption.IGNORE_CASE,
            )
        }
    /**
     * FANUC milling canned cycles that lowerMillingCycle expands; G73, G76 and G83 also require a
     * Q peck value.
     */
    private val fanucMillingCycleCodes =
        setOf("G73", "G76", "G81", "G82", "G83", "G84", "G85", "G86")
    private val supportedCanonicalGCodes = setOf(
        "G0", "G1", "G2", "G3", "G4", "G15", "G16", "G17", "G18", "G19",
        "G20", "G21", "G32", "G40", "G41", "G42", "G43", "G44", "G49",
        "G50", "G50.1", "G51.1", "G52", "G53", "G54", "G55", "G56", "G57",
        "G58", "G59", "G65", "G66", "G67", "G68", "G69", "G70", "G71",
        "G72", "G73", "G74", "G75", "G76", "G80", "G90", "G91", "G92",
        "G94", "G95", "G96", "G97", "G98", "G99", "G500",
    ) + fanucMillingCycleCodes
    /**
     * Anchored at the start of the upper-cased block; group 1 keeps the optional A prefix, so the
     * caller can tell ATRANS, AROT and AMIRROR from TRANS, ROT and MIRROR.
     */
    private val siemensFrameKeyword = Regex("^(A?TRANS|A?ROT|A?MIRROR)\\b")
    private val handledKeywords = setOf(
        "DIAMON", "DIAMOF", "TRANS", "ATRANS", "ROT", "AROT",
        "MIRROR", "AMIRROR", "RPL", "IC", "RP", "AP", "RP/AP",
        "FB", "TURN", "CHR", "CHF", "RND", "RNDM", "MCALL",
        "HOLES1", "HOLES2", "CYCLE81", "CYCLE82", "CYCLE83",
        "CYCLE84", "CYCLE85", "CYCLE86", "LIMS",
    )

    // 列表内容在首次访问时才生成，避免未使用的轨迹数据提前计算。
    private class DeferredList<T>(producer: () -> List<T>) : AbstractList<T>() {
        // SYNCHRONIZED lazy runs the producer at most once, even when several threads read the
        // list; reading size already triggers the full computation.
        private val values by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { producer() }

        override val size: Int
            get() = values.size

        override fun get(index: Int): T = values[index]
    }

    /**
     * Returns an AnalysisResult in one of four shapes. Blocking preprocessing or validation
     * errors, a failed execution, or an exceeded point budget each yield only startPoints plus
     * diagnostics; success yields the full path. The cancellation checks throw
     * CancellationException out of this method. requiredProgramStartAxes delays the first point
     * until those axes have been given absolute values.
     */
    fun analyze(
        source: String,
        controller: Controller,
        subprogramSources: Map<String, String>,
        initialVariables: Map<String, Double>,
        defaultPlane: MotionPlaneGeometry.Plane,
        machineType: MachineType,
        customArcStepLengthMm: Double?,
        customInstructions: List<CustomInstructionDefinition>,
        toolCompensations: List<ToolCompensationEntry>,
        millingAxisMapping: MillingAxisMappingProfile?,
        maximumExecutedBlockCount: Int,
        maximumGeneratedPathPointCount: Int,
        requiredProgramStartAxes: Set<String>,
        shouldCancel: () -> Boolean,
        onProgress: ((SimulationAnalysisProgress) -> Unit)?,
    ): AnalysisResult {
        // Throws instead of returning, so cancellation unwinds out of nested lambdas and the
        // geometry loop in one step.
        fun checkCanceled() {
            if (shouldCancel()) throw CancellationException("Simulation analysis cancelled")
        }

        checkCanceled()
        onProgress?.invoke(
            SimulationAnalysisProgress(
                stage = SimulationAnalysisProgress.Stage.PREPARING,
            ),
        )

        // 无必填起点轴时以 0,0 快移点作为起点。
        val startPoints = if (requiredProgramStartAxes.isEmpty()) {
            listOf(
                PathPoint(
                    x = 0f,
                    y = 0f,
                    rapid = true,
                ),
            )
        } else {
            // With required start axes no point exists yet, so the early error returns below carry
            // an empty path.
            emptyList()
        }
        // CncSystem combines controller and machine type and is passed to every parser, evaluator
        // and validator below.
        val cncSystem = cncSystem(controller, machineType)
        // The first element of the pair is the rewritten program text; the second is the per-line
        // mapping report that is turned into diagnostics below.
        val customMappingResults = CustomInstructionResolver.normalizeProgram(
            source = source,
            system = cncSystem,
            definitions = customInstructions,
        )
        // The alias profile is applied only to milling programs; a turning program keeps the
        // mapped text unchanged even when a profile is given.
        val axisMappingNormalizedSource = if (
            machineType == MachineType.MILLING && millingAxisMapping != null
        ) {
            MillingAxisMappingResolver.normalizeAliases(
                source = customMappingResults.first,
                profile = millingAxisMapping,
            )
        } else {
            customMappingResults.first
        }
        // These normalized lines feed the line parser and the coverage resolver, while the
        // executor and the validator receive axisMappingNormalizedSource itself.
        val normalizedProgramLines = NcTextNormalizer().normalize(
            source = axisMappingNormalizedSource,
            system = controller,
        )
        // Drops every line after the first program end and keeps that line: with the end marker at
        // index 5, take(6) keeps indices 0 to 5. Without a marker all lines stay.
        val normalizedLines = normalizedProgramLines.prefixThroughProgramEnd()
        val parser = CommonLineParser()
        val parsedLines = normalizedLines.map(parser::parse)
        // Only DISABLED (a warning) and CONFLICT, CYCLE and TARGET_UNSUPPORTED (errors) are
        // reported; any other status adds no diagnostic.
        val customCompileDiagnostics = customMappingResults.second.mapNotNull { mapping ->
            when (mapping.status) {
                CustomMappingStatus.DISABLED -> Diagnostic(
                    line = mapping.line,
                    level = DiagnosticLevel.WARNING,
                    text = "自定义指令映射已停用：${mapping.sourceCode.orEmpty()}",
                    diagnosticId = "CUSTOM_MAPPING_DISABLED",
                )

                CustomMappingStatus.CONFLICT -> Diagnostic(
                    line = mapping.line,
                    level = DiagnosticLevel.ERROR,
                    text = "自定义指令映射冲突：${mapping.sourceCode.orEmpty()}",
                    diagnosticId = "CUSTOM_MAPPING_CONFLICT",
                )

                CustomMappingStatus.CYCLE -> Diagnostic(
                    line = mapping.line,
                    level = DiagnosticLevel.ERROR,
                    text = "自定义指令映射形成循环：${mapping.sourceCode.orEmpty()}",
                    diagnosticId = "CUSTOM_MAPPING_CYCLE",
                )

                CustomMappingStatus.TARGET_UNSUPPORTED -> Diagnostic(
                    line = mapping.line,
                    level = DiagnosticLevel.ERROR,
                    text = "自定义指令映射目标不受支持：${mapping.targetCode.orEmpty()}",
                    diagnosticId = "CUSTOM_MAPPING_TARGET_UNSUPPORTED",
                )

                else -> null
            }
        }
        // Subprograms get the custom-instruction rewrite but not the milling axis alias rewrite
        // that the main program receives.
        val normalizedSubprogramSources = subprogramSources.mapValues { (_, text) ->
            CustomInstructionResolver.normalizeProgram(
                source = text,
                system = cncSystem,
                definitions = customInstructions,
            ).first
        }
        // Any failure, cancellation included, is captured here and examined only after validation,
        // so preflight errors are reported in preference to an execution failure.
        val executionAttempt = runCatching {
            ControlFlowExecutor(
                system = cncSystem,
                maximumExecutedBlockCount = maximumExecutedBlockCount,
            ).execute(
                source = axisMappingNormalizedSource,
                initialVariables = initialVariables,
                subprogramSources = normalizedSubprogramSources,
                shouldCancel = shouldCancel,
                onProgress = { executedLineCount ->
                    onProgress?.invoke(
                        SimulationAnalysisProgress(
                            stage = SimulationAnalysisProgress.Stage.EXECUTING,
                            completed = executedLineCount,
                        ),
                    )
                },
            )
        }
        // On failure this is null, which leaves the coverage null, so validation checks every line
        // instead of only the executed scopes.
        val executionResult = executionAttempt.getOrNull()
        val controlFlowCoverage = executionResult?.let { executed ->
            ControlFlowCoverageResolver.from(
                normalizedLines = normalizedLines,
                execution = executed,
            )
        }
        // Line numbers that execution actually reached; when present they restrict both validation
        // and the diagnostic filter below.
        val controlFlowValidationLines = controlFlowCoverage?.validationRelevant
        val representativeScopes = controlFlowCoverage?.validationScopes

        val parserDiagnostics = CncPreflightValidator(
            system = cncSystem,
        ).validate(
            source = axisMappingNormalizedSource,
            subprogramNames = normalizedSubprogramSources.keys,
            validationRelevantLines = controlFlowValidationLines,
            validationScopes = representativeScopes.orEmpty(),
        ).map { diagnostic ->
            com.torrotix.android.simulation.Diagnostic(
                line = diagnostic.line,
                level = when (diagnostic.severity) {
                    CncDiagnosticSeverity.ERROR -> DiagnosticLevel.ERROR
                    CncDiagnosticSeverity.WARNING -> DiagnosticLevel.WARNING
                    CncDiagnosticSeverity.INFO -> DiagnosticLevel.INFO
                },
                text = diagnostic.message,
                diagnosticId = diagnostic.diagnosticId,
                source = diagnostic.source,
            )
        }
        val diagnostics = (customCompileDiagnostics + parserDiagnostics)
            .filterNot { diagnostic ->
                controlFlowValidationLines != null &&
                    diagnostic.line > 0 &&
                    diagnostic.line !in controlFlowValidationLines
            }
        // 预处理已有阻断错误时直接返回，避免进入后续不完整的解析流程。
        val earlyBlockingDiagnostics = diagnostics.filter {
            it.level == DiagnosticLevel.ERROR
        }
        // Custom mapping errors and validator errors both block here; warnings and info let
        // analysis continue.
        if (earlyBlockingDiagnostics.isNotEmpty()) {
            return AnalysisResult(
                points = startPoints,
                diagnostics = diagnostics,
            )
        }

        val executionFailure = executionAttempt.exceptionOrNull()
        if (executionFailure != null) {
            // A cancellation during execution is rethrown, so the caller sees it instead of a
            // diagnostic.
            if (executionFailure is CancellationException) throw executionFailure
            val failureDiagnostic = when (executionFailure) {
                is ControlFlowExecutor.ExecutionException -> Diagnostic(
                    line = executionFailure.lineNumber,
                    level = DiagnosticLevel.ERROR,
                    text = executionFailure.message ?: "控制流执行失败",
                    diagnosticId = executionFailure.diagnosticId,
                    source = CncDiagnosticSource.EXECUTION,
                )

                is ExpressionEvaluator.ExpressionException -> Diagnostic(
                    line = executionFailure.lineNumber,
                    level = DiagnosticLevel.ERROR,
                    text = executionFailure.message ?: "表达式执行失败",
                    diagnosticId = executionFailure.diagnosticId,
                    source = CncDiagnosticSource.EXECUTION,
                )

                else -> Diagnostic(
                    line = 0,
                    level = DiagnosticLevel.ERROR,
                    text = executionFailure.message ?: "表达式执行失败",
                    diagnosticId = "EXECUTION_EXPRESSION_INVALID",
                    source = CncDiagnosticSource.EXECUTION,
                )
            }
            return AnalysisResult(
                points = startPoints,
                diagnostics = diagnostics + failureDiagnostic,
            )
        }

        // Cannot throw here, because the failure case has already returned above.
        val resolvedExecution = executionAttempt.getOrThrow()
        // Blank executed lines are discarded. Each kept line retains its executionIndex, so path
        // points and steps can later be matched to the same execution of that line, even when a
        // loop runs it several times.
        val sourceLines = resolvedExecution.executedLines
            .filterNot { line -> line.text.isBlank() }
            .map { line ->
                SourceLine(
                    number = line.lineNumber,
                    displayLineNumber = line.displayLineNumber,
                    executionIndex = line.executionIndex,
                    text = line.text,
                    variables = line.variables,
                    isVariableAssignment = line.isVariableAssignment,
                    isControlFlowBoundary = line.isControlFlowBoundary,
                    sourceProgramName = line.sourceProgramName,
                )
            }

        val normalizedMillingAxisMapping = millingAxisMapping?.normalized()
        // 西门子程序中出现 $P_UIFR[ 时需要按可设定零点偏移表达式处理。
        val uiframeExpressionSiemens = controller == Controller.SIEMENS &&
            Regex("\\\$P_UIFR\\s*\\[", RegexOption.IGNORE_CASE).containsMatchIn(axisMappingNormalizedSource)
        // 由路径分析按执行序号填充主轴转速变化，随后供执行步骤构建使用。
        val spindleChangesByExecution = mutableMapOf<Int, Float>()
        // The returned analysis carries raw points and path diagnostics; the block below merges
        // them with the validation diagnostics and the execution results.
        return analyzeExecutedLines(
            sourceLines = sourceLines,
            controller = controller,
            machineType = machineType,
            defaultPlane = defaultPlane,
            customArcStepLengthMm = customArcStepLengthMm,
            toolCompensations = toolCompensations,
            millingAxisMapping = normalizedMillingAxisMapping,
            spindleChangesByExecution = spindleChangesByExecution,
            maximumGeneratedPathPointCount = maximumGeneratedPathPointCount,
            requiredProgramStartAxes = requiredProgramStartAxes,
            uiframeExpressionSiemens = uiframeExpressionSiemens,
            shouldCancel = shouldCancel,
            onProgress = onProgress,
        ).let { analysis ->
            checkCanceled()
            onProgress?.invoke(
                SimulationAnalysisProgress(
                    stage = SimulationAnalysisProgress.Stage.FINALIZING,
                ),
            )
            // One grouping serves both the execution steps and the instruction trace; lazy
            // evaluation builds it at most once, and only if either of them is read.
            val executionGrouping by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                groupResolvedExecution(
                    executedLines = resolvedExecution.executedLines,
                    lineBoundaries = resolvedExecution.lineBoundaries,
                )
            }
            // This list reads spindleChangesByExecution when it is first accessed. Because the map
            // was filled during path analysis, the speeds are complete by then.
            val resolvedExecutionSteps = DeferredList {
                buildResolvedExecutionSteps(
                    executionGrouping = executionGrouping,
                    points = analysis.points,
                    suppressedExecutionLines = analysis.suppressedExecutionLines,
                    spindleChangesByExecution = spindleChangesByExecution,
                    system = cncSystem,
                )
            }
            // When the points fit the budget, the deferred step list is passed through unread.
            // When thinning is needed, its step indices are read here, which forces the step list
            // to be built at this point.
            val adaptedPath = adaptGeneratedPathToBudget(
                points = analysis.points,
                executionSteps = resolvedExecutionSteps,
                maximumGeneratedPathPointCount = maximumGeneratedPathPointCount,
            )
            if (adaptedPath == null) {
                // 达到上限时弃用半条路径，避免渲染与回放基于不完整轨迹。
                val sourceLine = analysis.points.lastOrNull()?.sourceLine ?: 0
                // Even when the path is dropped, the final variables, block count and parsed lines
                // are returned, so the program state can still be shown.
                return AnalysisResult(
                    points = startPoints,
                    diagnostics = diagnostics + Diagnostic(
                        line = sourceLine,
                        level = DiagnosticLevel.ERROR,
                        text = "生成刀路点超过仿真保护上限：${maximumGeneratedPathPointCount} 个点",
                        diagnosticId = "PATH_POINT_LIMIT_EXCEEDED",
                        source = CncDiagnosticSource.PATH,
                    ),
                    finalVariables = resolvedExecution.variables,
                    executedBlockCount = resolvedExecution.executedBlockCount,
                    normalizedLines = normalizedLines,
                    commonLines = parsedLines,
                )
            }
            // Built against the adapted points, so the trace matches the returned path rather than
            // the unthinned one.
            val resolvedInstructions by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                buildResolvedTrace(
                    executionGrouping = executionGrouping,
                    points = adaptedPath.points,
                    system = cncSystem,
                )
            }
            // Merged diagnostics are deduplicated on line, level and text, keeping the first
            // occurrence and ignoring diagnosticId, then sorted by line and, within a line, by
            // DiagnosticLevel declaration order.
            analysis.copy(
                points = adaptedPath.points,
                diagnostics = (
                    diagnostics + analysis.diagnostics
                    ).distinctBy { Triple(it.line, it.level, it.text) }
                    .sortedWith(compareBy<Diagnostic> { it.line }.thenBy { it.level }),
                finalVariables = resolvedExecution.variables,
                executedBlockCount = resolvedExecution.executedBlockCount,
                executionSteps = adaptedPath.executionSteps,
                instructions = DeferredList {
                    // instructions and loweringTrace both read one lazily built pair, so the trace
                    // is computed once for the two lists.
                    resolvedInstructions.first
                },
                loweringTrace = DeferredList {
                    resolvedInstructions.second
                },
                normalizedLines = normalizedLines,
                commonLines = parsedLines,
            )
        }
    }

    /** Analyzes program text line by line without the control-flow executor (used for G70-G73 P-Q contours). */
    fun analyze(
        program: String,
        controller: Controller,
        variables: Map<String, Double>,
        activePlane: MotionPlaneGeometry.Plane,
        machineType: MachineType,
        arcMaximumStepLengthMillimeters: Double?,
    ): AnalysisResult = analyzeExecutedLines(
        sourceLines = program.lines().mapIndexedNotNull { index, text ->
            SourceLine(index + 1, null, index + 1, text, variables, false, false, null).takeIf { text.isNotBlank() }
        },
        controller = controller,
        machineType = machineType,
        defaultPlane = activePlane,
        customArcStepLengthMm = arcMaximumStepLengthMillimeters,
        toolCompensations = emptyList(),
        millingAxisMapping = null,
        spindleChangesByExecution = mutableMapOf(),
        maximumGeneratedPathPointCount = SimulationExecutionLimits.maximumGeneratedPathPointCount,
        requiredProgramStartAxes = emptySet(),
        uiframeExpressionSiemens = false,
        shouldCancel = { false },
        onProgress = null,
    )

    // Walks the executed lines in order, keeping the modal state, and turns their motions into path points.
    private fun analyzeExecutedLines(
        sourceLines: List<SourceLine>,
        controller: Controller,
        machineType: MachineType,
        defaultPlane: MotionPlaneGeometry.Plane,
        customArcStepLengthMm: Double?,
        toolCompensations: List<ToolCompensationEntry>,
        millingAxisMapping: MillingAxisMappingProfile?,
        spindleChangesByExecution: MutableMap<Int, Float>,
        maximumGeneratedPathPointCount: Int,
        requiredProgramStartAxes: Set<String>,
        uiframeExpressionSiemens: Boolean,
        shouldCancel: () -> Boolean,
        onProgress: ((SimulationAnalysisProgress) -> Unit)?,
    ): AnalysisResult {
        // Computed here from controller and machine type because the second overload also calls
        // this method and has no CncSystem to pass.
        val system = cncSystem(controller, machineType)
        val turning = machineType == MachineType.TURNING
        // FANUC turning follows its own rules below: G90/G91 and G94/G95 are ignored, U and W give
        // incremental X and Z, G98/G99 switch the feed mode, and S on a G50 block sets the spindle
        // limit.
        val fanucTurning = turning && controller == Controller.FANUC
        // Points are added through appendPoint, which drops zero-length repeats, so a block can
        // produce fewer points than it has moves.
        val points = mutableListOf<PathPoint>()
        val diagnostics = mutableListOf<Diagnostic>()
        // Filled with the source line numbers that a turning cycle consumed as its contour; those
        // lines are skipped when the loop reaches them.
        val suppressedLines = mutableSetOf<Int>()
        // Keyed by playback line number and applied after the loop, once both blocks next to each
        // corner have produced points.
        val cornerTransitions = mutableMapOf<Int, CornerTransition>()
        val programmedAuxiliaryAxes = mutableSetOf<MillingProgramAxis>()
        // Every auxiliary axis starts at 0.0, so the first incremental word is added to zero.
        val auxiliaryValues = MillingProgramAxis.entries.associateWith { 0.0 }.toMutableMap()
        // Ref holders let the top-level helper functions update position, frame and polar state in
        // place. current is in program coordinates; transform.element is applied only when a point
        // is created.
        val current = Ref.ObjectRef<Point3>().apply { element = Point3(0.0, 0.0, 0.0) }
        val absoluteMode = Ref.BooleanRef().apply { element = true }
        val plane = Ref.ObjectRef<Plane>().apply { element = defaultPlane }
        // Last Siemens polar angle in degrees, reused when a later block gives RP without AP;
        // starts at 0.
        val polarAngleState = Ref.DoubleRef()
        val fanucPolar = Ref.BooleanRef()
        val polarRadius = Ref.DoubleRef()
        val polarAngle = Ref.DoubleRef()
        // FANUC G16 pole, set when polar mode starts and carried across frame changes by
        // reexpressFramePosition.
        val polarOrigin = Ref.ObjectRef<Point3>().apply { element = Point3(0.0, 0.0, 0.0) }
        val polarRadiusIncremental = Ref.BooleanRef()
        val hasPolarOrigin = Ref.BooleanRef()
        val transform = Ref.ObjectRef<CoordinateTransform>().apply { element = CoordinateTransform() }
        val constantSurface = Ref.BooleanRef()
        val spindleSpeed = Ref.FloatRef()
        val spindleLimit = Ref.ObjectRef<Float?>()
        // Modal motion group, which stays G0 until a block programs G0 to G3.
        var motionCode = 0
        var feedRate = 0f
        // Turning starts in feed per revolution, milling in feed per minute.
        var feedPerRevolution = turning
        // Set by G20/G21 on FANUC and by G70/G71 or G700/G710 on Siemens; each pair acts only on
        // its own controller. The factor multiplies axis words, F, cycle R and Q, arc radii and
        // corner sizes as they are read.
        var inputUnitScale = 1.0
        // 2.0 after DIAMOF and 1.0 after DIAMON; resolvedAxisTarget multiplies only X words by it,
        // not U or IC() values.
        var xScale = 1.0
        // G98 (true) returns canned cycles to the initial level and G99 (false) to the R level; on
        // FANUC turning these codes change the feed mode instead.
        var returnToInitialPlane = true
        // Modal FANUC milling cycle. G80 or any of G0 to G3 clears it; while it is set, each block
        // with a positioning word in the cycle plane repeats the cycle.
        var millingCycle: MillingCycleState? = null
        // Modal fillet radius from Siemens RNDM; a value of 0 clears it.
        var roundModal: Double? = null
        var toolIdentifier = ""
        var compensation = ToolCompensationState(isTurning = turning)
        // Work-offset slot copied onto each point created; any other integral G code that
        // frameSlot maps, such as G54, changes it, while "G50.1" is not integral and is ignored.
        var coordinateSlot = CoordinateCompensationResolver.ROOT_SLOT
        // Axes given an absolute value so far; compared with requiredProgramStartAxes to decide
        // when the path may start.
        val knownAxes = mutableSetOf<String>()
        // When no axes are required, the path starts at once with the rapid origin point added
        // below.
        var started = requiredProgramStartAxes.isEmpty()
        val turningLowerer = FanucTurningCycleLowerer()
        val siemensLowerer = SiemensMillingCycleLowerer()
        // The whole executed program is handed to the turning lowerer, so a cycle can look up its
        // contour lines by number.
        val contourLines = sourceLines.map { FanucTurningCycleLowerer.SourceLine(it.number, it.text) }
        val xProgramScale = if (turning) 0.5 else 1.0
        if (started) points += PathPoint(0f, 0f, rapid = true)

        // Applies the active frame first and evaluates constant surface speed at the transformed
        // position; modalFeedRate records the modal feed even when feed is overridden, as for a
        // dwell.
        fun pathPoint(
            target: Point3,
            rapid: Boolean,
            line: SourceLine,
            feed: Float = feedRate,
            dwellSeconds: Float = 0f,
            endpoint: Boolean = true,
        ): PathPoint {
            val machine = transform.element.apply(target)
            return toPathPoint(
                machine, rapid, line.playbackLineNumber, feed,
                effectiveSpindleSpeed(constantSurface, machineType, spindleSpeed, spindleLimit, machine),
                line.variables, dwellSeconds, feedPerRevolution,
                isExecutionStepEndpoint = endpoint, modalFeedRate = feedRate,
            )
        }

        // Appends a straight move from the current position; before the required start axes are known
        // only the position is tracked, and the move that completes them becomes the first point.
        fun moveTo(target: Point3, rapid: Boolean, line: SourceLine) {
            val start = current.element
            // The position is updated before the start check, so moves made before the path starts
            // still place the tool for later blocks.
            current.element = target
            if (!started) {
                if (!knownAxes.containsAll(requiredProgramStartAxes)) return
                started = true
                // The move that completes the required start axes becomes a single rapid point
                // with length compensation only; no radius-compensated entry is generated for it.
                appendPoint(points, pathPoint(ToolCompensationResolver.applyLengthCompensation(target, compensation), true, line), maximumGeneratedPathPointCount)
                return
            }
            // When radius compensation shifts the start, an extra entry point is added if it lies
            // more than 1e-5 from the last point; it is marked as not a program coordinate, so
            // budget thinning may drop it.
            ToolCompensationResolver.compensatedLinearStart(start, target, compensation)?.let { compensatedStart ->
                val previous = points.lastOrNull()
                val entry = pathPoint(compensatedStart, rapid, line, endpoint = false)
                if (previous != null && (abs(previous.x - entry.x) > 1e-5f || abs(previous.y - entry.y) > 1e-5f || abs(previous.z - entry.z) > 1e-5f)) {
                    appendPoint(points, entry.copy(isProgramCoordinatePoint = false), maximumGeneratedPathPointCount)
                }
            }
            appendPoint(points, pathPoint(ToolCompensationResolver.compensatedLinearEnd(start, target, compensation), rapid, line), maximumGeneratedPathPointCount)
        }

        fun pathError(line: SourceLine, id: String, text: String) {
            diagnostics += Diagnostic(line.playbackLineNumber, DiagnosticLevel.ERROR, text, id, CncDiagnosticSource.PATH)
        }

        sourceLines.forEachIndexed { lineIndex, line ->
            if (lineIndex % 256 == 0) {
                // Runs on the first line and on every 256th after it, which limits the cost of
                // cancellation checks and progress callbacks on long programs.
                if (shouldCancel()) throw CancellationException("Simulation analysis cancelled")
                onProgress?.invoke(SimulationAnalysisProgress(SimulationAnalysisProgress.Stage.GEOMETRY, lineIndex, sourceLines.size))
            }
            // Assignment and control-flow lines only change variables or flow, which the executor
            // has already applied; suppressed lines were consumed by an earlier turning cycle.
            if (line.number in suppressedLines || line.isControlFlowBoundary || line.isVariableAssignment) return@forEachIndexed
            // Used in the finally block to tag only the points that this block created.
            val pointCountBefore = points.size
            val withoutSemicolonComment = semicolonCommentPattern.replace(maskQuotedCode(line.text), "")
            // Only FANUC writes comments in parentheses; Siemens cycle calls keep theirs.
            val withoutComments = executablePrefixPattern.replace(
                if (controller == Controller.FANUC) parenthesizedCommentPattern.replace(withoutSemicolonComment, " ") else withoutSemicolonComment,
                "",
            ).trim()
            // The corner suffix is removed so that ",R2" or "RND=2" is not read as an R word or a
            // motion word; withoutComments keeps it for explicitCornerTransition.
            val text = cornerNamedPattern.replace(cornerCommaPattern.replace(withoutComments, ""), "").trim()
            if (text.isEmpty()) return@forEachIndexed
            val upper = text.uppercase(Locale.ROOT)
            // Codes are canonicalized through Double: "G01" becomes "G1", "G00" becomes "G0" and
            // "G50.1" stays "G50.1", so the when branches below can compare plain strings.
            val gCodes = gCodePattern.findAll(upper).map { match ->
                match.groupValues[1].toDouble().let { if (it % 1.0 == 0.0) "G${it.toInt()}" else "G$it" }
            }.toList()
            val mCodes = mCodePattern.findAll(upper).map { it.groupValues[1].toInt() }.toList()
            // Evaluates the full address expression with this line's variables; an evaluation
            // error or a non-finite result becomes null, so a bad word acts as if it were absent.
            fun value(address: String): Float? = runCatching {
                expressionAddressValue(text, address, line.variables, system, line.number)
            }.getOrNull()?.takeIf { it.isFinite() }
            // Values of X Y Z U W I J K as programmed, already unit-scaled; whether they are
            // absolute or incremental is decided later from absoluteMode.
            val relativeWords = mutableMapOf<String, Float>()
            // Siemens IC() values, which are always added to the current position regardless of
            // G90/G91.
            val incrementalWords = mutableMapOf<String, Float>()
            "XYZUWIJK".forEach { letter ->
                val address = letter.toString()
                if (controller == Controller.SIEMENS) {
                    // An IC() form wins for that letter and skips the ordinary read.
                    siemensIncrementalAxisValue(upper, address, line.variables)?.let {
                        incrementalWords[address] = (it * inputUnitScale).toFloat()
                        return@forEach
                    }
                }
                // On milling, U and W are not read as axes here.
                if (!turning && (address == "U" || address == "W")) return@forEach
                value(address)?.let { relativeWords[address] = (it * inputUnitScale).toFloat() }
            }
            // Only FANUC blocks read an R word at this point; it feeds the G68 angle and the R
            // values of turning and milling cycles.
            val rWord = if (controller == Controller.FANUC) value("R") else null
            val pWord = value("P")
            val qWord = value("Q")
            // F on a G4 block is not a feed; on Siemens, dwellDurationSeconds reads it as the
            // dwell time.
            if ("G4" !in gCodes) value("F")?.let { feedRate = (it * inputUnitScale).toFloat() }

            // Modal state.
            gCodes.forEach { code ->
                when (code) {
                    "G17" -> plane.element = Plane.XY
                    "G18" -> plane.element = Plane.XZ
                    "G19" -> plane.element = Plane.YZ
                    "G0", "G1", "G2", "G3" -> {
                        // drop(1) turns "G2" into 2; entering a motion code also ends any modal
                        // canned cycle.
                        motionCode = code.drop(1).toInt()
                        millingCycle = null
                    }
                    "G80" -> millingCycle = null
                    "G90" -> if (!fanucTurning) absoluteMode.element = true
                    "G91" -> if (!fanucTurning) absoluteMode.element = false
                    "G20" -> if (controller == Controller.FANUC) inputUnitScale = 25.4
                    "G21" -> if (controller == Controller.FANUC) inputUnitScale = 1.0
                    "G70", "G700" -> if (controller == Controller.SIEMENS) inputUnitScale = 25.4
                    "G71", "G710" -> if (controller == Controller.SIEMENS) inputUnitScale = 1.0
                    "G94" -> if (!fanucTurning) feedPerRevolution = false
                    "G95" -> if (!fanucTurning) feedPerRevolution = true
                    "G98" -> if (fanucTurning) feedPerRevolution = false else returnToInitialPlane = true
                    "G99" -> if (fanucTurning) feedPerRevolution = true else returnToInitialPlane = false
                    "G96" -> constantSurface.element = true
                    "G97" -> constantSurface.element = false
                    "G40", "G41", "G42" -> compensation = compensation.copy(radiusCompensation = code.drop(1).toInt())
                    "G43", "G44", "G49" -> compensation = compensation.copy(lengthCompensation = code.drop(1).toInt())
                    "G15" -> fanucPolar.element = false
                    "G16" -> if (controller == Controller.FANUC) {
                        // In absolute mode the pole is the coordinate origin; in incremental mode
                        // it is the current position, and later radius words are added to the
                        // current polar radius.
                        fanucPolar.element = true
                        polarOrigin.element = if (absoluteMode.element) Point3(0.0, 0.0, 0.0) else current.element
                        hasPolarOrigin.element = true
                        polarRadiusIncremental.element = !absoluteMode.element
                        refreshFanucPolarCoordinates(plane, polarOrigin, polarRadius, polarAngle, current.element)
                    }
                    else -> code.drop(1).toIntOrNull()
                        ?.let { CoordinateCompensationResolver.frameSlot(it, controller) }
                        ?.let { coordinateSlot = it }
                }
            }
            // Applied after the G codes, so the scale change already affects this block's X
            // target.
            if (diamonPattern.containsMatchIn(upper)) xScale = 1.0
            if (diamofPattern.containsMatchIn(upper)) xScale = 2.0
            (namedAddressValue(upper, "LIMS", line.variables) ?: if (fanucTurning && "G50" in gCodes) value("S") else null)
                ?.let { spindleLimit.element = it }
            // A LIMS value sets the spindle limit first, and on FANUC turning S on a G50 block is
            // the limit. Every other S is a speed and is recorded against this execution, so the
            // execution steps can show it later.
            if (!(fanucTurning && "G50" in gCodes)) value("S")?.let { speed ->
                spindleSpeed.element = speed
                spindleChangesByExecution[line.executionIndex] = speed
            }
            // The tool number is modal and is reused by later D or H blocks that don't repeat T.
            toolPattern.find(upper)?.let { toolIdentifier = it.groupValues[1] }
            val compensationCode = compensationPattern.find(upper)?.groupValues?.get(1)
            // The lookup runs on any T or D/H block: first by tool number and compensation code,
            // then with the compensation code in the tool position. With no match the offsets
            // become 0 and the tip direction 9.
            if (compensationCode != null || toolPattern.containsMatchIn(upper)) {
                val entry = ToolCompensationLookup.matchedEntry(toolCompensations, system, toolIdentifier, compensationCode)
                    ?: ToolCompensationLookup.matchedEntry(toolCompensations, system, compensationCode.orEmpty(), compensationCode)
                compensation = compensation.copy(
                    activeRadiusOffset = entry?.radius ?: 0.0,
                    activeLengthOffset = entry?.length ?: 0.0,
                    latheTipDirection = entry?.tipDirection ?: 9,
                    lengthCompensation = if (controller == Controller.SIEMENS && !turning) {
                        // On Siemens milling a matched entry enables length compensation (43)
                        // unless the number is 0, which cancels it (49); other systems keep their
                        // G43/G44/G49 state.
                        if (entry != null && compensationCode != "0") 43 else 49
                    } else {
                        compensation.lengthCompensation
                    },
                )
            }
            // Tracked only when an axis mapping profile is given; absolute mode replaces the value
            // and incremental mode adds to the running value.
            if (millingAxisMapping != null && !turning) {
                MillingProgramAxis.entries.forEach { axis ->
                    val programmed = value(axis.name) ?: return@forEach
                    programmedAuxiliaryAxes += axis
                    auxiliaryValues[axis] = if (absoluteMode.element) programmed.toDouble() else auxiliaryValues.getValue(axis) + programmed
                }
            }
            // Only absolute X, Y or Z words count, and not on G4, where such a word is a dwell
            // time; on FANUC turning U and W count as X and Z.
            if (absoluteMode.element && "G4" !in gCodes) knownAxes += relativeWords.keys.filter { it in setOf("X", "Y", "Z") }
            if (fanucTurning) {
                if ("U" in relativeWords) knownAxes += "X"
                if ("W" in relativeWords) knownAxes += "Z"
            }

            // Everything in the try block may return early for this block; the finally block still
            // runs and tags the points created.
            try {
                // Frames: the position is re-expressed so the tool stays where it is in machine space.
                val frameKeyword = siemensFrameKeyword.find(upper)?.groupValues?.get(1)
                val previousTransform = transform.element
                val frameChanged = when {
                    controller == Controller.SIEMENS && frameKeyword != null -> {
                        // An A prefix adds to the current frame; without it, TRANS or MIRROR with
                        // no axes resets the whole transform, dropping rotation and mirroring too,
                        // and ROT with no angles cancels only the rotation.
                        val incremental = frameKeyword.startsWith("A")
                        val axisWords = relativeWords.filterKeys { it in setOf("X", "Y", "Z") }
                        transform.element = when (frameKeyword.removePrefix("A")) {
                            "TRANS" -> if (axisWords.isEmpty() && !incremental) CoordinateTransform() else previousTransform.translated(axisWords, incremental)
                            "ROT" -> {
                                // Angles come from X, Y and Z as plain evaluated values without
                                // unit scaling; an RPL value is added as Z and overrides a Z word,
                                // because the later map entry wins.
                                val angles = "XYZ".mapNotNull { axis -> value(axis.toString())?.let { axis.toString() to it } }.toMap() +
                                    listOfNotNull(namedAddressValue(upper, "RPL", line.variables)?.let { "Z" to it })
                                // Cancelling the rotation keeps translation and mirroring.
                                if (angles.isEmpty() && !incremental) previousTransform.cancelRotation() else previousTransform.rotated(angles, incremental)
                            }
                            else -> if (axisWords.isEmpty() && !incremental) CoordinateTransform() else previousTransform.siemensMirrored(axisWords.keys, incremental)
                        }
                        true
                    }
                    // G52 sets the translation absolutely from X, Y and Z, never incrementally.
                    controller == Controller.FANUC && "G52" in gCodes -> {
                        transform.element = previousTransform.translated(relativeWords.filterKeys { it in setOf("X", "Y", "Z") }, false)
                        true
                    }
                    // G68 on FANUC milling rotates about the X/Y given on the block by angle R;
                    // missing words default to 0.
                    controller == Controller.FANUC && !turning && "G68" in gCodes -> {
                        transform.element = previousTransform.fanucRotated(
                            Point3(relativeWords["X"]?.toDouble() ?: 0.0, relativeWords["Y"]?.toDouble() ?: 0.0, 0.0),
                            (rWord ?: 0f).toDouble(),
                        )
                        true
                    }
                    controller == Controller.FANUC && "G69" in gCodes -> {
                        transform.element = previousTransform.cancelRotation()
                        true
                    }
                    controller == Controller.FANUC && ("G51.1" in gCodes || "G50.1" in gCodes) -> {
                        // The boolean marks G50.1 as the cancelling form, so G51.1 mirrors the
                        // given axes and G50.1 removes that mirroring.
                        transform.element = previousTransform.fanucMirrored(relativeWords.filterKeys { it in setOf("X", "Y", "Z") }, "G50.1" in gCodes)
                        true
                    }
                    else -> false
                }
                // Axis words on a frame block set the frame, not a target, so no motion is
                // generated and the tool keeps its machine position.
                if (frameChanged) {
                    reexpressFramePosition(transform, current, fanucPolar, hasPolarOrigin, polarOrigin, plane, polarRadius, polarAngle, previousTransform)
                    return@forEachIndexed
                }
                // A dwell adds one stationary point with zero feed at the length-compensated
                // current position; a missing or non-positive time adds nothing.
                if ("G4" in gCodes) {
                    dwellDurationSeconds(upper, controller, line.variables)?.takeIf { it > 0f }?.let { seconds ->
                        appendPoint(points, pathPoint(ToolCompensationResolver.applyLengthCompensation(current.element, compensation), false, line, 0f, seconds), maximumGeneratedPathPointCount)
                    }
                    return@forEachIndexed
                }
                // Reference returns, data setting, machine-coordinate moves and coordinate-setting
                // blocks produce no path points and leave the tracked position unchanged.
                if (gCodes.any { it in setOf("G28", "G30", "G10", "G53") } || (fanucTurning && "G50" in gCodes) ||
                    (controller == Controller.FANUC && !turning && "G92" in gCodes)
                ) return@forEachIndexed

                if (fanucTurning) {
                    // R, P and Q come from the words read above, F is read unscaled, and X, Z, U
                    // and W use the unit-scaled values.
                    val cycleWords = "XZUWRFPQ".mapNotNull { letter ->
                        val address = letter.toString()
                        (if (address == "R") rWord else if (address == "P") pWord else if (address == "Q") qWord else if (address == "F") value("F") else relativeWords[address])
                            ?.let { address to it }
                    }.toMap()
                    val lowered = turningLowerer.lower(text, gCodes, cycleWords, line.variables, current.element, feedRate, contourLines, line.number, customArcStepLengthMm)
                    // When the lowerer handles the block, its contour lines are suppressed and
                    // each motion is added directly with the frame transform but without tool
                    // compensation; arcs are tagged with the XZ plane.
                    if (lowered.handled) {
                        suppressedLines += lowered.skippedSourceLines
                        lowered.motions.forEach { motion ->
                            val center = motion.arcCenter
                            appendPoint(
                                points,
                                toPathPoint(
                                    transform.element.apply(motion.target), motion.rapid, motion.sourceLine, motion.feedRate,
                                    effectiveSpindleSpeed(constantSurface, machineType, spindleSpeed, spindleLimit, motion.target),
                                    line.variables, feedPerRevolution = feedPerRevolution, motionKind = motion.motionKind,
                                    arcCenter = center?.let(transform.element::apply), arcClockwise = motion.arcClockwise,
                                    arcPlane = if (center != null) Plane.XZ else null,
                                    isExecutionStepEndpoint = motion.isExecutionStepEndpoint, modalFeedRate = feedRate,
                                ),
                                maximumGeneratedPathPointCount,
                            )
                            current.element = motion.target
                        }
                        return@forEachIndexed
                    }
                }

                // U and W are never put into relativeWords on milling, so there only XYZ and IC()
                // words decide this.
                val hasAxisWords = relativeWords.keys.any { it in setOf("X", "Y", "Z", "U", "W") } || incrementalWords.isNotEmpty()
                val siemensPolarRadius = if (controller == Controller.SIEMENS) namedAddressValue(upper, "RP", line.variables) else null
                val siemensPolarAngle = if (controller == Controller.SIEMENS) namedAddressValue(upper, "AP", line.variables) else null
                // Maps local state onto the parameters of resolvedAxisTarget: IC() values as
                // words, and relativeWords both as axis words and as plane words. The G16 flag
                // goes in as offsetsActive, and the polar radius, angle, pole and
                // incremental-radius flag as radiusOffset, angleOffset, origin and
                // radiusOffsetApplies.
                fun target(from: Point3 = current.element): Point3 = resolvedAxisTarget(
                    current, controller, siemensPolarRadius, siemensPolarAngle, absoluteMode, polarAngleState,
                    incrementalWords, relativeWords, fanucPolar, gCodes, plane, relativeWords, polarRadius, polarAngle,
                    polarOrigin, polarRadiusIncremental, machineType, xScale, from,
                )

                if (controller == Controller.SIEMENS && !turning) {
                    // A named Siemens cycle on this block is expanded first; otherwise a cycle
                    // still active from an earlier block is repeated at this block's target when
                    // the block has axis words.
                    val lowered = siemensLowerer.lowerNamed(upper, current.element, line.variables, inputUnitScale, line.number)
                    val motions = when {
                        lowered.handled -> lowered.motions
                        siemensLowerer.hasActiveCycle && hasAxisWords -> siemensLowerer.lowerActiveAt(target(), current.element, line.number)
                        else -> null
                    }
                    if (motions != null) {
                        // Cycle motions get length compensation but no radius compensation, and
                        // the position follows each motion.
                        motions.forEach { motion ->
                            current.element = motion.target
                            appendPoint(
                                points,
                                pathPoint(ToolCompensationResolver.applyLengthCompensation(motion.target, compensation), motion.rapid, line, dwellSeconds = motion.dwellSeconds),
                                maximumGeneratedPathPointCount,
                            )
                        }
                        return@forEachIndexed
                    }
                }

                if (controller == Controller.FANUC && !turning) {
                    val cycleCode = gCodes.firstOrNull { it in fanucMillingCycleCodes }
                    if (cycleCode != null) {
                        val frame = MillingCycleFrame(plane.element)
                        // The initial level is the current coordinate along the cycle's drilling
                        // axis; G98 returns and incremental R use it.
                        val initial = frame.toLocal(current.element).z
                        val drilling = relativeWords[frame.drillingAddress]?.toDouble()
                        val previousCycle = millingCycle
                        // Absolute R is taken as given, while incremental R is measured from the
                        // initial level. With G91, an initial Z of 50 and R-45, r is 5, and Z-10
                        // then gives a depth of -5 measured from r. Missing words reuse the
                        // previous cycle, or fall back to r and the initial level.
                        val r = rWord?.let { it * inputUnitScale }?.let { if (absoluteMode.element) it else initial + it }
                            ?: previousCycle?.r ?: initial
                        // Q is unit-scaled here, P stays in milliseconds, and the feed is captured
                        // when the cycle is defined.
                        millingCycle = MillingCycleState(
                            code = cycleCode.drop(1).toInt(),
                            r = r,
                            depth = drilling?.let { if (absoluteMode.element) it else r + it } ?: previousCycle?.depth ?: r,
                            peck = qWord?.let { it * inputUnitScale } ?: previousCycle?.peck,
                            dwellMilliseconds = pWord?.toDouble() ?: previousCycle?.dwellMilliseconds ?: 0.0,
                            feed = feedRate,
                            initialDrillingCoordinate = initial,
                            frame = frame,
                        )
                    }
                    val cycle = millingCycle
                    // The cycle runs on its defining block and on each later block that programs a
                    // positioning word in the cycle plane; a block with only a depth word does not
                    // repeat it.
                    if (cycle != null && (cycleCode != null || relativeWords.keys.any { it == cycle.frame.localXAddress || it == cycle.frame.localYAddress })) {
                        if (cycle.code in setOf(73, 76, 83) && cycle.peck == null) {
                            pathError(line, "PATH_CYCLE_INVALID", "G${cycle.code} 循环缺少 Q 值")
                            return@forEachIndexed
                        }
                        // K is read unscaled as a repeat count, separately from the unit-scaled K
                        // in relativeWords.
                        val positionWords = relativeWords.filterKeys { it == cycle.frame.localXAddress || it == cycle.frame.localYAddress } +
                            listOfNotNull(value("K")?.let { "K" to it })
                        // resolvePosition is called once per repetition with the previous hole
                        // position, so in incremental mode G91 X10 K3 drills at +10, +20 and +30,
                        // while absolute mode repeats at the same spot.
                        current.element = lowerMillingCycle(
                            points, current.element, cycle, positionWords,
                            { from ->
                                val local = cycle.frame.toLocal(from)
                                fun axis(address: String, value: Double) =
                                    positionWords[address]?.let { if (absoluteMode.element) it.toDouble() else value + it } ?: value
                                cycle.frame.toMachine(Point3(axis(cycle.frame.localXAddress, local.x), axis(cycle.frame.localYAddress, local.y), local.z))
                            },
                            returnToInitialPlane, line.playbackLineNumber, feedRate, spindleSpeed.element, line.variables,
                            transform.element, feedPerRevolution, compensation, maximumGeneratedPathPointCount,
                        )
                        return@forEachIndexed
                    }
                }

                val motionCodeInLine = gCodes.any { it in setOf("G0", "G1", "G2", "G3") }
                // Blocks with no axis or polar words stop here, except a G2/G3 block that gives
                // only I, J or K, which describes a full circle ending at its start.
                if (!hasAxisWords && siemensPolarRadius == null && siemensPolarAngle == null &&
                    !(motionCode >= 2 && motionCodeInLine && (value("I") != null || value("J") != null || value("K") != null))
                ) return@forEachIndexed

                val (corner, roundValue) = explicitCornerTransition(withoutComments, controller, line.variables, inputUnitScale, plane.element)
                // RNDM=0 clears the modal round and a positive value sets it. An explicit corner
                // on the block wins over the modal round, and nothing is recorded while G0 is
                // modal.
                if (roundValue != null) roundModal = roundValue.takeIf { it > 0.0 }
                (corner ?: roundModal?.let { CornerTransition(CornerKind.ROUND, it, plane.element) })
                    ?.takeIf { motionCode != 0 }
                    ?.let { cornerTransitions[line.playbackLineNumber] = it }

                val start = current.element
                val end = target()
                if (motionCode == 2 || motionCode == 3) {
                    val clockwise = motionCode == 2
                    val arcInput = arcGeometryInput(text, line.variables, system, line.number, inputUnitScale)
                    // I/J/K centre offsets take priority over a radius word; without either, the
                    // arc is rejected below.
                    val center = when {
                        arcInput.hasIJK -> centerFromIJK(
                            start,
                            (relativeWords["I"] ?: 0f).toDouble(),
                            (relativeWords["J"] ?: 0f).toDouble(),
                            (relativeWords["K"] ?: 0f).toDouble(),
                            plane.element,
                            machineType,
                        )
                        arcInput.radius != null -> MotionPlaneGeometry.centerFromRadius(
                            arcInput.radius.toDouble(), start, end, clockwise, plane.element, xProgramScale,
                        )
                        else -> null
                    }
                    // The end position is taken even when the arc is invalid, so later blocks
                    // continue from the programmed endpoint.
                    current.element = end
                    val geometry = center?.let {
                        ToolCompensationResolver.compensatedArcGeometry(start, end, it, clockwise, plane.element, compensation, xProgramScale)
                    }
                    val arcPoints = geometry?.let {
                        // A TURN value adds whole turns to the arc sweep; its fractional part is
                        // truncated.
                        interpolateArc(
                            it.start, it.end, it.center, clockwise, plane.element, false, xProgramScale, line.playbackLineNumber,
                            feedRate, spindleSpeed.element, line.variables, customArcStepLengthMm, transform.element,
                            feedPerRevolution, (namedAddressValue(upper, "TURN", line.variables) ?: 0f).toInt(),
                            constantSurface.element, spindleLimit.element, machineType, feedRate,
                        )
                    }
                    // An invalid arc is reported and replaced by a straight feed move to the end,
                    // which keeps the path continuous.
                    if (arcPoints == null) {
                        pathError(line, "PATH_ARC_INVALID", "圆弧几何无效：起点与终点不在同一半径上，或缺少圆心/半径")
                        moveTo(end, false, line)
                    } else if (started && geometry != null) {
                        // Arc points are emitted only once the path has started; the
                        // radius-compensated start is inserted as an entry point when it differs
                        // from the last point by more than 1e-5.
                        val entry = pathPoint(geometry.start, false, line, endpoint = false)
                        val previous = points.lastOrNull()
                        if (previous != null && (abs(previous.x - entry.x) > 1e-5f || abs(previous.y - entry.y) > 1e-5f || abs(previous.z - entry.z) > 1e-5f)) {
                            appendPoint(points, entry.copy(isProgramCoordinatePoint = false), maximumGeneratedPathPointCount)
                        }
                        arcPoints.forEach { appendPoint(points, it, maximumGeneratedPathPointCount) }
                    }
                } else {
                    moveTo(end, motionCode == 0, line)
                }
                // Recomputing radius and angle after each move makes the next incremental polar
                // word relative to the tool's new position.
                if (fanucPolar.element) refreshFanucPolarCoordinates(plane, polarOrigin, polarRadius, polarAngle, current.element)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (contour: FanucTurningCycleLowerer.ContourException) {
                // A contour error may point at a line other than the cycle block; a non-positive
                // line falls back to the current block.
                diagnostics += Diagnostic(
                    contour.lineNumber.takeIf { it > 0 } ?: line.playbackLineNumber, DiagnosticLevel.ERROR,
                    contour.message.orEmpty(), contour.diagnosticId, CncDiagnosticSource.PATH,
                )
            } catch (failure: RuntimeException) {
                // Any other runtime failure costs only this block: it becomes a path error and the
                // loop goes on with the next line.
                pathError(line, "PATH_CYCLE_INVALID", failure.message ?: "程序段无法生成刀路")
            } finally {
                // Runs on every exit from the block, including return@forEachIndexed and caught
                // exceptions, so each new point gets this block's execution index, line identity,
                // work offset and auxiliary-axis snapshot.
                val auxiliary = MillingAuxiliaryAxisState.from(auxiliaryValues)
                for (index in pointCountBefore until points.size) {
                    points[index].executionIndex = line.executionIndex
                    points[index].instructionLineNumber = line.number
                    points[index].displayLineNumber = line.displayLineNumber
                    points[index].sourceProgramName = line.sourceProgramName
                    points[index].coordinateSystemSlot = coordinateSlot
                    points[index].millingAuxiliaryAxes = auxiliary
                }
            }
        }
        // Corners are applied only once all points exist, because each transition needs the points
        // of the following block.
        val (cornered, cornerDiagnostics) = applyCornerTransitions(points, cornerTransitions)
        return AnalysisResult(
            points = cornered,
            diagnostics = diagnostics + cornerDiagnostics,
            suppressedExecutionLines = suppressedLines,
            programmedMillingAuxiliaryAxes = programmedAuxiliaryAxes,
        )
    }

    /**
     * Returns the points and steps unchanged when they fit, a thinned copy when the points it must
     * keep fit, and null otherwise. It keeps the first and last points, every program coordinate
     * point and each point an execution step refers to. Each gap that ends on an arc point keeps
     * up to three evenly spread arc points, and any remaining budget is shared out; non-arc
     * intermediate points are dropped. With a budget of 10, required indices 0, 5 and 9 and arc
     * points 6 to 8, all three arc points stay, giving six points.
     */
    private fun adaptGeneratedPathToBudget(
        points: List<PathPoint>,
        executionSteps: List<ResolvedExecutionStep>,
        maximumGeneratedPathPointCount: Int
    ): AdaptedPath? {
        if (maximumGeneratedPathPointCount < 0) {
            return null
        }

        if (points.size <= maximumGeneratedPathPointCount) {
            return AdaptedPath(points, executionSteps)
        }

        // Reached only with more points than the budget, so a zero budget cannot be met here.
        if (maximumGeneratedPathPointCount == 0 || points.isEmpty()) {
            return null
        }

        // A linked set keeps each index once, even when a step and a program coordinate share it.
        val requiredIndexes = linkedSetOf(0, points.lastIndex)
        points.indices.forEach { pointIndex ->
            if (points[pointIndex].isProgramCoordinatePoint) {
                requiredIndexes.add(pointIndex)
            }
        }
        executionSteps.forEach { step ->
            step.pointIndex
                ?.takeIf { pointIndex -> pointIndex in points.indices }
                ?.let(requiredIndexes::add)
        }

        // Arc points lying between two required points, only where the run ends on an arc point.
        val bestFitIndexes = requiredIndexes.sorted().zipWithNext().mapNotNull { (startIndex, endIndex) ->
            if (startIndex + 1 >= endIndex || points[endIndex].motionKind != PathMotionKind.ARC) {
                return@mapNotNull null
            }
            val candidateIndexes = (startIndex + 1 until endIndex)
                .filter { pointIndex -> points[pointIndex].motionKind == PathMotionKind.ARC }
                .takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            candidateIndexes
        }
        val retainedIndexes = requiredIndexes.toMutableSet()
        bestFitIndexes.forEach { candidates ->
            val sampleCount = minOf(3, candidates.size)
            retainedIndexes.addAll(evenlyDistributedIndices(candidates, sampleCount))
        }

        if (retainedIndexes.size > maximumGeneratedPathPointCount) {
            return null
        }

        val remainingBudget = maximumGeneratedPathPointCount - retainedIndexes.size
        if (remainingBudget > 0) {
            // The remaining budget is spread evenly over the arc candidates of all gaps taken
            // together, not gap by gap.
            val remainingArcIndexes = bestFitIndexes
                .flatten()
                .filterNot(retainedIndexes::contains)
            retainedIndexes.addAll(
                evenlyDistributedIndices(
                    remainingArcIndexes,
                    minOf(remainingBudget, remainingArcIndexes.size)
                )
            )
        }

        val orderedIndexes = retainedIndexes.sorted()
        // Steps are remapped to the new positions; every in-range step index was kept, so only
        // out-of-range ones become null.
        val oldToNewIndex = orderedIndexes.withIndex().associate { (newIndex, oldIndex) ->
            oldIndex to newIndex
        }
        return AdaptedPath(
            orderedIndexes.map(points::get),
            executionSteps.map { step ->
                step.copy(
                    pointIndex = step.pointIndex?.let(oldToNewIndex::get)
                )
            }
        )
    }

    /**
     * Returns every index when count is at least the list size; otherwise it returns count picks
     * spread across the list. With 10 indices and a count of 3, the picks sit at positions
     * floor(0.5·10/3)=1, floor(1.5·10/3)=5 and floor(2.5·10/3)=8.
     */
    private fun evenlyDistributedIndices(indexes: List<Int>, count: Int): List<Int> {
        if (count <= 0 || indexes.isEmpty()) {
            return emptyList()
        }

        if (count >= indexes.size) {
            return indexes
        }

        // Picks the element at the centre of each of `count` equal slices.
        return (0 until count).map { position ->
            val sourcePosition = floor(((position + 0.5) * indexes.size) / count).toInt()
                .coerceIn(0, indexes.lastIndex)
            indexes[sourcePosition]
        }
    }

    private fun List<NcTextNormalizer.NormalizedLine>.prefixThroughProgramEnd(): List<NcTextNormalizer.NormalizedLine> {
        // CommonProgramEnd decides which line ends the program, and the first such line is the
        // cut-off.
        val endIndex = indexOfFirst { line -> CommonProgramEnd.isPresent(line.text) }
        return if (endIndex >= 0) take(endIndex + 1) else this
    }

    /**
     * Groups executed lines per execution index, since several lines can share one, and keeps one
     * boundary per index (the last when repeated). It lists the union of both index sets in
     * ascending order for the step and trace builders.
     */
    private fun groupResolvedExecution(
        executedLines: List<ControlFlowExecutor.ExecutedLine>,
        lineBoundaries: List<ControlFlowExecutor.LineBoundary>
    ): ResolvedExecutionGrouping {
        val executedLinesByExecutionIndex = executedLines.groupBy { line -> line.executionIndex }
        val boundariesByExecutionIndex = lineBoundaries.associateBy { boundary ->
            boundary.executionIndex
        }
        return ResolvedExecutionGrouping(
            executedLinesByExecutionIndex,
            boundariesByExecutionIndex,
            (executedLinesByExecutionIndex.keys +
                boundariesByExecutionIndex.keys).sorted()
        )
    }

    // Recomputes the polar radius and angle of a point relative to the polar origin in the active plane.
    private fun refreshFanucPolarCoordinates(
        plane: Ref.ObjectRef<MotionPlaneGeometry.Plane>,
        reference: Ref.ObjectRef<MotionPlaneGeometry.Point3>,
        radius: Ref.DoubleRef,
        angle: Ref.DoubleRef,
        point: MotionPlaneGeometry.Point3
    ) {
        // The first in-plane axis is Y for YZ and X otherwise; the second is Y for XY and Z
        // otherwise. In XY, with the pole at the origin and the point at (3, 4), the radius
        // becomes 5 and the angle about 53.13 degrees.
        val primaryValue = when (plane.element) {
            MotionPlaneGeometry.Plane.YZ -> point.y
            else -> point.x
        }
        val secondaryReference = when (plane.element) {
            MotionPlaneGeometry.Plane.YZ -> reference.element.y
            else -> reference.element.x
        }
        val secondaryValue = when (plane.element) {
            MotionPlaneGeometry.Plane.XY -> point.y
            else -> point.z
        }
        val secondaryReferenceValue = when (plane.element) {
            MotionPlaneGeometry.Plane.XY -> reference.element.y
            else -> reference.element.z
        }
        radius.element = hypot(primaryValue - secondaryReference, secondaryValue - secondaryReferenceValue)
        // At the pole the angle is undefined, so the previous angle is kept.
        if (radius.element > 1.0e-12) {
            angle.element = atan2(
                secondaryValue - secondaryReferenceValue,
                primaryValue - secondaryReference
            ) * 180.0 / PI
        }
    }

    // Carries the frame position (and the polar origin, if set) from the given transform into the active one.
    private fun reexpressFramePosition(
        activeTransform: Ref.ObjectRef<CoordinateTransform>,
        framePosition: Ref.ObjectRef<MotionPlaneGeometry.Point3>,
        polar: Ref.BooleanRef,
        hasSecondaryPoint: Ref.BooleanRef,
        secondaryPosition: Ref.ObjectRef<MotionPlaneGeometry.Point3>,
        plane: Ref.ObjectRef<MotionPlaneGeometry.Plane>,
        radius: Ref.DoubleRef,
        angle: Ref.DoubleRef,
        transform: CoordinateTransform
    ) {
        // Nothing changes when the new transform equals the one in force before the frame block.
        if (transform == activeTransform.element) {
            return
        }
        // Converts the position to machine space with the old transform and back with the new one,
        // so the tool does not move in machine space; the polar pole gets the same treatment
        // below.
        framePosition.element = activeTransform.element.unapply(
            transform.apply(framePosition.element)
        )
        if (polar.element) {
            if (hasSecondaryPoint.element) {
                secondaryPosition.element = activeTransform.element.unapply(
                    transform.apply(secondaryPosition.element)
                )
            }
            // The polar radius and angle are then recomputed from the re-expressed position.
            refreshFanucPolarCoordinates(plane, secondaryPosition, radius, angle, framePosition.element)
        }
    }

    // With constant surface speed on a lathe the rpm follows from the current X, capped by the maximum speed.
    private fun effectiveSpindleSpeed(
        constantSurface: Ref.BooleanRef,
        type: MachineType,
        spindleSpeed: Ref.FloatRef,
        maxSpindleSpeed: Ref.ObjectRef<Float?>,
        point: Point3
    ): Float {
        if (!constantSurface.element || type != MachineType.TURNING) {
            return spindleSpeed.element
        }
        val radius = abs(point.x)
        // At |X| ≤ 1e-6 the limit, or failing that the base speed, is used instead of dividing by
        // zero.
        if (radius <= 1.0e-6) {
            return maxSpindleSpeed.element ?: spindleSpeed.element
        }
        // rpm = S·1000/(π·|X|): S200 at X50 gives about 1273 before the limit is applied.
        val computed = (
            spindleSpeed.element * 1000.0 / (radius * PI)
            ).toFloat()
        return maxSpindleSpeed.element?.let { min(computed, it) } ?: computed
    }

    /**
     * Returns the coordinate unchanged when the block has no word for that axis, the word itself
     * in absolute mode, or the current value plus the word in incremental mode.
     */
    private fun resolvedAxisTargetOffAxis(
        words: Map<String, Float>,
        absoluteMode: Ref.BooleanRef,
        axis: String,
        value: Double
    ): Double {
        val axisValue = words[axis] ?: return value
        return if (absoluteMode.element) axisValue.toDouble() else value + axisValue.toDouble()
    }

    // Target point of a motion: Siemens polar words, Fanuc polar coordinates, or plain axis words.
    private fun resolvedAxisTarget(
        current: Ref.ObjectRef<Point3>,
        controller: Controller,
        polarRadius: Float?,
        polarAngle: Float?,
        absoluteMode: Ref.BooleanRef,
        polarAngleState: Ref.DoubleRef,
        words: Map<String, Float>,
        relativeWords: Map<String, Float>,
        offsetsActive: Ref.BooleanRef,
        lineCodes: List<String>,
        plane: Ref.ObjectRef<MotionPlaneGeometry.Plane>,
        planeWords: Map<String, Float>,
        radiusOffset: Ref.DoubleRef,
        angleOffset: Ref.DoubleRef,
        origin: Ref.ObjectRef<MotionPlaneGeometry.Point3>,
        radiusOffsetApplies: Ref.BooleanRef,
        type: MachineType,
        xScale: Double,
        point: Point3 = current.element
    ): Point3 {
        // Siemens RP/AP always produce a point in the XY plane around the origin. A missing RP
        // keeps the current point's distance from the origin, a missing AP reuses the last angle,
        // and incremental mode adds AP to it; RP=10 AP=90 gives (0, 10). The angle is stored for
        // the next block.
        if (controller == Controller.SIEMENS && (polarRadius != null || polarAngle != null)) {
            val radius = polarRadius?.toDouble() ?: hypot(point.x, point.y)
            val angle = if (absoluteMode.element) {
                polarAngle?.toDouble() ?: polarAngleState.element
            } else {
                polarAngleState.element + (polarAngle?.toDouble() ?: 0.0)
            }
            polarAngleState.element = angle
            val radians = angle * PI / 180.0
            return Point3(
                x = radius * cos(radians),
                y = radius * sin(radians),
                z = words["Z"]?.let { point.z + it } ?: resolvedAxisTargetOffAxis(relativeWords, absoluteMode, "Z", point.z)
            )
        }
        // FANUC polar coordinates apply while G16 is modal, except on a G53 block.
        if (
            controller == Controller.FANUC &&
            offsetsActive.element &&
            "G53" !in lineCodes
        ) {
            // The radius word is X for XY and XZ and Y for YZ; the angle word is Y for XY and Z
            // otherwise.
            val radiusWord = when (plane.element) {
                MotionPlaneGeometry.Plane.XY, MotionPlaneGeometry.Plane.XZ ->
                    relativeWords["X"]?.toDouble()
                MotionPlaneGeometry.Plane.YZ -> relativeWords["Y"]?.toDouble()
            }
            val angleWord = when (plane.element) {
                MotionPlaneGeometry.Plane.XY -> planeWords["Y"]?.toDouble()
                MotionPlaneGeometry.Plane.XZ, MotionPlaneGeometry.Plane.YZ ->
                    planeWords["Z"]?.toDouble()
            }
            // A missing radius or angle word reuses the last polar radius or angle. With the pole
            // at the origin, absolute polar mode and the XY plane, X20 Y30 goes to about (17.32,
            // 10).
            if (radiusWord != null || angleWord != null) {
                val radius = radiusWord?.let {
                    // The radius is added to the last radius only when polar mode began in
                    // incremental mode; the angle follows the current G90/G91 state.
                    if (radiusOffsetApplies.element) it + radiusOffset.element else it
                } ?: radiusOffset.element
                val angle = angleWord?.let {
                    if (absoluteMode.element) it else it + angleOffset.element
                } ?: angleOffset.element
                val radians = angle * PI / 180.0
                val primary = radius * cos(radians)
                val secondary = radius * sin(radians)
                return when (plane.element) {
                    MotionPlaneGeometry.Plane.XY -> Point3(
                        x = origin.element.x + primary,
                        y = origin.element.y + secondary,
                        z = resolvedAxisTargetOffAxis(relativeWords, absoluteMode, "Z", point.z)
                    )
                    MotionPlaneGeometry.Plane.XZ -> Point3(
                        x = origin.element.x + primary,
                        y = resolvedAxisTargetOffAxis(relativeWords, absoluteMode, "Y", point.y),
                        z = origin.element.z + secondary
                    )
                    MotionPlaneGeometry.Plane.YZ -> Point3(
                        x = resolvedAxisTargetOffAxis(relativeWords, absoluteMode, "X", point.x),
                        y = origin.element.y + primary,
                        z = origin.element.z + secondary
                    )
                }
            }
        }
        // X is resolved in this order: a Siemens IC() increment, then FANUC turning U, then X
        // scaled by xScale as absolute or incremental. With xScale 2.0 and absolute mode, X10
        // targets 20. Z follows the same order with W.
        val x = words["X"]?.let { point.x + it }
            ?: relativeWords["U"]?.takeIf {
                controller == Controller.FANUC && type == MachineType.TURNING
            }?.let { point.x + it }
            ?: relativeWords["X"]?.let {
                val value = it.toDouble() * xScale
                if (absoluteMode.element) value else value + point.x
            }
            ?: point.x
        val y = words["Y"]?.let { point.y + it }
            ?: relativeWords["Y"]?.let {
                if (absoluteMode.element) it.toDouble() else point.y + it
            }
            ?: point.y
        val z = words["Z"]?.let { point.z + it }
            ?: relativeWords["W"]?.takeIf {
                controller == Controller.FANUC && type == MachineType.TURNING
            }?.let { point.z + it }
            ?: relativeWords["Z"]?.let {
                if (absoluteMode.element) it.toDouble() else point.z + it
            }
            ?: point.z
        return Point3(x, y, z)
    }

    /**
     * Builds the playback step list by walking the execution indices in order. Each index gives a
     * line-boundary step, then for each line a control-flow step or one step per endpoint point it
     * created. A line without points gets a motion step pinned to the last point or a state-change
     * step. currentPoint carries position and speed forward to steps that have no point of their
     * own.
     */
    private fun buildResolvedExecutionSteps(
        executionGrouping: ResolvedExecutionGrouping,
        points: List<PathPoint>,
        suppressedExecutionLines: Set<Int>,
        spindleChangesByExecution: Map<Int, Float>,
        system: CncSystem
    ): List<ResolvedExecutionStep> {
        val steps = mutableListOf<ResolvedExecutionStep>()
        // -1 when the path is empty, which keeps point-less motion steps from referencing any
        // point.
        var pointCursor = points.indices.firstOrNull() ?: -1
        var currentPoint = points.getOrNull(pointCursor) ?: PathPoint(0f, 0f, true)
        val pointsByExecution = points
            .withIndex()
            .filter { it.value.isExecutionStepEndpoint }
            .groupBy { it.value.executionIndex }

        executionGrouping.executionIndices.forEach {
            val executionIndex = it.toInt()
            executionGrouping.boundariesByExecution[executionIndex]?.let { boundary ->
                steps += ResolvedExecutionStep(
                    lineNumber = boundary.lineNumber,
                    kind = ResolvedStepKind.LINE_BOUNDARY,
                    pointIndex = null,
                    x = currentPoint.x,
                    y = currentPoint.y,
                    z = currentPoint.z,
                    spindleSpeed = currentPoint.spindleSpeed,
                    variables = boundary.variables
                )
            }
            (executionGrouping.linesByExecution[executionIndex] ?: emptyList()).forEach { line ->
                if ((line.displayLineNumber ?: line.lineNumber) in suppressedExecutionLines) {
                    // Lines consumed by a turning cycle produce no step of their own; their motion
                    // appears under the cycle block's execution index.
                    return@forEach
                }
                if (line.isControlFlowBoundary) {
                    steps += ResolvedExecutionStep(
                        lineNumber = line.lineNumber,
                        displayLineNumber = line.displayLineNumber,
                        sourceProgramName = line.sourceProgramName,
                        kind = ResolvedStepKind.CONTROL_FLOW,
                        pointIndex = null,
                        x = currentPoint.x,
                        y = currentPoint.y,
                        z = currentPoint.z,
                        spindleSpeed = currentPoint.spindleSpeed,
                        variables = line.variables
                    )
                    return@forEach
                }

                val executedPoints = pointsByExecution[line.executionIndex].orEmpty()
                // Applied before the line's steps, so every step of the line shows the new speed.
                spindleChangesByExecution[line.executionIndex]?.let { speed ->
                    currentPoint = currentPoint.copy(spindleSpeed = speed)
                }
                if (executedPoints.isEmpty()) {
                    val resolvedFrameChange = isResolvedFrameChange(line.text, system)
                    val explicitMotionKind = if (resolvedFrameChange) {
                        null
                    } else {
                        explicitMotionKind(line.text)
                    }
                    // A motion block with axes but no new point, such as a move before the start
                    // axes are known or a zero-length move dropped by appendPoint, still gets a
                    // step pointing at the last emitted point.
                    if (explicitMotionKind != null && hasProgrammedAxis(line.text) && pointCursor >= 0) {
                        steps += ResolvedExecutionStep(
                            lineNumber = line.lineNumber,
                            displayLineNumber = line.displayLineNumber,
                            sourceProgramName = line.sourceProgramName,
                            kind = explicitMotionKind,
                            pointIndex = pointCursor,
                            x = currentPoint.x,
                            y = currentPoint.y,
                            z = currentPoint.z,
                            spindleSpeed = currentPoint.spindleSpeed,
                            variables = line.variables
                        )
                    } else if (resolvedFrameChange || isResolvedStateChange(line.text)) {
                        steps += ResolvedExecutionStep(
                            lineNumber = line.lineNumber,
                            displayLineNumber = line.displayLineNumber,
                            sourceProgramName = line.sourceProgramName,
                            kind = ResolvedStepKind.STATE_CHANGE,
                            pointIndex = null,
                            x = currentPoint.x,
                            y = currentPoint.y,
                            z = currentPoint.z,
                            spindleSpeed = currentPoint.spindleSpeed,
                            variables = line.variables
                        )
                    }
                    return@forEach
                }
                executedPoints.forEach { indexed ->
                    pointCursor = indexed.index
                    currentPoint = indexed.value
                    // Turning-cycle points that carry a suppressed contour line keep that line
                    // number, so playback highlights the contour; all other points report the
                    // executing line.
                    steps += indexed.value.toResolvedExecutionStep(
                        sourceLine = indexed.value.sourceLine
                            .takeIf { indexed.value.sourceLine in suppressedExecutionLines }
                            ?: line.lineNumber,
                        displayLineNumber = line.displayLineNumber,
                        sourceProgramName = line.sourceProgramName,
                        pointIndex = indexed.index
                    )
                }
            }
        }
        return steps
    }

    /**
     * Kind precedence is dwell, then rapid, then arc, then linear, so a dwell point is never shown
     * as rapid.
     */
    private fun PathPoint.toResolvedExecutionStep(
        sourceLine: Int,
        displayLineNumber: Int?,
        sourceProgramName: String?,
        pointIndex: Int
    ): ResolvedExecutionStep = ResolvedExecutionStep(
        lineNumber = sourceLine,
        displayLineNumber = displayLineNumber,
        sourceProgramName = sourceProgramName,
        kind = when {
            dwellSeconds > 0f -> ResolvedStepKind.DWELL
            rapid -> ResolvedStepKind.RAPID
            motionKind == PathMotionKind.ARC -> ResolvedStepKind.ARC
            else -> ResolvedStepKind.LINEAR
        },
        pointIndex = pointIndex,
        x = x,
        y = y,
        z = z,
        spindleSpeed = spindleSpeed,
        variables = variables
    )

    /**
     * Produces one instruction per line boundary and per executed line, each paired with a trace
     * entry that lists the endpoint motions of the same execution index. Each line of an execution
     * index receives all endpoint points of that index.
     */
    private fun buildResolvedTrace(
        executionGrouping: ResolvedExecutionGrouping,
        points: List<PathPoint>,
        system: CncSystem
    ): Pair<List<ResolvedInstruction>, List<LoweringTraceEntry>> {
        val instructions = mutableListOf<ResolvedInstruction>()
        val traceEntries = mutableListOf<LoweringTraceEntry>()
        val endpointPointsByExecution = points.asSequence()
            .filter { it.isExecutionStepEndpoint }
            .groupBy { it.executionIndex }

        executionGrouping.executionIndices.forEach { executionIndex ->
            val executionIndexInt = executionIndex.toInt()
            val boundary = executionGrouping.boundariesByExecution[executionIndexInt]
            if (boundary != null) {
                appendResolvedTrace(
                    instructions,
                    traceEntries,
                    ResolvedInstruction(
                        lineNumber = boundary.lineNumber,
                        executionIndex = executionIndexInt,
                        kind = ResolvedInstructionKind.LINE_BOUNDARY,
                        text = ""
                    ),
                    emptyList()
                )
            }

            val lines = executionGrouping.linesByExecution[executionIndexInt].orEmpty()
            lines.forEach { line ->
                val executionPoints = endpointPointsByExecution[executionIndexInt].orEmpty()
                // A frame block that produced no points is reported as a modal change even though
                // it may carry axis words.
                val (kind, syntax) = if (executionPoints.isEmpty() && isResolvedFrameChange(line.text, system)) {
                    ResolvedInstructionKind.MODAL_CHANGE to null
                } else {
                    resolvedInstructionKind(line.text)
                }
                val instruction = ResolvedInstruction(
                    lineNumber = line.lineNumber,
                    displayLineNumber = line.displayLineNumber,
                    sourceProgramName = line.sourceProgramName,
                    executionIndex = executionIndexInt,
                    kind = kind,
                    code = syntax,
                    text = line.text
                )
                appendResolvedTrace(
                    instructions,
                    traceEntries,
                    instruction,
                    executionPoints.map { point ->
                        ResolvedBasicMotion(
                            kind = when {
                                point.dwellSeconds > 0f -> ResolvedStepKind.DWELL
                                point.rapid -> ResolvedStepKind.RAPID
                                point.motionKind == PathMotionKind.ARC -> ResolvedStepKind.ARC
                                else -> ResolvedStepKind.LINEAR
                            },
                            x = point.x,
                            y = point.y,
                            z = point.z,
                            feedRate = point.feedRate,
                            lineNumber = line.lineNumber
                        )
                    }
                )
            }
        }
        return instructions to traceEntries
    }

    /**
     * Keeps both lists aligned one to one, so trace entry i describes instruction i.
     */
    private fun appendResolvedTrace(
        instructions: MutableList<ResolvedInstruction>,
        trace: MutableList<LoweringTraceEntry>,
        instruction: ResolvedInstruction,
        basicMotions: List<ResolvedBasicMotion>,
    ) {
        instructions.add(instruction)
        trace.add(LoweringTraceEntry(instruction, basicMotions = basicMotions))
    }

    /**
     * The checks run in a fixed order, so "G81 X10" is a CYCLE with code "G81" rather than a
     * MOTION, and "#1=5" is an assignment.
     */
    private fun resolvedInstructionKind(resolvedText: String): Pair<ResolvedInstructionKind, String?> {
        val text = resolvedText.trim().uppercase(Locale.ROOT)
        if (resolvedAssignmentPattern.containsMatchIn(text)) {
            return ResolvedInstructionKind.MACRO_ASSIGN to text.substringBefore('=').trim()
        }
        val canned = resolvedCannedCyclePattern.find(text)
        if (canned != null) return ResolvedInstructionKind.CYCLE to "G${canned.groupValues[1]}"
        val siemensCycle = resolvedSiemensCyclePattern.find(text)
        if (siemensCycle != null) return ResolvedInstructionKind.CYCLE to siemensCycle.groupValues[1]
        if (explicitMotionKind(text) != null || hasProgrammedAxis(text)) {
            return ResolvedInstructionKind.MOTION to null
        }
        if (resolvedControlFlowPattern.containsMatchIn(text)) return ResolvedInstructionKind.CONTROL to null
        return ResolvedInstructionKind.MODAL_CHANGE to null
    }

    private fun explicitMotionKind(resolvedText: String): ResolvedStepKind? {
        // The first G code equal to 0, 1, 2 or 3 decides, so "G90 G01 X5" gives LINEAR.
        val code = gCodePattern.findAll(maskQuotedCode(resolvedText).uppercase(Locale.ROOT))
            .map { it.groupValues[1].toDouble() }
            .firstOrNull { it == 0.0 || it == 1.0 || it == 2.0 || it == 3.0 }
            ?: return null
        return when (code) {
            0.0 -> ResolvedStepKind.RAPID
            1.0 -> ResolvedStepKind.LINEAR
            2.0, 3.0 -> ResolvedStepKind.ARC
            else -> null
        }
    }

    /**
     * Only single-letter X Y Z U V W addresses with a non-empty value count; an address parsed
     * with a multi-letter name does not.
     */
    private fun hasProgrammedAxis(resolvedText: String): Boolean = CommonWordParser().parseWords(resolvedText).any { word ->
        val address = word.kind as? CommonWordParser.Kind.Address ?: return@any false
        address.letter in setOf("X", "Y", "Z", "U", "V", "W") && !address.value.isNullOrEmpty()
    }

    // Coordinate shifts, rotations and mirroring, depending on the control dialect.
    private fun isResolvedFrameChange(resolvedText: String, system: CncSystem): Boolean =
        InstructionLibrary.recognizeWords(
            executablePrefixPattern.replace(maskQuotedCode(resolvedText), ""),
            system,
        ).any { recognition ->
            when ((recognition as? InstructionLibrary.Recognition.Known)?.definition?.code) {
                "G52", "G50.1", "G51.1" -> !system.isSiemens
                "G68" -> !system.isSiemens && !system.isTurning
                "MIRROR", "AMIRROR", "ROT", "AROT", "TRANS", "ATRANS" -> system.isSiemens
                else -> false
            }
        }

    /**
     * Program-name blocks such as "O1000" are excluded; otherwise any assignment, or any G/M/F/S/T
     * code followed by a number, counts, e.g. "S1200".
     */
    private fun isResolvedStateChange(resolvedText: String): Boolean {
        val text = resolvedText.trim()
        if (text.isBlank() || executableProgramNamePattern.containsMatchIn(text)) return false
        return executableAssignmentPattern.containsMatchIn(text) ||
            executableCodePattern.containsMatchIn(text)
    }

    /**
     * FANUC uses the trailing comma form and Siemens the named form. The value is a number, or the
     * value of the variable with that upper-cased name; an unknown variable yields no transition.
     * With a 25.4 input scale, ",C2" becomes a 50.8 chamfer leg. RNDM returns its value as the
     * second element so the caller can update the modal round, and yields a corner only when the
     * value is positive.
     */
    private fun explicitCornerTransition(
        text: String,
        controller: Controller,
        variables: Map<String, Double>,
        inputUnitScale: Double,
        plane: MotionPlaneGeometry.Plane,
    ): Pair<CornerTransition?, Double?> {
        val match = if (controller == Controller.FANUC) {
            cornerCommaPattern.find(text)
        } else {
            cornerNamedPattern.find(text)
        } ?: return null to null
        val kind = match.groupValues[1].uppercase(Locale.ROOT)
        val tokenText = match.groupValues[2]
        val value = tokenText.toDoubleOrNull()
            ?: variables[tokenText.uppercase(Locale.ROOT)]
        value ?: return null to null
        val scaledValue = value * inputUnitScale
        if (kind == "RNDM") {
            val corner = CornerTransition(CornerKind.ROUND, scaledValue, plane)
            return (if (scaledValue > 0.0) corner else null) to scaledValue
        }
        val cornerKind = when (kind) {
            "C", "CHR" -> CornerKind.CHAMFER_LEG
            "CHF" -> CornerKind.CHAMFER_FACE
            else -> CornerKind.ROUND
        }
        return CornerTransition(cornerKind, scaledValue, plane) to null
    }

    /**
     * A corner sits on the last point of a block that has a transition, provided the next point
     * belongs to another block. The entry curve runs from the point before this block's run to the
     * corner, and the exit curve from the corner to the last point of the next block. Both are
     * replaced by the trimmed curves plus a line or arc bridge. A failure leaves the points
     * unchanged and adds an error diagnostic.
     */
    private fun applyCornerTransitions(
        source: List<PathPoint>,
        transitions: Map<Int, CornerTransition>,
    ): Pair<List<PathPoint>, List<Diagnostic>> {
        // With fewer than three points there is no interior corner.
        if (transitions.isEmpty() || source.size < 3) return source to emptyList()
        val points = source.toMutableList()
        val diagnostics = mutableListOf<Diagnostic>()
        var index = 1
        while (index < points.lastIndex) {
            val point = points[index]
            val transition = transitions[point.sourceLine]
            val next = points[index + 1]
            // Only the last point of a block can be its corner; interior arc samples of the same
            // block are skipped.
            if (transition == null || next.sourceLine == point.sourceLine) {
                index++
                continue
            }
            if (point.rapid || next.rapid) {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner chamfer or rounding supports only continuous G01/G02/G03 contour moves.",
                    ),
                )
                index++
                continue
            }
            if (transition.value <= 0.0) {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner chamfer or rounding value must be positive.",
                    ),
                )
                index++
                continue
            }
            var start = index
            // Walks back to the first point of this block, so the entry is the last point of the
            // previous block.
            while (start > 0 && points[start - 1].sourceLine == point.sourceLine) start--
            val entry = points.getOrNull(start - 1) ?: run {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner transition is missing the preceding contour start.",
                    ),
                )
                index++
                continue
            }
            var exit = index + 1
            // Extends the exit to the last point of the next block, so an interpolated arc is
            // treated as one curve.
            while (exit + 1 < points.size && points[exit + 1].sourceLine == next.sourceLine) exit++
            val exitPoint = points[exit]
            val original1 = cornerCurve(entry, point, transition.plane) ?: run {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner arc is missing compatible center or plane geometry.",
                    ),
                )
                // Jumping to exit skips the rest of the next block, whose points are not a corner
                // of this transition.
                index = exit
                continue
            }
            val original2 = cornerCurve(point, exitPoint, transition.plane, next) ?: run {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner arc is missing compatible center or plane geometry.",
                    ),
                )
                index = exit
                continue
            }
            val segments = listOf(entry, point, exitPoint)
            val offAxisValues = segments.map {
                MotionPlaneGeometry.offAxisValue(it.toPoint3(), transition.plane)
            }
            // All three defining points must share the off-plane coordinate within 1e-6; a helical
            // or cross-plane junction is rejected.
            if ((offAxisValues.maxOrNull() ?: 0.0) - (offAxisValues.minOrNull() ?: 0.0) > 1e-6) {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner transition does not support a helical or cross-plane junction.",
                    ),
                )
                index = exit
                continue
            }
            if (cornerCurveLength(original1) <= 1e-8 || cornerCurveLength(original2) <= 1e-8) {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner transition has a zero-length adjacent contour.",
                    ),
                )
                index = exit
                continue
            }
            val corner = resolveCorner(transition, original1, original2) ?: run {
                diagnostics.add(
                    Diagnostic(
                        point.sourceLine,
                        DiagnosticLevel.ERROR,
                        "Corner size is incompatible with the available adjacent contour geometry.",
                    ),
                )
                index = exit
                continue
            }
            val trimmedA = cornerCurveWithEnd(original1, corner.first)
            val trimmedB = cornerCurveWithStart(original2, corner.second)
            val bridge = corner.center?.let {
                CornerCurve.Arc(
                    corner.first,
                    corner.second,
                    it,
                    corner.clockwise,
                )
            } ?: CornerCurve.Line(corner.first, corner.second)
            val replacement = buildList {
                addAll(
                    sampleCornerCurve(
                        trimmedA,
                        point,
                        transition.plane,
                        offAxisValues[1],
                    ),
                )
                addAll(sampleCornerCurve(bridge, point, transition.plane, offAxisValues[1]))
                addAll(
                    sampleCornerCurve(
                        trimmedB,
                        exitPoint,
                        transition.plane,
                        offAxisValues[1],
                    ),
                )
            }
            val replaceStart = start
            points.subList(replaceStart, exit + 1).clear()
            points.addAll(replaceStart, replacement)
            // Resumes at the last inserted point, which lies at the exit, so a corner on the next
            // block can use the new geometry as its entry.
            index = replaceStart + replacement.size - 1
        }
        return points to diagnostics
    }

    private fun PathPoint.toPoint3() =
        MotionPlaneGeometry.Point3(x.toDouble(), y.toDouble(), z.toDouble())

    private fun cornerVector(point: PathPoint, plane: MotionPlaneGeometry.Plane): CornerVector {
        val local = MotionPlaneGeometry.planeCoordinates(point.toPoint3(), plane)
        return CornerVector(local.u, local.v)
    }

    /**
     * A non-arc descriptor yields a straight line; an arc needs the transition's plane and all
     * three centre coordinates, or the result is null. For the exit curve, the next block's point
     * describes the arc.
     */
    private fun cornerCurve(
        start: PathPoint,
        end: PathPoint,
        plane: MotionPlaneGeometry.Plane,
        descriptor: PathPoint = end,
    ): CornerCurve? {
        val local1 = cornerVector(start, plane)
        val local2 = cornerVector(end, plane)
        if (descriptor.motionKind != PathMotionKind.ARC) return CornerCurve.Line(local1, local2)
        if (descriptor.arcPlane != plane) return null
        // Built only so that cornerVector can be reused for the centre; the positional arguments
        // are x, y, rapid and z.
        val center = PathPoint(
            descriptor.arcCenterX?.toFloat() ?: return null,
            descriptor.arcCenterY?.toFloat() ?: return null,
            false,
            descriptor.arcCenterZ?.toFloat() ?: return null,
        )
        return CornerCurve.Arc(
            local1,
            local2,
            cornerVector(center, plane),
            descriptor.arcClockwise,
        )
    }

    /**
     * Clockwise sweeps are forced into [−2π, 0) and counter-clockwise sweeps into (0, 2π], so
     * equal start and end give a full circle. From angle 0 to 90 degrees clockwise, the sweep is
     * −3π/2.
     */
    private fun directedSweep(
        start: CornerVector,
        end: CornerVector,
        center: CornerVector,
        clockwise: Boolean,
    ): Double {
        var sweep = atan2(end.v - center.v, end.u - center.u) -
            atan2(start.v - center.v, start.u - center.u)
        if (clockwise && sweep >= 0.0) sweep -= 2.0 * PI
        if (!clockwise && sweep <= 0.0) sweep += 2.0 * PI
        return sweep
    }

    /**
     * Smallest offset radius that offsetCurve accepts.
     */
    private const val EPSILON = 1e-8

    private enum class CornerKind {
        CHAMFER_LEG,
        CHAMFER_FACE,
        ROUND
    }

    /**
     * score is the length trimmed from both curves; resolveCorner keeps the smallest.
     */
    private data class Candidate(
        val center: CornerVector,
        val first: CornerVector,
        val second: CornerVector,
        val score: Double
    )

    /**
     * Arc length is the start radius times the absolute sweep.
     */
    private fun cornerCurveLength(curve: CornerCurve): Double = when (curve) {
        is CornerCurve.Line -> (curve.end - curve.start).length
        is CornerCurve.Arc -> (curve.start - curve.center).length *
            abs(directedSweep(curve.start, curve.end, curve.center, curve.clockwise))
    }

    /**
     * Returns the point at an arc-length distance from the start. The result is null when that
     * distance lies more than 1e-8 outside the curve, or when the curve has no length or radius.
     * On an arc the angle advances in the sweep's direction by distance over radius.
     */
    private fun cornerCurvePoint(curve: CornerCurve, distance: Double): CornerVector? {
        val length = cornerCurveLength(curve)
        if (distance < -1e-8 || distance > length + 1e-8) return null
        return when (curve) {
            is CornerCurve.Line ->
                (curve.end - curve.start).normalized?.let {
                    curve.start + it * distance.coerceIn(0.0, length)
                }
            is CornerCurve.Arc -> {
                val radius = (curve.start - curve.center).length
                if (radius <= 1e-9) return null
                val sweep = directedSweep(curve.start, curve.end, curve.center, curve.clockwise)
                val startAngle = atan2(
                    curve.start.v - curve.center.v,
                    curve.start.u - curve.center.u
                )
                val angle = startAngle + (if (sweep < 0.0) -1.0 else 1.0) * distance.coerceIn(0.0, length) / radius
                curve.center +
                    CornerVector(cos(angle), sin(angle)) * radius
            }
        }
    }

    /**
     * Inverse of cornerCurvePoint: null when the point lies more than 1e-5 off the line or 1e-4
     * off the circle, or beyond the curve's end.
     */
    private fun cornerCurveDistance(curve: CornerCurve, point: CornerVector): Double? {
        return when (curve) {
            is CornerCurve.Line -> {
                val direction = (curve.end - curve.start).normalized ?: return null
                val relative = point - curve.start
                if (abs(relative.cross(direction)) > 1e-5) return null
                val distance = relative.dot(direction)
                if (distance !in -1e-6..cornerCurveLength(curve) + 1e-6) {
                    null
                } else {
                    distance.coerceIn(0.0, cornerCurveLength(curve))
                }
            }
            is CornerCurve.Arc -> {
                val radius = (curve.start - curve.center).length
                if (abs((point - curve.center).length - radius) > 1e-4) return null
                val sweep = abs(directedSweep(curve.start, curve.end, curve.center, curve.clockwise))
                val partial = abs(directedSweep(curve.start, point, curve.center, curve.clockwise))
                if (partial <= sweep + 1e-6) partial * radius else null
            }
        }
    }

    /**
     * Direction of travel; for an arc this is the radial vector turned +90 degrees for
     * counter-clockwise travel and −90 degrees for clockwise travel.
     */
    private fun cornerCurveTangent(curve: CornerCurve, point: CornerVector): CornerVector? {
        return when (curve) {
            is CornerCurve.Line -> (curve.end - curve.start).normalized
            is CornerCurve.Arc -> (point - curve.center).normalized?.let { radial ->
                if (curve.clockwise) CornerVector(radial.v, -radial.u)
                else CornerVector(-radial.v, radial.u)
            }
        }
    }

    /**
     * side +1 shifts to the left of travel and −1 to the right. On an arc the left of
     * counter-clockwise travel faces the centre, so a counter-clockwise arc of radius 10 with side
     * +1 and distance 2 gives radius 8. A radius at or below EPSILON gives null.
     */
    private fun offsetCurve(
        curve: CornerCurve,
        distance: Double,
        side: Double
    ): OffsetCurve? {
        return when (curve) {
            is CornerCurve.Line -> {
                val direction = (curve.end - curve.start).normalized ?: return null
                val offsetPoint = curve.start + direction.leftNormal * (side * distance)
                OffsetCurve.Line(offsetPoint, direction)
            }
            is CornerCurve.Arc -> {
                val direction = if (curve.clockwise) -1.0 else 1.0
                val radius = (curve.start - curve.center).length - side * direction * distance
                if (radius > EPSILON) OffsetCurve.Circle(curve.center, radius) else null
            }
        }
    }

    /**
     * Projects a fillet centre back onto the original curve: the foot of the perpendicular on the
     * unbounded line, or the radial point on the full circle. cornerCurveDistance then checks that
     * it lies on the segment.
     */
    private fun tangentPoint(curve: CornerCurve, offsetPoint: CornerVector): CornerVector? {
        return when (curve) {
            is CornerCurve.Line -> {
                val direction = (curve.end - curve.start).normalized ?: return null
                curve.start + direction * (offsetPoint - curve.start).dot(direction)
            }
            is CornerCurve.Arc -> (offsetPoint - curve.center).normalized?.let {
                curve.center + it * (curve.start - curve.center).length
            }
        }
    }

    /**
     * Line with line solves for the crossing and returns nothing for parallel lines; circle with
     * circle returns zero, one or two points. Circles of radius 5 centred at (0, 0) and (8, 0)
     * give along = 4 and height = 3, hence (4, 3) and (4, −3).
     */
    private fun offsetIntersections(first: OffsetCurve, second: OffsetCurve): List<CornerVector> {
        return when {
            first is OffsetCurve.Line && second is OffsetCurve.Line -> {
                val denominator = first.direction.cross(second.direction)
                if (abs(denominator) <= 1e-9) {
                    emptyList()
                } else {
                    val distance = (second.point - first.point).cross(second.direction) / denominator
                    listOf(first.point + first.direction * distance)
                }
            }
            first is OffsetCurve.Line && second is OffsetCurve.Circle ->
                lineCircleIntersections(first.point, first.direction, second.center, second.radius)
            first is OffsetCurve.Circle && second is OffsetCurve.Line ->
                lineCircleIntersections(second.point, second.direction, first.center, first.radius)
            first is OffsetCurve.Circle && second is OffsetCurve.Circle -> {
                val delta = second.center - first.center
                val distance = delta.length
                if (distance <= 1e-9 ||
                    distance > first.radius + second.radius + 1e-8 ||
                    distance < abs(first.radius - second.radius) - 1e-8
                ) {
                    emptyList()
                } else {
                    val direction = delta.normalized ?: return emptyList()
                    val along = (
                        first.radius * first.radius -
                            second.radius * second.radius +
                            distance * distance
                        ) / (2.0 * distance)
                    val height = sqrt(max(0.0, first.radius * first.radius - along * along))
                    val center = first.center + direction * along
                    if (height <= 1e-9) listOf(center)
                    else listOf(center + direction.leftNormal * height, center - direction.leftNormal * height)
                }
            }
            else -> emptyList()
        }
    }

    /**
     * The quadratic uses a = 1, which relies on direction being a unit vector, as offsetCurve
     * provides. A discriminant within 1e-9 of zero yields one tangent point.
     */
    private fun lineCircleIntersections(
        lineStart: CornerVector,
        direction: CornerVector,
        center: CornerVector,
        radius: Double
    ): List<CornerVector> {
        val relative = lineStart - center
        val a = 1.0
        val b = 2.0 * relative.dot(direction)
        val c = relative.dot(relative) - radius * radius
        val discriminant = b * b - 4.0 * a * c
        if (discriminant < -1e-9) return emptyList()
        if (abs(discriminant) <= 1e-9) {
            val distance = -b / (2.0 * a)
            return listOf(lineStart + direction * distance)
        }
        val root = sqrt(max(0.0, discriminant))
        return listOf(
            lineStart + direction * ((-b + root) / (2.0 * a)),
            lineStart + direction * ((-b - root) / (2.0 * a))
        )
    }

    /**
     * A leg chamfer trims the same arc length from both curves, and a face chamfer searches for
     * the leg whose chord equals the width. A round offsets both curves by the radius on both
     * sides and keeps the centre whose tangent points lie inside both curves with the least
     * trimming. For (0,0)→(10,0)→(10,10) with radius 2, side +1 gives centre (8, 2), tangent
     * points (8, 0) and (10, 2), score 4 and a counter-clockwise bridge; side −1 falls outside the
     * first line.
     */
    private fun resolveCorner(
        transition: CornerTransition,
        previous: CornerCurve,
        next: CornerCurve
    ): ResolvedCorner? {
        val previousLength = cornerCurveLength(previous)
        val nextLength = cornerCurveLength(next)
        return when (transition.kind) {
            CornerKind.CHAMFER_LEG ->
                chamfer(previousLength, nextLength, previous, next, transition.value)

            CornerKind.CHAMFER_FACE -> {
                // The leg is capped just below the shorter curve, so chamfer never receives a leg
                // equal to a full length; a width greater than the chord at that cap is rejected.
                val maximum = min(previousLength, nextLength) * 0.999999
                if (transition.value > chord(previous, previousLength, next, maximum) + 1e-7) {
                    null
                } else {
                    // Bisect the leg length whose chord matches the requested face width.
                    var low = 0.0
                    var high = maximum
                    // 64 halvings shrink the interval by a factor of 2^64. For two perpendicular
                    // lines the chord is leg·√2, so a face width of 2 ends near a leg of 1.414.
                    repeat(64) {
                        val middle = (low + high) / 2.0
                        if (chord(previous, previousLength, next, middle) < transition.value) {
                            low = middle
                        } else {
                            high = middle
                        }
                    }
                    chamfer(previousLength, nextLength, previous, next, (low + high) / 2.0)
                }
            }

            CornerKind.ROUND -> {
                // Try fillet centers on both offset sides and keep the one trimming the least.
                val candidates = buildList {
                    for (side in listOf(-1.0, 1.0)) {
                        val previousOffset = offsetCurve(previous, transition.value, side) ?: continue
                        val nextOffset = offsetCurve(next, transition.value, side) ?: continue
                        offsetIntersections(previousOffset, nextOffset).forEach { center ->
                            val firstPoint = tangentPoint(previous, center) ?: return@forEach
                            val secondPoint = tangentPoint(next, center) ?: return@forEach
                            val firstDistance = cornerCurveDistance(previous, firstPoint) ?: return@forEach
                            val secondDistance = cornerCurveDistance(next, secondPoint) ?: return@forEach
                            val firstRemaining = previousLength - firstDistance
                            // Both tangent points must lie strictly inside their curves, more than
                            // 1e-7 from either end.
                            if (!(firstRemaining > 1e-7 &&
                                    secondDistance > 1e-7 &&
                                    firstDistance > 1e-7 &&
                                    secondDistance < nextLength - 1e-7)
                            ) return@forEach
                            add(
                                Candidate(
                                    center = center,
                                    first = firstPoint,
                                    second = secondPoint,
                                    score = firstRemaining + secondDistance
                                )
                            )
                        }
                    }
                }
                val candidate = candidates.minByOrNull { it.score } ?: return null
                val firstTangent = cornerCurveTangent(previous, candidate.first) ?: return null
                val firstRadius = candidate.first - candidate.center
                // A negative cross product of the radius vector and the travel direction makes the
                // fillet clockwise.
                ResolvedCorner(
                    first = candidate.first,
                    second = candidate.second,
                    center = candidate.center,
                    clockwise = firstRadius.cross(firstTangent) < 0.0
                )
            }
        }
    }

    /**
     * The leg must be shorter than both curves by more than 1e-8. With a leg of 2 on (0,0)→(10,0)
     * and (10,0)→(10,10), the cut runs from (8, 0) to (10, 2).
     */
    private fun chamfer(
        previousLength: Double,
        nextLength: Double,
        previous: CornerCurve,
        next: CornerCurve,
        distance: Double
    ): ResolvedCorner? {
        if (distance >= previousLength - 1e-8 || distance >= nextLength - 1e-8) return null
        val first = cornerCurvePoint(previous, previousLength - distance) ?: return null
        val second = cornerCurvePoint(next, distance) ?: return null
        return ResolvedCorner(first, second)
    }

    /**
     * Returns infinity when a point cannot be placed, which the bisection treats as too long.
     */
    private fun chord(
        previous: CornerCurve,
        previousLength: Double,
        next: CornerCurve,
        distance: Double
    ): Double {
        val first = cornerCurvePoint(previous, previousLength - distance)
            ?: return Double.POSITIVE_INFINITY
        val second = cornerCurvePoint(next, distance) ?: return Double.POSITIVE_INFINITY
        return (second - first).length
    }

    /**
     * Keeps an arc's centre and direction, so only its extent changes.
     */
    private fun cornerCurveWithEnd(
        curve: CornerCurve,
        end: CornerVector
    ): CornerCurve = when (curve) {
        is CornerCurve.Line -> CornerCurve.Line(curve.start, end)
        is CornerCurve.Arc -> CornerCurve.Arc(curve.start, end, curve.center, curve.clockwise)
    }

    private fun cornerCurveWithStart(
        curve: CornerCurve,
        start: CornerVector
    ): CornerCurve = when (curve) {
        is CornerCurve.Line -> CornerCurve.Line(start, curve.end)
        is CornerCurve.Arc -> CornerCurve.Arc(start, curve.end, curve.center, curve.clockwise)
    }

    /**
     * A line becomes one point at its end. An arc becomes max(ceil(length/2), ceil(3·degrees), 20)
     * points, capped at 2000, e.g. 270 points for a 90-degree arc of radius 2. Each point copies
     * the template's feed, line and other attributes, sits at the junction's off-plane value, and
     * is tagged as linear or as an arc with its centre.
     */
    private fun sampleCornerCurve(
        curve: CornerCurve,
        template: PathPoint,
        plane: MotionPlaneGeometry.Plane,
        offAxis: Double
    ): List<PathPoint> {
        val length = cornerCurveLength(curve)
        val count = when (curve) {
            is CornerCurve.Line -> 1
            is CornerCurve.Arc -> {
                val sweepDegrees = abs(
                    directedSweep(curve.start, curve.end, curve.center, curve.clockwise)
                ) * 180.0 / PI
                max(
                    max(ceil(length / 2.0).toInt(), ceil(sweepDegrees * 3.0).toInt()),
                    20
                ).coerceAtMost(2000)
            }
        }
        val arc = curve as? CornerCurve.Arc
        val axisCenter = arc?.let {
            MotionPlaneGeometry.pointFromPlane(it.center.u, it.center.v, offAxis, plane)
        }
        return (1..count).map { step ->
            val synthetic = cornerCurvePoint(curve, step * length / count) ?: curve.end
            val world = MotionPlaneGeometry.pointFromPlane(synthetic.u, synthetic.v, offAxis, plane)
            template.copy(
                x = world.x.toFloat(),
                y = world.y.toFloat(),
                z = world.z.toFloat(),
                motionKind = if (arc != null) PathMotionKind.ARC else PathMotionKind.LINEAR,
                arcCenterX = axisCenter?.x?.toFloat(),
                arcCenterY = axisCenter?.y?.toFloat(),
                arcCenterZ = axisCenter?.z?.toFloat(),
                arcClockwise = arc?.clockwise ?: false,
                arcPlane = if (arc != null) plane else null,
                isHelix = false
            )
        }
    }

    /**
     * Works in the cycle's local frame, where z is the drilling axis. Each repetition rapids to
     * the new XY at the current height, rapids to R, then runs the moves for its code. The final
     * position is returned in machine coordinates, so the caller continues from it. A K of 0 or
     * less performs no repetition, and a fractional K is truncated.
     */
    private fun lowerMillingCycle(
        points: MutableList<PathPoint>,
        start: MotionPlaneGeometry.Point3,
        cycle: MillingCycleState,
        positionWords: Map<String, Float>,
        resolvePosition: (MotionPlaneGeometry.Point3) -> MotionPlaneGeometry.Point3,
        returnToInitialPlane: Boolean,
        lineNumber: Int,
        modalFeedRate: Float,
        modalSpindleSpeed: Float,
        variables: Map<String, Double>,
        coordinateTransform: CoordinateTransform,
        feedPerRevolution: Boolean,
        toolCompensationState: ToolCompensationState,
        maximumGeneratedPathPointCount: Int
    ): MotionPlaneGeometry.Point3 {
        var position = cycle.frame.toLocal(start)

        // Every cycle move after the two positioning rapids goes through emit, which also updates
        // position for the next move.
        fun emit(
            target: MotionPlaneGeometry.Point3,
            rapid: Boolean,
            feed: Float = modalFeedRate,
            dwellSeconds: Float = 0f
        ) {
            position = target
            appendPoint(
                points,
                toPathPoint(coordinateTransform.apply(
                    ToolCompensationResolver.applyLengthCompensation(
                        cycle.frame.toMachine(target),
                        toolCompensationState
                    )
                ),
                    rapid = rapid,
                    sourceLine = lineNumber,
                    feedRate = feed,
                    spindleSpeed = modalSpindleSpeed,
                    variables = variables,
                    dwellSeconds = dwellSeconds,
                    feedPerRevolution = feedPerRevolution,
                    modalFeedRate = modalFeedRate
                ),
                maximumGeneratedPathPointCount
            )
        }

        fun dwellIfRequested() {
            if (cycle.dwellMilliseconds > 0.0) {
                emit(
                    target = position,
                    rapid = false,
                    feed = 0f,
                    dwellSeconds = (cycle.dwellMilliseconds / 1_000.0).toFloat()
                )
            }
        }

        val occurrenceCount = positionWords["K"]?.toInt()?.coerceAtLeast(0) ?: 1
        repeat(occurrenceCount) {
            // resolvePosition works in machine coordinates, so the local position is converted out
            // and the result converted back.
            val targetInCycleFrame =
                cycle.frame.toLocal(resolvePosition(cycle.frame.toMachine(position)))
            val cycleX = targetInCycleFrame.x
            val cycleY = targetInCycleFrame.y

            position = MotionPlaneGeometry.Point3(cycleX, cycleY, position.z)
            appendPoint(
                points,
                toPathPoint(coordinateTransform.apply(
                    ToolCompensationResolver.applyLengthCompensation(
                        cycle.frame.toMachine(position),
                        toolCompensationState
                    )
                ),
                    rapid = true,
                    sourceLine = lineNumber,
                    feedRate = modalFeedRate,
                    spindleSpeed = modalSpindleSpeed,
                    variables = variables,
                    feedPerRevolution = feedPerRevolution
                ),
                maximumGeneratedPathPointCount
            )

            position = MotionPlaneGeometry.Point3(cycleX, cycleY, cycle.r)
            appendPoint(
                points,
                toPathPoint(coordinateTransform.apply(
                    ToolCompensationResolver.applyLengthCompensation(
                        cycle.frame.toMachine(position),
                        toolCompensationState
                    )
                ),
                    rapid = true,
                    sourceLine = lineNumber,
                    feedRate = modalFeedRate,
                    spindleSpeed = modalSpindleSpeed,
                    variables = variables,
                    feedPerRevolution = feedPerRevolution
                ),
                maximumGeneratedPathPointCount
            )

            when (cycle.code) {
                81 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = true
                    )
                }

                82 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    dwellIfRequested()
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = true
                    )
                }

                // Peck drilling: G83 retracts to R between pecks, G73 only backs off slightly.
                73, 83 -> {
                    // With r 2, depth −10 and peck 3, the direction is −1 and the peck bottoms are
                    // −1, −4, −7 and −10; the last step is clamped to the depth.
                    val travelDirection = if (cycle.depth >= cycle.r) 1.0 else -1.0
                    // Peck must be set for G73/G83; a null peck throws here. The sign is dropped
                    // because direction comes from travelDirection. A zero peck drills to depth in
                    // one pass.
                    val peckDepth = abs(cycle.peck!!).takeIf { it > 0.0 } ?: abs(cycle.depth - cycle.r)
                    var peckBottom = cycle.r

                    fun notAtBottom(value: Double): Boolean =
                        if (travelDirection > 0.0) value < cycle.depth else value > cycle.depth

                    while (notAtBottom(peckBottom)) {
                        peckBottom = (
                            peckBottom + travelDirection * peckDepth
                            ).let { next ->
                                if (travelDirection > 0.0) min(next, cycle.depth) else max(next, cycle.depth)
                            }
                        emit(
                            target = MotionPlaneGeometry.Point3(
                                cycleX,
                                cycleY,
                                peckBottom
                            ),
                            rapid = false,
                            feed = cycle.feed
                        )
                        if (notAtBottom(peckBottom)) {
                            if (cycle.code == 83) {
                                emit(
                                    target = cycle.rPoint(cycleX, cycleY),
                                    rapid = true
                                )
                                // G83 rapids back to R and then down to 2 short of the last
                                // bottom, never beyond R: after the bottom at −1 with r 2, it
                                // stops at 1.
                                val retractedOpenPeck = (
                                    if (travelDirection > 0.0) {
                                        max(peckBottom - 2.0, cycle.r)
                                    } else {
                                        min(peckBottom + 2.0, cycle.r)
                                    }
                                    )
                                emit(
                                    target = MotionPlaneGeometry.Point3(
                                        cycleX,
                                        cycleY,
                                        retractedOpenPeck
                                    ),
                                    rapid = true
                                )
                            } else {
                                // G73 backs off by 2, or by the peck depth if that is smaller,
                                // without returning to R: from −1 it retracts to 1.
                                val retractedPeck = peckBottom - travelDirection * min(
                                    2.0,
                                    peckDepth
                                )
                                emit(
                                    target = MotionPlaneGeometry.Point3(
                                        cycleX,
                                        cycleY,
                                        retractedPeck
                                    ),
                                    rapid = true
                                )
                            }
                        }
                    }
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = true
                    )
                }

                84 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    dwellIfRequested()
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = false,
                        feed = cycle.feed
                    )
                }

                85 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = false,
                        feed = cycle.feed
                    )
                }

                86 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = true
                    )
                }

                76 -> {
                    emit(
                        target = cycle.bottomPoint(cycleX, cycleY),
                        rapid = false,
                        feed = cycle.feed
                    )
                    dwellIfRequested()
                    // G76 shifts sideways along local X by the peck value at the bottom, retracts
                    // at that shifted position to the initial level or to R, then moves back to
                    // the hole's X at the return level.
                    emit(
                        target = MotionPlaneGeometry.Point3(
                            cycleX + abs(cycle.peck!!),
                            cycleY,
                            position.z
                        ),
                        rapid = true
                    )
                    emit(
                        target = MotionPlaneGeometry.Point3(
                            position.x,
                            position.y,
                            if (returnToInitialPlane) {
                                cycle.initialDrillingCoordinate
                            } else {
                                cycle.r
                            }
                        ),
                        rapid = true
                    )
                    emit(
                        target = cycle.returnPoint(
                            cycleX,
                            cycleY,
                            returnToInitialPlane
                        ),
                        rapid = true
                    )
                }

                else -> Unit
            }
        }

        // Converted back to machine coordinates for the caller's current position.
        return cycle.frame.toMachine(position)
    }

    private fun MillingCycleState.bottomPoint(
        x: Double,
        y: Double
    ): MotionPlaneGeometry.Point3 =
        MotionPlaneGeometry.Point3(x, y, depth)

    private fun MillingCycleState.rPoint(x: Double, y: Double): MotionPlaneGeometry.Point3 =
        MotionPlaneGeometry.Point3(x, y, r)

    private fun MillingCycleState.returnPoint(
        x: Double,
        y: Double,
        returnToInitialPlane: Boolean
    ): MotionPlaneGeometry.Point3 =
        MotionPlaneGeometry.Point3(
            x = x,
            y = y,
            z = if (returnToInitialPlane) initialDrillingCoordinate else r
        )

    /**
     * Maps each controller and machine type pair to exactly one CncSystem.
     */
    private fun cncSystem(controller: Controller, machineType: MachineType): CncSystem =
        when (controller) {
            Controller.FANUC -> {
                if (machineType == MachineType.TURNING) {
                    CncSystem.FANUC_TURNING
                } else {
                    CncSystem.FANUC_MILLING
                }
            }
            Controller.SIEMENS -> {
                if (machineType == MachineType.TURNING) {
                    CncSystem.SIEMENS_TURNING
                } else {
                    CncSystem.SIEMENS_MILLING
                }
            }
        }

    private fun centerFromIJK(
        position: MotionPlaneGeometry.Point3,
        i: Double,
        j: Double,
        k: Double,
        plane: MotionPlaneGeometry.Plane,
        machineType: MachineType
    ): MotionPlaneGeometry.Point3 =
        if (machineType == MachineType.TURNING &&
            plane == MotionPlaneGeometry.Plane.XZ
        ) {
            MotionPlaneGeometry.Point3(
                x = position.x + 2.0 * i,
                y = position.y + j,
                z = position.z + k
            )
        } else {
            MotionPlaneGeometry.centerFromIJK(position, i, j, k)
        }

    /**
     * Finds the expression after the address and evaluates it with already normalized variable
     * names; evaluator errors propagate to the caller, which turns them into null.
     */
    private fun expressionAddressValue(
        text: String,
        address: String,
        variables: Map<String, Double>,
        cncSystem: CncSystem,
        lineNumber: Int
    ): Float? {
        val expression = AddressExpressionScanner.find(
            text = text,
            wantedLetter = address
        )?.value ?: return null
        return ExpressionEvaluator(
            variables = variables,
            system = cncSystem,
            variablesAreNormalized = true
        ).evaluate(
            expression = expression,
            lineNumber = lineNumber
        ).toFloat()
    }

    /**
     * Known addresses reuse a precompiled pattern; any other address compiles a new pattern on
     * each call.
     */
    private fun namedAddressMatch(text: String, address: String): MatchResult? =
        (assignedAddressPatterns[address.uppercase(Locale.ROOT)]
            ?: Regex(
                pattern = "(?<![A-Z_])$address\\s*=\\s*(#\\d+|R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)",
                option = RegexOption.IGNORE_CASE
            )).find(text)

    /**
     * Numeric tokens are parsed directly; other tokens, such as "R1" or a name, are looked up in
     * variables by upper-cased name, and an unknown name gives null. No unit scaling is applied.
     */
    private fun namedAddressValue(
        text: String,
        address: String,
        variables: Map<String, Double>
    ): Float? {
        val token = namedAddressMatch(text, address)?.groupValues?.get(1) ?: return null
        return token.toFloatOrNull()
            ?: variables[token.uppercase(Locale.ROOT)]?.toFloat()
    }

    /**
     * Returns the raw IC() value; the caller applies unit scaling.
     */
    private fun siemensIncrementalAxisValue(
        text: String,
        address: String,
        variables: Map<String, Double>
    ): Float? {
        val pattern = incrementalAddressPatterns[address.uppercase(Locale.ROOT)] ?: Regex(
            pattern = "(?<![A-Z_])$address\\s*=\\s*IC\\s*\\(\\s*(R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)\\s*\\)",
            option = RegexOption.IGNORE_CASE
        )
        val match = pattern.find(text) ?: return null
        val token = match.groupValues[1]
        return token.toFloatOrNull() ?: variables[token.uppercase(Locale.ROOT)]?.toFloat()
    }

    private fun arcGeometryInput(
        text: String,
        variables: Map<String, Double>,
        system: CncSystem,
        lineNumber: Int,
        inputUnitScale: Double
    ): ArcGeometryInput {
        // Only address words matter here; the radius word is evaluated as an expression and scaled
        // by the input unit factor.
        val addressWords = CommonWordParser()
            .parseWords(text)
            .filter { it.kind is CommonWordParser.Kind.Address }
        // The radius comes from a CR word first; otherwise from an R word that does not start an RP word.
        val radiusWord = addressWords.firstOrNull { (it.kind as CommonWordParser.Kind.Address).letter.equals("CR", ignoreCase = true) }
            ?: addressWords.firstOrNull { word ->
                val kind = word.kind as CommonWordParser.Kind.Address
                // An R word whose text starts with "RP" belongs to the polar radius and is not
                // taken as the arc radius.
                kind.letter.equals("R", ignoreCase = true) &&
                    !text.regionMatches(word.start, "RP", 0, 2, ignoreCase = true)
            }
        val radius = radiusWord?.let { word ->
            val raw = (word.kind as CommonWordParser.Kind.Address).value ?: return@let null
            // An evaluation error or a non-finite value leaves the radius null, so the arc falls
            // back to I/J/K or is rejected.
            runCatching {
                ExpressionEvaluator(variables, system, true)
                    .evaluate(raw, lineNumber)
                    .toFloat() * inputUnitScale.toFloat()
            }.getOrNull()?.takeIf { it.isFinite() }
        }
        // Any I, J or K address marks the arc as centre-based, even with a zero value.
        val hasCenterOffset = addressWords.any { (it.kind as CommonWordParser.Kind.Address).letter in setOf("I", "J", "K") }
        return ArcGeometryInput(hasCenterOffset, radiusWord != null, radius)
    }

    /**
     * Reads a single token for the address, or a variable's value by upper-cased name; no unit
     * conversion happens here.
     */
    private fun dwellDurationSecondsRaw(
        text: String,
        variables: Map<String, Double>,
        address: String
    ): Float? {
        val token = address.uppercase()
        val regex = addressTokenPatterns[token] ?: Regex("\\b$address\\s*=?\\s*(#\\d+|R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)", RegexOption.IGNORE_CASE)
        val match = regex.find(text) ?: return null
        val value = match.groupValues[1]
        return value.toFloatOrNull() ?: variables[value.uppercase()]?.toFloat()
    }

    /**
     * FANUC P is divided by 1000, so P1000 gives 1.0 s, while FANUC X and every Siemens word are
     * used unconverted; Siemens checks F, then X, then P.
     */
    private fun dwellDurationSeconds(
        text: String,
        controller: Controller,
        variables: Map<String, Double>
    ): Float? = when (controller) {
        Controller.FANUC -> dwellDurationSecondsRaw(text, variables, "P")
            ?.let { it / 1_000f }
            ?: dwellDurationSecondsRaw(text, variables, "X")
        Controller.SIEMENS -> dwellDurationSecondsRaw(text, variables, "F")
            ?: dwellDurationSecondsRaw(text, variables, "X")
            ?: dwellDurationSecondsRaw(text, variables, "P")
    }

    /**
     * Returns null when arcMetrics rejects the geometry or when the end lies more than 0.001 off
     * the start radius. The default count is max(ceil(length/2), 2, ceil(3·degrees), 20), capped
     * at 2000, so a 90-degree arc of length 15.7 gets 270 segments. A custom step gives the larger
     * of ceil(length/step), with the step clamped to 0.05..50, and max(ceil(2·degrees), 20),
     * capped at 50000. A step of 0.1 on the same arc gives 180.
     */
    private fun interpolateArc(
        start: MotionPlaneGeometry.Point3,
        end: MotionPlaneGeometry.Point3,
        center: MotionPlaneGeometry.Point3,
        clockwise: Boolean,
        plane: MotionPlaneGeometry.Plane,
        rapid: Boolean,
        xProgramScale: Double,
        sourceLine: Int,
        feedRate: Float,
        spindleSpeed: Float,
        variables: Map<String, Double>,
        customArcStepLengthMm: Double?,
        coordinateTransform: CoordinateTransform,
        feedPerRevolution: Boolean,
        additionalTurns: Int = 0,
        constantSurfaceSpeed: Boolean = false,
        spindleSpeedLimit: Float? = null,
        machineType: MachineType = MachineType.MILLING,
        modalFeedRate: Float = feedRate
    ): List<PathPoint>? {
        val metrics = MotionPlaneGeometry.arcMetrics(
            start = start,
            end = end,
            center = center,
            clockwise = clockwise,
            plane = plane,
            additionalTurns = additionalTurns,
            xProgramScale = xProgramScale
        ) ?: return null
        val endRadius = hypot(metrics.end.u - metrics.center.u, metrics.end.v - metrics.center.v)
        if (abs(metrics.radius - endRadius) > 0.001) return null
        val startAngle = atan2(metrics.start.v - metrics.center.v, metrics.start.u - metrics.center.u)
        val angleDegrees = abs(metrics.sweep) * 180.0 / PI
        val segments = customArcStepLengthMm?.let { step ->
            val minSegments = max(ceil(angleDegrees.times(2.0)).toInt(), 20)
            val maxSegments = 50_000
            val requested = ceil(metrics.arcLength / step.coerceIn(0.05, 50.0)).toInt()
                .coerceIn(2, maxSegments)
            max(minSegments, requested).coerceAtMost(maxSegments)
        } ?: min(
            max(max(ceil(metrics.arcLength / 2.0).toInt(), 2), max(ceil(angleDegrees.times(3.0)).toInt(), 20)),
            2_000
        )
        val polarCenter = coordinateTransform.apply(center)
        // When reversesWinding reports that the transform flips the plane's winding, the stored
        // direction is flipped to match the transformed path.
        val polarClockwise = clockwise xor coordinateTransform.reversesWinding(plane)
        val isHelical = abs(metrics.offEnd - metrics.offStart) > 1e-6
        return (1..segments).map { index ->
            if (index == segments) {
                val transformedEnd = coordinateTransform.apply(end)
                toPathPoint(
                    transformedEnd,
                    rapid,
                    sourceLine,
                    feedRate,
                    effectiveSpindleSpeed(constantSurfaceSpeed, machineType, spindleSpeed, spindleSpeedLimit, transformedEnd),
                    variables,
                    feedPerRevolution = feedPerRevolution,
                    motionKind = PathMotionKind.ARC,
                    arcCenter = polarCenter,
                    arcClockwise = polarClockwise,
                    arcPlane = plane,
                    isHelix = isHelical,
                    isExecutionStepEndpoint = true,
                    modalFeedRate = modalFeedRate
                )
            } else {
                val t = index.toDouble() / segments
                val angle = startAngle + metrics.sweep * t
                // The off-plane coordinate moves linearly with t, so an arc with different start
                // and end heights becomes a helix.
                val transformedPoint = coordinateTransform.apply(MotionPlaneGeometry.pointFromPlane(
                    metrics.center.u + cos(angle) * metrics.radius,
                    metrics.center.v + sin(angle) * metrics.radius,
                    metrics.offStart + (metrics.offEnd - metrics.offStart) * t,
                    plane,
                    xProgramScale
                ))
                toPathPoint(
                    transformedPoint,
                    rapid,
                    sourceLine,
                    feedRate,
                    effectiveSpindleSpeed(constantSurfaceSpeed, machineType, spindleSpeed, spindleSpeedLimit, transformedPoint),
                    variables,
                    feedPerRevolution = feedPerRevolution,
                    motionKind = PathMotionKind.ARC,
                    arcCenter = polarCenter,
                    arcClockwise = polarClockwise,
                    arcPlane = plane,
                    isHelix = isHelical,
                    isExecutionStepEndpoint = false,
                    modalFeedRate = modalFeedRate
                )
            }
        }
    }

    /**
     * With constant surface speed on a turning machine the spindle speed
     * follows the radius (|X|) of each interpolated point, capped by the
     * speed limit when one is set.
     */
    private fun effectiveSpindleSpeed(
        constantSurfaceSpeed: Boolean,
        machineType: MachineType,
        baseRpm: Float,
        limitRpm: Float?,
        point: MotionPlaneGeometry.Point3
    ): Float {
        if (!constantSurfaceSpeed || machineType != MachineType.TURNING) return baseRpm
        val radius = abs(point.x)
        return if (radius <= 1e-6) {
            limitRpm ?: baseRpm
        } else {
            val speed = (baseRpm * 1000.0 / (radius * PI)).toFloat()
            if (limitRpm != null) min(speed, limitRpm) else speed
        }
    }

    /**
     * Feed is stored as 0 for rapid and dwell points, while modalFeedRate keeps the modal value.
     * By default a point is a program coordinate exactly when it is an execution-step endpoint.
     */
    private fun toPathPoint(
        point: MotionPlaneGeometry.Point3,
        rapid: Boolean,
        sourceLine: Int,
        feedRate: Float,
        spindleSpeed: Float,
        variables: Map<String, Double>,
        dwellSeconds: Float = 0f,
        feedPerRevolution: Boolean = false,
        motionKind: PathMotionKind = PathMotionKind.LINEAR,
        arcCenter: MotionPlaneGeometry.Point3? = null,
        arcClockwise: Boolean = false,
        arcPlane: MotionPlaneGeometry.Plane? = null,
        isHelix: Boolean = false,
        isExecutionStepEndpoint: Boolean = true,
        isProgramCoordinatePoint: Boolean = isExecutionStepEndpoint,
        modalFeedRate: Float = feedRate
    ): PathPoint = PathPoint(
        point.x.toFloat(),
        point.y.toFloat(),
        rapid,
        point.z.toFloat(),
        sourceLine,
        if (rapid || dwellSeconds > 0f) 0f else feedRate,
        spindleSpeed,
        variables,
        dwellSeconds,
        feedPerRevolution,
        motionKind = motionKind,
        arcCenterX = arcCenter?.x?.toFloat(),
        arcCenterY = arcCenter?.y?.toFloat(),
        arcCenterZ = arcCenter?.z?.toFloat(),
        arcClockwise = arcClockwise,
        arcPlane = arcPlane,
        isHelix = isHelix,
        isExecutionStepEndpoint = isExecutionStepEndpoint,
        isProgramCoordinatePoint = isProgramCoordinatePoint,
        modalFeedRate = modalFeedRate
    )

    /**
     * Drops a point that lies within 1e-5 of the last point on all three axes, unless it is a
     * dwell or preserveZeroDistance is set; with that flag, a duplicate is kept but marked as not
     * a program coordinate.
     */
    private fun appendPoint(
        points: MutableList<PathPoint>,
        next: PathPoint,
        maximumGeneratedPathPointCount: Int,
        preserveZeroDistance: Boolean = false
    ) {
        val previous = points.lastOrNull()
        val duplicateXyz = previous != null &&
            abs(previous.x - next.x) <= 0.00001f &&
            abs(previous.y - next.y) <= 0.00001f &&
            abs(previous.z - next.z) <= 0.00001f
        if (preserveZeroDistance || next.dwellSeconds > 0f || previous == null ||
            abs(previous.x - next.x) > 0.00001f ||
            abs(previous.y - next.y) > 0.00001f ||
            abs(previous.z - next.z) > 0.00001f
        ) {
            points += if (preserveZeroDistance && duplicateXyz) next.copy(isProgramCoordinatePoint = false) else next
        }
    }

    /**
     * THREE_D mixes all three axes into one oblique view: the point (1, 1, 0) maps to (0, 0.7071)
     * and (1, 0, 0) to (0.7071, 0.3536). The other projections drop one axis.
     */
    fun project(point: PathPoint, projection: PathProjection): Pair<Float, Float> = when (projection) {
        PathProjection.THREE_D -> (point.x - point.y) * 0.7071068f to
            (point.z + (point.x + point.y) * 0.3535534f)
        PathProjection.XY -> point.x to point.y
        PathProjection.XZ -> point.x to point.z
        PathProjection.YZ -> point.y to point.z
    }

    /**
     * Returns [minX, minY, maxX, maxY] in projected coordinates, with (0, 0, 1, 1) for an empty
     * list. Only the maxima are floored at 1, so points within −5..0 give a maxX of 1 while minX
     * stays −5.
     */
    fun bounds(
        points: List<PathPoint>,
        projection: PathProjection = PathProjection.XY
    ): FloatArray {
        if (points.isEmpty()) return floatArrayOf(0f, 0f, 1f, 1f)
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        for (point in points) {
            val (x, y) = project(point, projection)
            minX = min(minX, x)
            minY = min(minY, y)
            maxX = max(maxX, x)
            maxY = max(maxY, y)
        }
        return floatArrayOf(minX, minY, max(1f, maxX), max(1f, maxY))
    }

    /**
     * Thinned points, plus steps whose pointIndex has been remapped into the thinned list.
     */
    private data class AdaptedPath(
        val points: List<PathPoint>,
        val executionSteps: List<ResolvedExecutionStep>
    )

    private data class ArcGeometryInput(
        val hasIJK: Boolean,
        val hasExplicitRadius: Boolean,
        val radius: Float?
    )

    /**
     * Coordinates within the transition plane, as returned by planeCoordinates; all corner
     * geometry is solved in this 2D space.
     */
    private data class CornerVector(
        val u: Double,
        val v: Double
    ) {
        val length: Double get() = hypot(u, v)

        // Null when the vector is too short to have a usable direction.
        val normalized: CornerVector?
            get() = length.takeIf { it > 1e-9 }?.let { times(1.0 / it) }

        /**
         * Rotates the vector 90 degrees counter-clockwise, which in (u, v) is the left side of
         * travel.
         */
        val leftNormal: CornerVector get() = CornerVector(-v, u)

        operator fun plus(other: CornerVector) = CornerVector(u + other.u, v + other.v)
        operator fun minus(other: CornerVector) = CornerVector(u - other.u, v - other.v)
        operator fun times(scale: Double) = CornerVector(u * scale, v * scale)
        infix fun dot(other: CornerVector) = u * other.u + v * other.v
        /**
         * Positive when other points counter-clockwise of this vector; used for parallel tests and
         * for the turning direction.
         */
        infix fun cross(other: CornerVector) = u * other.v - v * other.u
    }

    /**
     * Corner geometry in plane coordinates; an arc's direction comes from clockwise and is
     * resolved by directedSweep.
     */
    private sealed class CornerCurve {
        abstract val start: CornerVector
        abstract val end: CornerVector

        data class Line(
            override val start: CornerVector,
            override val end: CornerVector
        ) : CornerCurve()

        data class Arc(
            override val start: CornerVector,
            override val end: CornerVector,
            val center: CornerVector,
            val clockwise: Boolean
        ) : CornerCurve()
    }

    /**
     * value is already scaled by the input unit factor; plane is the active plane when the block
     * was read.
     */
    private data class CornerTransition(
        val kind: CornerKind,
        val value: Double,
        val plane: Plane
    )

    /* Current fixed-cycle frame. XY is local code; XZ maps Z/X/Y to X/Y/Z;
     * YZ maps Z/X/Y to Y/Z/X. */
    private data class MillingCycleFrame(val plane: Plane) {
        /**
         * Address that positions the hole along the cycle's local x axis; the table follows the
         * axis order of toLocal.
         */
        val localXAddress: String
            get() = when (plane) {
                Plane.XY -> "X"
                Plane.XZ -> "Z"
                Plane.YZ -> "Y"
            }

        val localYAddress: String
            get() = when (plane) {
                Plane.XY -> "Y"
                Plane.XZ -> "X"
                Plane.YZ -> "Z"
            }

        val drillingAddress: String
            get() = when (plane) {
                Plane.XY -> "Z"
                Plane.XZ -> "Y"
                Plane.YZ -> "X"
            }

        /**
         * toLocal and toMachine are inverses: in XZ, toLocal(1, 2, 3) is (3, 1, 2), and
         * toMachine(3, 1, 2) gives back (1, 2, 3).
         */
        fun toLocal(point: Point3): Point3 = when (plane) {
            Plane.XY -> point
            Plane.XZ -> Point3(point.z, point.x, point.y)
            Plane.YZ -> Point3(point.y, point.z, point.x)
        }

        fun toMachine(point: Point3): Point3 = when (plane) {
            Plane.XY -> point
            Plane.XZ -> Point3(point.y, point.z, point.x)
            Plane.YZ -> Point3(point.z, point.x, point.y)
        }
    }

    /* Parameters of the active milling cycle. */
    private data class MillingCycleState(
        val code: Int,
        val r: Double,
        val depth: Double,
        val peck: Double?,
        val dwellMilliseconds: Double,
        val feed: Float,
        val initialDrillingCoordinate: Double,
        val frame: MillingCycleFrame
    )

    /**
     * A null center means a straight chamfer bridge; otherwise the bridge is an arc from first to
     * second.
     */
    private data class ResolvedCorner(
        val first: CornerVector,
        val second: CornerVector,
        val center: CornerVector? = null,
        val clockwise: Boolean = false,
    )

    /**
     * executionIndices holds each index from lines and boundaries once, in ascending order.
     */
    private data class ResolvedExecutionGrouping(
        val linesByExecution: Map<Int, List<ControlFlowExecutor.ExecutedLine>>,
        val boundariesByExecution: Map<Int, ControlFlowExecutor.LineBoundary>,
        val executionIndices: List<Int>,
    )

    /**
     * One executed block as fed to the geometry pass; number is used for suppression and tracing,
     * and playbackLineNumber for diagnostics, corners and points.
     */
    private data class SourceLine(
        val number: Int,
        val displayLineNumber: Int?,
        val executionIndex: Int,
        val text: String,
        val variables: Map<String, Double>,
        val isVariableAssignment: Boolean,
        val isControlFlowBoundary: Boolean,
        val sourceProgramName: String?,
    ) {
        // Uses the display line number when present, otherwise the source line number.
        val playbackLineNumber: Int
            get() = displayLineNumber ?: number
    }

    /**
     * Curves shifted by the fillet radius, whose intersections are the candidate fillet centres;
     * Line.direction is a unit vector.
     */
    private sealed class OffsetCurve {
        data class Line(val point: CornerVector, val direction: CornerVector) : OffsetCurve()
        data class Circle(val center: CornerVector, val radius: Double) : OffsetCurve()
    }
}
