/*
 * Groups the line-number sets built by ControlFlowCoverageResolver with the executor's validation
 * scopes, which default to none.
 */
package com.torrotix.android.parser.execution

data class ControlFlowCoverage(
    val executed: Set<Int>,
    val validationRelevant: Set<Int>,
    val activeMain: Set<Int>,
    val validationScopes: List<ControlFlowExecutor.ValidationScope> = emptyList()
)
