/*
 * Recognizes one block as a programmable mirror command. A cheap text filter runs first, then
 * CommonWordParser splits the block into words. Each word is checked for a mode word that fits the
 * system family: G51.1 or G50.1 for non-Siemens systems, and the MIRROR or AMIRROR keyword for
 * Siemens. The remaining words are checked as X/Y/Z axis values. It returns null when no mode word
 * is present and throws IllegalArgumentException when a block that has a mode is malformed.
 */
package com.torrotix.android.parser.common

import com.torrotix.android.parser.contract.CncSystem

object ProgrammableMirrorSyntax {
    data class Command(
        val mode: Mode,
        val axes: Map<String, String>,
    )

    enum class Mode {
        FANUC_ENABLE,
        FANUC_CANCEL,
        SIEMENS_REPLACE,
        SIEMENS_APPEND,
    }

    fun parse(text: String, system: CncSystem): Command? {
        // Text with neither "MIRROR" (which AMIRROR also contains) nor both a G and a dot cannot
        // hold any mode word, so word parsing is skipped.
        if (!text.contains("MIRROR", ignoreCase = true) &&
            !(text.contains('G', ignoreCase = true) && text.contains('.'))
        ) return null
        val words = CommonWordParser().parseWords(text)
        val recognizedModes = words.mapNotNull { word -> parseMode(system, word) }
        if (recognizedModes.isEmpty()) return null
        // Two mode words in one block, such as "G51.1 G50.1", make the block invalid rather than
        // picking one.
        if (recognizedModes.size != 1) parseInvalid()
        // Every non-whitespace character must belong to a parsed word.
        val recognizedSpans = BooleanArray(text.length) { text[it].isWhitespace() }
        val axes = LinkedHashMap<String, String>()
        words.forEachIndexed { index, word ->
            for (offset in word.start until word.end) recognizedSpans[offset] = true
            if (parseMode(system, word) != null) return@forEachIndexed
            // Only address words may follow; a G90 or G91 word is skipped, but only on
            // FANUC_MILLING.
            val address = word.kind as? CommonWordParser.Kind.Address
                ?: if (word.kind is CommonWordParser.Kind.GCode &&
                    system == CncSystem.FANUC_MILLING &&
                    word.kind.value in setOf(90.0, 91.0)
                ) return@forEachIndexed else parseInvalid()
            // A sequence number such as "N10" is ignored only when it is the first word.
            if (index == 0 && address.letter == "N" && word.rawText.matches(Regex("N[0-9]+", RegexOption.IGNORE_CASE))) {
                return@forEachIndexed
            }
            val value = address.value
            // Each axis may appear at most once and needs a non-empty value, so "G51.1 X0 X1"
            // throws.
            if (address.letter !in setOf("X", "Y", "Z") || value.isNullOrEmpty() || axes.containsKey(address.letter)) parseInvalid()
            axes[address.letter] = value
        }
        if (recognizedSpans.any { !it }) parseInvalid()
        // Only Siemens MIRROR may stand without axes, so a bare "MIRROR" gives SIEMENS_REPLACE
        // with an empty map.
        if (axes.isEmpty() && recognizedModes.single() != Mode.SIEMENS_REPLACE) parseInvalid()
        return Command(recognizedModes.single(), axes)
    }

    /**
     * G51.1 on a Siemens system yields null here, so it then counts as an invalid non-address
     * word.
     */
    private fun parseMode(system: CncSystem, word: CommonWordParser.ParsedWord): Mode? = when (val kind = word.kind) {
        is CommonWordParser.Kind.GCode -> if (system.isSiemens) null else when (kind.value) {
            51.1 -> Mode.FANUC_ENABLE
            50.1 -> Mode.FANUC_CANCEL
            else -> null
        }
        is CommonWordParser.Kind.Keyword -> if (!system.isSiemens) null else when (kind.value) {
            "MIRROR" -> Mode.SIEMENS_REPLACE
            "AMIRROR" -> Mode.SIEMENS_APPEND
            else -> null
        }
        else -> null
    }

    private fun parseInvalid(): Nothing = throw IllegalArgumentException("镜像指令须独立成段，使用明确且有效的 X/Y/Z 轴表达式。")
}
