/*
 * Runs CncPreflightValidator over short programs and compares the line and id of each diagnostic.
 * It then stores custom instruction mappings and resolves a program with them, checking the
 * rewritten text and each line's status.
 */
package com.torrotix.android.parser

import androidx.test.core.app.ApplicationProvider
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.parser.instructions.CustomInstructionRepository
import com.torrotix.android.parser.instructions.CustomInstructionResolver
import com.torrotix.android.parser.instructions.CustomMappingStatus
import com.torrotix.android.parser.validation.CncPreflightValidator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreflightAndCustomInstructionTest {
    /**
     * Keeps only the line and id of each diagnostic, in the validator's order, as "line:ID".
     */
    private fun ids(system: CncSystem, source: String) =
        CncPreflightValidator(system).validate(source).map { "${it.line}:${it.diagnosticId}" }

    @Test
    fun preflightReportsFanucAndSiemensFaults() {
        assertEquals(emptyList<String>(), ids(CncSystem.FANUC_MILLING, "O1000\nG90 G54 G00 X0 Y0\nS1000 M03\nG01 X5 Y5 F100\nM30"))
        // RND=2 raises two diagnostics on one line, and the G123 after M30 raises none, so nothing
        // past M30 is reported.
        assertEquals(
            listOf(
                "4:FANUC_MILLING_CYCLE_FEED_REQUIRED", "5:FANUC_SIEMENS_CORNER_TRANSITION_UNSUPPORTED",
                "5:COMMON_INSTRUCTION_UNSUPPORTED", "6:FANUC_COMMENT_PAREN_UNPAIRED", "7:FANUC_GOTO_TARGET_MISSING",
                "8:COMMON_G_CODE_UNSUPPORTED",
            ),
            ids(CncSystem.FANUC_MILLING, "O1000\nG90 G54 G00 X0 Y0\nS1000 M03\nG81 X10 Y10 Z-5 R2\nG01 X5 Y5 RND=2 F100\nG01 X1 (COMMENT\nGOTO 50\nG123 X1\nM30\nG123"),
        )
        // GOTOF looks forward, so a label that comes earlier gives an invalid direction; TURN
        // without its = is flagged, as is ABS[1] with square brackets.
        assertEquals(
            listOf(
                "2:SIEMENS_COMMENT_PAREN_UNSUPPORTED", "2:COMMON_INSTRUCTION_UNSUPPORTED", "4:SIEMENS_GOTOF_DIRECTION_INVALID",
                "5:SIEMENS_TURN_EQUALS_REQUIRED", "6:SIEMENS_ABS_DELIMITER_INVALID",
            ),
            ids(CncSystem.SIEMENS_MILLING, "DEF INT A\nG0 X0 Y0 (COMMENT)\nLABEL1:\nGOTOF LABEL1\nG2 X10 Y0 I5 TURN\nA=ABS[1]\nM30"),
        )
    }

    @Test
    fun customInstructionsPersistAndResolve() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val mill = setOf(CncSystem.FANUC_MILLING)
        CustomInstructionRepository(context).apply {
            // Source codes are trimmed and matched regardless of case, and the target comes out
            // upper case: G500 X1 F100 becomes G01 X1 F100.
            upsert(CustomInstructionDefinition(id = "a", sourceCodes = setOf(" g500 "), targetCode = "g01", systems = mill))
            // An empty target blanks the line and reports it as recognized only.
            upsert(CustomInstructionDefinition(id = "b", sourceCodes = setOf("M200"), targetCode = "", systems = mill))
            upsert(CustomInstructionDefinition(id = "c", sourceCodes = setOf("M300"), targetCode = "M301", systems = mill))
            // c and d map into each other, so M300 is left as it is and reported as a cycle.
            upsert(CustomInstructionDefinition(id = "d", sourceCodes = setOf("M301"), targetCode = "M300", systems = mill))
            // M999 is not a supported target, so the line stays as written.
            upsert(CustomInstructionDefinition(id = "e", sourceCodes = setOf("M400"), targetCode = "M999", systems = mill))
            upsert(CustomInstructionDefinition(id = "f", sourceCodes = setOf("M500"), targetCode = "M03", systems = mill))
            setEnabled("f", false)
        }
        // A new repository reads all six definitions back, the disabled one included.
        val definitions = CustomInstructionRepository(context).definitions.value
        assertEquals(6, definitions.size)
        val (text, results) = CustomInstructionResolver.normalizeProgram(
            "G500 X1 F100\nM200\nM300\nM400\nM500\nG5000 X2", CncSystem.FANUC_MILLING, definitions,
        )
        // G5000 is untouched and has no result, so G500 matches only the whole word.
        assertEquals("G01 X1 F100\n\nM300\nM400\nM500\nG5000 X2", text)
        assertEquals(
            listOf(
                1 to CustomMappingStatus.MAPPED, 2 to CustomMappingStatus.RECOGNIZED_ONLY, 3 to CustomMappingStatus.CYCLE,
                4 to CustomMappingStatus.TARGET_UNSUPPORTED, 5 to CustomMappingStatus.DISABLED,
            ),
            results.map { it.line to it.status },
        )
        // Every definition is limited to FANUC_MILLING, so another system finds no mapping.
        assertEquals(CustomMappingStatus.NO_MAPPING, CustomInstructionResolver.resolveLine("G500", CncSystem.SIEMENS_MILLING, definitions).status)
    }
}
