package com.torrotix.android.simulation

import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.parser.common.CommonLineParser
import com.torrotix.android.parser.common.NcTextNormalizer
import com.torrotix.android.parser.execution.ControlFlowCoverageResolver
import com.torrotix.android.parser.execution.ControlFlowExecutor
import com.torrotix.android.parser.execution.ExpressionEvaluator
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.parser.instructions.CustomInstructionResolver
import com.torrotix.android.parser.instructions.CustomMappingStatus
import com.torrotix.android.parser.validation.CncDiagnosticSeverity
import com.torrotix.android.parser.validation.CncDiagnosticSource
import com.torrotix.android.parser.validation.CncPreflightValidator
import java.util.concurrent.CancellationException

object BasicGCodeAnalyzer {
    // 列表内容在首次访问时才生成，避免未使用的轨迹数据提前计算。
    private class DeferredList<T>(producer: () -> List<T>) : AbstractList<T>() {
        /**
         * The producer runs at most once, even when several threads read the list for the first
         * time at the same moment.
         */
        private val values by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { producer() }

        override val size: Int
            get() = values.size

        override fun get(index: Int): T = values[index]
    }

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
        // This throws instead of returning, so a cancel check ends the whole analysis at that
        // point.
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
            // A single rapid point at 0,0 is used as the fallback path when analysis stops early.
            // When start axes are required, the fallback is empty.
            listOf(
                PathPoint(
                    x = 0f,
                    y = 0f,
                    isRapid = true,
                ),
            )
        } else {
            emptyList()
        }
        val cncSystem = cncSystem(controller, machineType)
        val customMappingResults = CustomInstructionResolver.normalizeProgram(
            source = source,
            target = cncSystem,
            instructions = customInstructions,
        )
        // Axis aliases are rewritten only for milling machines that have a mapping profile. Every
        // other case keeps the custom-mapped text unchanged.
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
        val normalizedProgramLines = NcTextNormalizer().normalize(
            source = axisMappingNormalizedSource,
            controller = controller,
        )
        // Parsing and coverage both use this trimmed line list, so their line numbers match.
        val normalizedLines = prefixThroughProgramEnd(normalizedProgramLines)
        val parser = CommonLineParser()
        val parsedLines = normalizedLines.map(parser::parse)
        // Statuses other than these four produce no diagnostic.
        val customCompileDiagnostics = customMappingResults.second.mapNotNull { mapping ->
            when (mapping.status) {
                CustomMappingStatus.DISABLED -> Diagnostic(
                    line = mapping.line,
                    level = DiagnosticLevel.WARNING,
                    text = "自定义指令映射已停用：${mapping.sourceCode.orEmpty()}",
                    id = "CUSTOM_MAPPING_DISABLED",
                )

                CustomMappingStatus.CONFLICT -> Diagnostic(
                    line = mapping.line,
                    level = DiagnosticLevel.ERROR,
                    text = "自定义指令映射冲突：${mapping.sourceCode.orEmpty()}",
                    id = "CUSTOM_MAPPING_CONFLICT",
                )

                CustomMappingStatus.CYCLE -> Diagnostic(
                    line = mapping.line,
                    level = DiagnosticLevel.ERROR,
                    text = "自定义指令映射形成循环：${mapping.sourceCode.orEmpty()}",
                    id = "CUSTOM_MAPPING_CYCLE",
                )

                CustomMappingStatus.TARGET_UNSUPPORTED -> Diagnostic(
                    line = mapping.line,
                    level = DiagnosticLevel.ERROR,
                    text = "自定义指令映射目标不受支持：${mapping.targetCode.orEmpty()}",
                    id = "CUSTOM_MAPPING_TARGET_UNSUPPORTED",
                )

                else -> null
            }
        }
        // Subprograms only get custom instruction mapping. Axis aliases and text normalization are
        // applied to the main program only.
        val normalizedSubprogramSources = subprogramSources.mapValues { (_, text) ->
            CustomInstructionResolver.normalizeProgram(
                source = text,
                target = cncSystem,
                instructions = customInstructions,
            ).first
        }
        // Execution failures are captured here and not thrown yet, so preflight validation below
        // can still run and report its own errors first.
        val executionAttempt = runCatching {
            // The executor runs the alias-mapped source text, not the normalized and trimmed lines
            // used for coverage and parsing.
            ControlFlowExecutor(
                controller = cncSystem,
                maximumExecutedBlocks = maximumExecutedBlockCount,
            ).execute(
                source = axisMappingNormalizedSource,
                initialVariables = initialVariables,
                subprogramSources = normalizedSubprogramSources,
                shouldCancel = shouldCancel,
                onProgress = { executedLineCount ->
                    onProgress?.invoke(
                        SimulationAnalysisProgress(
                            stage = SimulationAnalysisProgress.Stage.EXECUTING,
                            completedLines = executedLineCount,
                        ),
                    )
                },
            )
        }
        val executionResult = executionAttempt.getOrNull()
        // Coverage is null when execution failed. The line filter below then keeps every
        // diagnostic.
        val controlFlowCoverage = executionResult?.let { executed ->
            ControlFlowCoverageResolver.from(
                sourceLines = normalizedLines,
                executionResult = executed,
            )
        }
        val controlFlowValidationLines = controlFlowCoverage?.validationRelevant
        val representativeScopes = controlFlowCoverage?.validationScopes

        val parserDiagnostics = CncPreflightValidator(
            target = cncSystem,
        ).validate(
            source = axisMappingNormalizedSource,
            subprogramNames = normalizedSubprogramSources.keys,
            relevantLines = controlFlowValidationLines,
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
                id = diagnostic.diagnosticId,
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
        // Any error ends the analysis with only the start points, so later stages never see a
        // program that failed preflight.
        if (earlyBlockingDiagnostics.isNotEmpty()) {
            return AnalysisResult(
                points = startPoints,
                diagnostics = diagnostics,
            )
        }

        // An execution failure is reported only when validation found no errors. Otherwise the
        // early return above keeps just the validation diagnostics.
        val executionFailure = executionAttempt.exceptionOrNull()
        if (executionFailure != null) {
            // Cancellation caught by runCatching is rethrown here, not turned into a diagnostic.
            // This is reached only when no validation error has already returned.
            if (executionFailure is CancellationException) throw executionFailure
            val failureDiagnostic = when (executionFailure) {
                is ControlFlowExecutor.ExecutionException -> Diagnostic(
                    line = executionFailure.lineNumber,
                    level = DiagnosticLevel.ERROR,
                    text = executionFailure.message ?: "控制流执行失败",
                    id = executionFailure.diagnosticId,
                    source = CncDiagnosticSource.EXECUTION,
                )

                is ExpressionEvaluator.ExpressionException -> Diagnostic(
                    line = executionFailure.lineNumber,
                    level = DiagnosticLevel.ERROR,
                    text = executionFailure.message ?: "表达式执行失败",
                    id = executionFailure.diagnosticId,
                    source = CncDiagnosticSource.EXECUTION,
                )

                else -> Diagnostic(
                    line = 0,
                    level = DiagnosticLevel.ERROR,
                    text = executionFailure.message ?: "表达式执行失败",
                    id = "EXECUTION_EXPRESSION_INVALID",
                    source = CncDiagnosticSource.EXECUTION,
                )
            }
            return AnalysisResult(
                points = startPoints,
                diagnostics = diagnostics + failureDiagnostic,
            )
        }

        val resolvedExecution = executionAttempt.getOrThrow()
        val sourceLines = resolvedExecution.executedLines
            .filterNot { line -> line.text.isBlank() }
            .map { line ->
                SourceLine(
                    lineNumber = line.lineNumber,
                    displayLineNumber = line.displayLineNumber,
                    executionIndex = line.executionIndex,
                    text = line.text,
                    variables = line.variables,
                    isVariableAssignment = line.isVariableAssignment,
                    isControlFlowBoundary = line.isControlFlowBoundary,
                    sourceProgramName = line.sourceProgramName,
                )
            }

        // The raw profile was used for alias rewriting. Path analysis receives the normalized
        // profile.
        val normalizedMillingAxisMapping = millingAxisMapping?.normalized()
        // 西门子程序中出现 $P_UIFR[ 时需要按可设定零点偏移表达式处理。
        val uiframeExpressionSiemens = controller == Controller.SIEMENS &&
            Regex("\\\$P_UIFR\\s*\\[", RegexOption.IGNORE_CASE).containsMatchIn(axisMappingNormalizedSource)
        // 由路径分析按源行填充，随后供执行步骤构建使用。
        val motionTimeByLine = mutableMapOf<Int, Float>()
        return analyzeExecutedLines(
            sourceLines = sourceLines,
            controller = controller,
            machineType = machineType,
            defaultPlane = defaultPlane,
            customArcStepLengthMm = customArcStepLengthMm,
            toolCompensations = toolCompensations,
            millingAxisMapping = normalizedMillingAxisMapping,
            motionTimeByLine = motionTimeByLine,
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
            // Steps and the resolved trace share this grouping, so it is built at most once and
            // only if one of them is read.
            val executionGrouping by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                groupResolvedExecution(
                    executedLines = resolvedExecution.executedLines,
                    lineBoundaries = resolvedExecution.lineBoundaries,
                )
            }
            // This list reads motionTimeByLine when it is first accessed. Because the map was
            // filled during path analysis, the timings are complete by then.
            val resolvedExecutionSteps = DeferredList {
                buildResolvedExecutionSteps(
                    executionGrouping = executionGrouping,
                    pathPoints = analysis.points,
                    nonMotionLineNumbers = analysis.suppressedExecutionLines,
                    motionTimeByLine = motionTimeByLine,
                    system = cncSystem,
                )
            }
            // The steps are passed still deferred. A null result means the path did not fit within
            // the point budget.
            val adaptedPath = adaptGeneratedPathToBudget(
                points = analysis.points,
                executionSteps = resolvedExecutionSteps,
                maximumGeneratedPathPointCount = maximumGeneratedPathPointCount,
            )
            if (adaptedPath == null) {
                // 达到上限时弃用半条路径，避免渲染与回放基于不完整轨迹。
                val sourceLine = analysis.points.lastOrNull()?.sourceLine ?: 0
                return AnalysisResult(
                    points = startPoints,
                    diagnostics = diagnostics + Diagnostic(
                        line = sourceLine,
                        level = DiagnosticLevel.ERROR,
                        text = "生成刀路点超过仿真保护上限：${maximumGeneratedPathPointCount} 个点",
                        id = "PATH_POINT_LIMIT_EXCEEDED",
                        source = CncDiagnosticSource.PATH,
                    ),
                    variables = resolvedExecution.variables,
                    executedBlockCount = resolvedExecution.executedBlockCount,
                    normalizedLines = normalizedLines,
                    parsedLines = parsedLines,
                )
            }
            // One build yields both the instruction list and the lowering trace. The two deferred
            // lists below share it.
            val resolvedInstructions by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                buildResolvedTrace(
                    executionGrouping = executionGrouping,
                    points = adaptedPath.points,
                    system = cncSystem,
                )
            }
            // Duplicates are matched on line, level and text. The id is ignored, so the earlier
            // entry wins, and preflight diagnostics come before path ones. The stable sort keeps
            // their order within the same line and level. Levels sort by enum declaration order.
            analysis.copy(
                points = adaptedPath.points,
                diagnostics = (
                    diagnostics + analysis.diagnostics
                    ).distinctBy { Triple(it.line, it.level, it.text) }
                    .sortedWith(compareBy<Diagnostic> { it.line }.thenBy { it.level }),
                variables = resolvedExecution.variables,
                executedBlockCount = resolvedExecution.executedBlockCount,
                executionSteps = adaptedPath.executionSteps,
                resolvedInstructions = DeferredList {
                    resolvedInstructions.first
                },
                loweringTrace = DeferredList {
                    resolvedInstructions.second
                },
                normalizedLines = normalizedLines,
                parsedLines = parsedLines,
            )
        }
    }
}
