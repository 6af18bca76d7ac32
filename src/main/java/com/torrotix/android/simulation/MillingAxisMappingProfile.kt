/*
 * Defines how milling program axes map onto Cartesian axes, with optional alias names. Each axis
 * entry comes from an override map or falls back to a built-in standard table. normalized() fills
 * in every axis and normalizes each entry. validationMessages() then checks the aliases of the
 * normalized entries. The repository relies on that check to decide whether a profile may be
 * saved.
 */
package com.torrotix.android.simulation

data class MillingAxisMappingProfile(
    val entries: Map<MillingProgramAxis, MillingAxisMappingEntry> = standardEntries
) {
    /**
     * Looks in the supplied map first and then in the standard table; getValue throws
     * NoSuchElementException if the axis is in neither.
     */
    fun entry(axis: MillingProgramAxis): MillingAxisMappingEntry = entries[axis] ?: standardEntries.getValue(axis)

    /**
     * Builds a map keyed by every enum axis, so a partial override map comes back complete, with
     * each entry passed through its own normalized().
     */
    fun normalized(): MillingAxisMappingProfile = copy(
        entries = MillingProgramAxis.entries.associateWith { axis -> entry(axis).normalized() }
    )

    /**
     * An empty list means the profile is acceptable; each problem adds one human-readable message
     * naming the axis or alias.
     */
    fun validationMessages(): List<String> {
        // Aliases may not equal any of these single-letter address words; longer aliases never hit
        // this set.
        val reserved = setOf(
            "A", "B", "C", "U", "V", "W", "X", "Y", "Z", "G", "M", "N", "O", "F", "S", "T", "D",
            "H", "I", "J", "K", "P", "Q", "R", "L"
        )
        val seen = mutableMapOf<String, MillingProgramAxis>()
        return buildList {
            MillingProgramAxis.entries.forEach { axis ->
                val alias = entry(axis).normalized().alias
                // An empty alias means the axis has no alias, so it is not checked.
                if (alias.isEmpty()) return@forEach
                // Case-sensitive after normalization: for example "X2" passes but "2X" fails, and
                // a nine-character name fails the length limit.
                if (!alias.matches(Regex("^[A-Z][A-Z0-9_]{0,7}$"))) {
                    add("${axis.name} 轴替代名必须由字母开头，并只包含字母、数字或下划线（最多 8 位）")
                    return@forEach
                }
                if (alias in reserved) {
                    add("$alias 是保留地址，不能作为 ${axis.name} 轴替代名")
                    return@forEach
                }
                // put returns the axis that previously held this alias, so a clash is reported
                // against the most recent earlier owner.
                seen.put(alias, axis)?.let { previous ->
                    add("替代名 $alias 同时用于 ${previous.name} 轴和 ${axis.name} 轴")
                }
            }
        }
    }

    companion object {
        /**
         * Pairs A and U with X, B and V with Y, and C and W with Z, giving only the target to each
         * entry.
         */
        private val standardEntries: Map<MillingProgramAxis, MillingAxisMappingEntry> = mapOf(
            MillingProgramAxis.A to MillingAxisMappingEntry(MillingCartesianAxis.X),
            MillingProgramAxis.B to MillingAxisMappingEntry(MillingCartesianAxis.Y),
            MillingProgramAxis.C to MillingAxisMappingEntry(MillingCartesianAxis.Z),
            MillingProgramAxis.U to MillingAxisMappingEntry(MillingCartesianAxis.X),
            MillingProgramAxis.V to MillingAxisMappingEntry(MillingCartesianAxis.Y),
            MillingProgramAxis.W to MillingAxisMappingEntry(MillingCartesianAxis.Z)
        )

        /**
         * Built from the default constructor argument, so its entries are exactly the standard
         * table.
         */
        val Standard = MillingAxisMappingProfile()
    }
}
