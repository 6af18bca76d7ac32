/*
 * Copies a map of macro values into parallel name and number arrays, so later changes to the
 * source map do not show through.
 */
package com.torrotix.android.parser.execution

import java.util.LinkedHashSet
import kotlin.LazyThreadSafetyMode

/** 不可变的宏变量快照视图。 */
internal class MacroSnapshot(values: Map<String, Double>) : AbstractMap<String, Double>() {
    private val names = values.keys.toTypedArray()
    private val numbers = DoubleArray(names.size) { index -> values[names[index]] ?: 0.0 }
    /**
     * Built on first access with no synchronization, in the same order as names.
     */
    private val entriesSet by lazy(LazyThreadSafetyMode.NONE) {
        names.indices.mapTo(LinkedHashSet()) { index ->
            SnapshotEntry(names[index], numbers[index])
        }
    }

    override val size: Int get() = names.size
    override val entries: Set<Map.Entry<String, Double>> get() = entriesSet
    override fun containsKey(key: String): Boolean = super.containsKey(key)
    override fun containsValue(value: Double): Boolean = super.containsValue(value)
    /**
     * Linear, case-sensitive scan, so callers must pass upper-cased names as MacroRuntime stores
     * them.
     */
    override fun get(key: String): Double? {
        for (index in names.indices) {
            if (names[index] == key) return numbers[index]
        }
        return null
    }

    override fun getOrDefault(key: String, defaultValue: Double): Double = super.getOrDefault(key, defaultValue)

    private data class SnapshotEntry(
        override val key: String,
        override val value: Double,
    ) : Map.Entry<String, Double>
}
