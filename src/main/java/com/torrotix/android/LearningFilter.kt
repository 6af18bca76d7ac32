/*
 * Defines the instruction-library filter choices, each with a bilingual label and a test on a
 * definition's supported systems.
 */
package com.torrotix.android

import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.instructions.InstructionLibrary

internal enum class LearningFilter {
    ALL,
    FANUC_MILLING,
    FANUC_TURNING,
    SIEMENS_MILLING,
    SIEMENS_TURNING;

    /**
     * Each case hands an English and a Chinese string to language.text for the shown label.
     */
    fun label(language: AppLanguage): String = when (this) {
        ALL -> language.text("All", "全部")
        FANUC_MILLING -> language.text("FANUC Milling", "FANUC 铣削")
        FANUC_TURNING -> language.text("FANUC Turning", "FANUC 车削")
        SIEMENS_MILLING -> language.text("SIEMENS Milling", "SIEMENS 铣削")
        SIEMENS_TURNING -> language.text("SIEMENS Turning", "SIEMENS 车削")
    }

    /**
     * ALL keeps every definition; each other case keeps one only when its systems contain the
     * matching CncSystem.
     */
    fun accepts(definition: InstructionLibrary.Definition): Boolean = when (this) {
        ALL -> true
        FANUC_MILLING -> CncSystem.FANUC_MILLING in definition.systems
        FANUC_TURNING -> CncSystem.FANUC_TURNING in definition.systems
        SIEMENS_MILLING -> CncSystem.SIEMENS_MILLING in definition.systems
        SIEMENS_TURNING -> CncSystem.SIEMENS_TURNING in definition.systems
    }
}
