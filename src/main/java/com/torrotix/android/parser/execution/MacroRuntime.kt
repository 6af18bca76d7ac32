/*
 * Keeps macro variables under upper-cased names in insertion order and evaluates expressions
 * against them. Each write raises snapshotDirty only when content really changes, so snapshot
 * rebuilds a MacroSnapshot at most once per batch of changes. One ExpressionEvaluator over the
 * live map is reused until another CncSystem is asked for.
 */
package com.torrotix.android.parser.execution

import com.torrotix.android.parser.contract.CncSystem

internal class MacroRuntime(initialValues: Map<String, Double> = emptyMap()) {
    private val values = LinkedHashMap<String, Double>().apply {
        initialValues.forEach { (name, value) -> put(name.uppercase(), value) }
    }
    private var snapshotDirty = false
    private var cachedSnapshot: Map<String, Double> = MacroSnapshot(values)
    private var cachedEvaluator: ExpressionEvaluator? = null
    private var evaluatorSystem: CncSystem? = null

    fun evaluate(expression: String, system: CncSystem, lineNumber: Int = 0): Double =
        evaluator(system).evaluate(expression, lineNumber)

    /**
     * Frame reads are rewritten first, and the variable is stored only after evaluation succeeds,
     * so a throwing expression leaves it unchanged.
     */
    fun assign(name: String, expression: String, system: CncSystem, lineNumber: Int = 0): Double =
        evaluate(
            expression = resolveReleasedFrameReferences(expression, system, lineNumber),
            system = system,
            lineNumber = lineNumber,
        ).also { value -> set(name, value) }

    fun resolveReleasedFrameReferences(expression: String, system: CncSystem, lineNumber: Int = 0): String =
        if (system.isSiemens && expression.contains("\$P_UIFR", ignoreCase = true)) {
            // On Siemens, each $P_UIFR[slot, axis, TR|FI|RT] read becomes the literal 0.0 once its
            // slot evaluates to a whole number: "$P_UIFR[1,X,TR]+5" becomes "0.0+5", while a slot
            // of 1.5 throws.
            releasedFrameRead.replace(expression) { match ->
                val slot = evaluate(match.groupValues[1], system, lineNumber)
                if (!slot.isFinite() || slot != kotlin.math.floor(slot)) {
                    throw ExpressionEvaluator.ExpressionException(lineNumber, "EXECUTION_EXPRESSION_INVALID", "无法解析表达式")
                }
                "0.0"
            }
        } else {
            expression
        }

    fun set(name: String, value: Double) {
        val key = name.uppercase()
        // A missing key compares unequal to any value, so a new name always marks the snapshot
        // dirty.
        if (values[key] != value) {
            values[key] = value
            snapshotDirty = true
        }
    }
    fun value(name: String): Double? = values[name.uppercase()]
    fun snapshot(): Map<String, Double> {
        if (snapshotDirty) {
            cachedSnapshot = MacroSnapshot(values)
            snapshotDirty = false
        }
        return cachedSnapshot
    }

    fun replaceAll(replacement: Map<String, Double>) {
        val normalized = LinkedHashMap<String, Double>().apply {
            replacement.forEach { (name, value) -> put(name.uppercase(), value) }
        }
        // LinkedHashMap equality ignores order, so a replacement that only reorders names keeps
        // the old order.
        if (values != normalized) {
            values.clear()
            values.putAll(normalized)
            snapshotDirty = true
        }
    }

    fun clear() {
        if (values.isNotEmpty()) {
            values.clear()
            snapshotDirty = true
        }
    }

    /**
     * Snapshot keys must be upper-cased; a name absent from the snapshot is removed from the live
     * map.
     */
    fun restore(names: Collection<String>, snapshot: Map<String, Double>) {
        names.forEach { name ->
            val key = name.uppercase()
            val value = snapshot[key]
            if (value != null) set(key, value)
            else if (values.remove(key) != null) snapshotDirty = true
        }
    }

    private fun evaluator(system: CncSystem): ExpressionEvaluator {
        if (cachedEvaluator == null || evaluatorSystem != system) {
            evaluatorSystem = system
            // The evaluator gets the live values map, not a snapshot.
            cachedEvaluator = ExpressionEvaluator(values, system, true)
        }
        return cachedEvaluator!!
    }

    private companion object {
        /**
         * Group 1 captures the slot expression up to the first comma or closing bracket; the axis
         * and TR/FI/RT groups are matched but not used.
         */
        val releasedFrameRead = Regex(
            """\${'$'}P_UIFR\s*\[\s*([^,\]]+)\s*,\s*([XYZABCUVW])\s*,\s*(TR|FI|RT)\s*]""",
            RegexOption.IGNORE_CASE,
        )
    }
}
