/*
 * Lists the subprogram names a program calls, at most one per normalized line, in line order with
 * duplicates kept. Each line first loses a leading N block number and a NAME: label. It then goes
 * to the Fanuc rules for Controller.FANUC and to the Siemens rules for every other controller.
 */
package com.torrotix.android.parser.execution

import com.torrotix.android.data.Controller
import com.torrotix.android.parser.common.CncTokenClassifier
import com.torrotix.android.parser.common.NcTextNormalizer
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.instructions.InstructionLibrary

internal object SubprogramReferenceExtractor {
    fun extract(source: String, controller: Controller): List<String> {
        val normalizedLines = NcTextNormalizer().normalize(source, controller)
        return normalizedLines.mapNotNull { line ->
            val text = line.text.trim()
                .replace(Regex("^N\\d+\\s*", RegexOption.IGNORE_CASE), "")
                .replace(Regex("^[A-Z_][A-Z0-9_]*:\\s*", RegexOption.IGNORE_CASE), "")
            if (controller == Controller.FANUC) fanucReference(text) else siemensReference(text)
        }
    }

    private fun fanucReference(line: String): String? {
        // The lookarounds reject M98 inside a longer word or as M980, and the lazy gap takes the
        // first P after it.
        val match = Regex("(?<![A-Z0-9_])M\\s*98(?!\\d).*?P\\s*([A-Z0-9_]+)", RegexOption.IGNORE_CASE).find(line)
            ?: return null
        val value = match.groupValues[1].uppercase()
        // Numeric targets are padded to four digits: P12 gives O0012 and P12345 gives O12345;
        // other targets stay as upper-cased text.
        return value.toIntOrNull()?.let { "O%04d".format(it) } ?: value
    }

    private fun siemensReference(line: String): String? {
        val text = line.trim().uppercase()
        if (text.isBlank()) return null
        Regex("^CALL\\s+\\\"?([A-Z_][A-Z0-9_]*)\\\"?", RegexOption.IGNORE_CASE).find(text)
            ?.let { return acceptedSiemensName(it.groupValues[1]) }
        Regex("^MCALL\\s+([A-Z_][A-Z0-9_]*)(?:\\s*\\(.*\\))?\\s*$", RegexOption.IGNORE_CASE).matchEntire(text)
            ?.let { return acceptedSiemensName(it.groupValues[1]) }
        // L-number calls such as L123 P3 return L123 directly, skipping the name filter, and the
        // repeat count is ignored.
        Regex("^(L\\d{1,7})(?:\\s+P\\s*=?\\s*\\d+)?\\s*$", RegexOption.IGNORE_CASE).matchEntire(text)
            ?.let { return it.groupValues[1].uppercase() }
        // This rule also matches a lone MCALL, which acceptedSiemensName rejects.
        Regex("^([A-Z_][A-Z0-9_]*)(?:\\s*\\(.*\\))?(?:\\s+P\\s*=?\\s*\\d+)?\\s*$", RegexOption.IGNORE_CASE).matchEntire(text)
            ?.let { return acceptedSiemensName(it.groupValues[1]) }
        return null
    }

    private fun acceptedSiemensName(rawName: String): String? {
        val name = rawName.uppercase()
        // Cycle calls, expression functions and keywords known to either Siemens system are not
        // subprograms.
        if (name.startsWith("CYCLE") || name.startsWith("HOLES") || name == "MCALL") return null
        if (name in CncTokenClassifier.expressionFunctions) return null
        listOf(CncSystem.SIEMENS_MILLING, CncSystem.SIEMENS_TURNING).forEach { system ->
            if (InstructionLibrary.recognizeKeyword(name, system) is InstructionLibrary.Recognition.Known) return null
        }
        return name
    }
}
