package com.torrotix.android.simulation

import com.torrotix.android.parser.execution.ControlFlowExecutor

class BasicGCodeAnalyzer {

    /**
     * A corner built from only its two vectors has a null center and clockwise set to false.
     */
    private data class ResolvedCorner(
        val first: CornerVector,
        val second: CornerVector,
        val center: CornerVector? = null,
        val clockwise: Boolean = false,
    )

    private data class ResolvedExecutionGrouping(
        val linesByExecution: Map<Int, List<ControlFlowExecutor.ExecutedLine>>,
        val boundariesByExecution: Map<Int, ControlFlowExecutor.LineBoundary>,
        val executionIndices: List<Int>,
    )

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
     * Sealed, so a `when` over an offset curve must handle both the line and circle forms.
     */
    private sealed class OffsetCurve {
        data class Line(val point: CornerVector, val direction: CornerVector) : OffsetCurve()
        data class Circle(val center: CornerVector, val radius: Double) : OffsetCurve()
    }

}
