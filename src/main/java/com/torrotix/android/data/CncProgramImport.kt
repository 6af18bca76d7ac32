/*
 * Turns raw file bytes into import candidates, then into finished imports. prepare checks each
 * extension, decodes the bytes, rejects empty text, picks Siemens for mpf/spf and Fanuc otherwise,
 * and guesses milling or turning only for Siemens files. finalize then needs a caller-chosen
 * machine type whenever any candidate is still undetermined. Problems are collected as bilingual
 * messages rather than thrown.
 */
package com.torrotix.android.data

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Locale

object CncProgramImport {
    val supportedExtensions = setOf(
        "nc", "cnc", "txt", "tap", "min", "iso", "prg", "i", "hnc", "pgm", "wpd", "mpf", "spf"
    )
    /**
     * Turning evidence is a lathe-style G-code, DIAMON/DIAMOF, or a U or W address followed by a
     * number.
     */
    private val turningEvidence = Regex(
        """\b(?:G32|G50|G70|G71|G72|G73|G74|G75|G76|G92|G96|G97|DIAMON|DIAMOF)\b|\b[UW]\s*[-+]?\d""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Milling evidence is G17, a drilling cycle, MCALL or CYCLE81 to CYCLE89, or a Y address
     * followed by a number.
     */
    private val millingEvidence = Regex(
        """\b(?:G17|G81|G82|G83|G84|G85|G86|G87|G88|G89|MCALL|CYCLE8[1-9])\b|\bY\s*[-+]?\d""",
        RegexOption.IGNORE_CASE
    )

    fun supportsFileName(name: String): Boolean {
        // Only the text after the last dot counts, so "a.tar.NC" matches. A name without a dot
        // yields an empty extension, which is not in the set.
        val extension = name.substringAfterLast('.', missingDelimiterValue = "")
            .lowercase(Locale.ROOT)
        return supportedExtensions.contains(extension)
    }

    fun prepare(files: List<Pair<String, ByteArray>>): ImportPreparation {
        val candidates = mutableListOf<ImportedCncCandidate>()
        val failures = mutableListOf<String>()
        files.forEach { (fileName, rawBytes) ->
            val extension = fileName.substringAfterLast('.', missingDelimiterValue = "")
                .lowercase(Locale.ROOT)
            if (!supportsFileName(fileName)) {
                failures += "$fileName: Unsupported CNC file type. / 不支持的 CNC 文件类型。"
                return@forEach
            }
            val content = rawBytes.decodeText()
            if (content == null) {
                failures += "$fileName: Unsupported or malformed text encoding. / 文本编码不受支持或已损坏。"
                return@forEach
            }
            // A file holding only a byte-order mark counts as empty. The mark is also stripped
            // from the stored content.
            if (content.removePrefix("\uFEFF").isBlank()) {
                failures += "$fileName: The CNC file is empty. / CNC 文件为空。"
                return@forEach
            }
            val controller = when (extension) {
                "mpf", "spf" -> Controller.SIEMENS
                else -> Controller.FANUC
            }
            // Fanuc candidates keep a null type, so they always need the caller's machine choice
            // in finalize.
            val machineType = if (controller == Controller.SIEMENS) detectMachineType(content) else null
            candidates += ImportedCncCandidate(
                fileName = fileName,
                content = content.removePrefix("\uFEFF"),
                controller = controller,
                detectedMachineType = machineType
            )
        }
        return ImportPreparation(candidates, failures)
    }

    fun finalize(
        preparation: ImportPreparation,
        unresolvedMachineType: MachineType? = null
    ): List<ImportedCncProgram>? {
        // Returns null rather than throwing when a choice is needed but missing. After this check,
        // requireNotNull is reached only when a choice was given.
        if (preparation.requiresMachineChoice && unresolvedMachineType == null) return null
        return preparation.candidates.map { candidate ->
            ImportedCncProgram(
                fileName = candidate.fileName,
                content = candidate.content,
                controller = candidate.controller,
                machineType = candidate.detectedMachineType ?: requireNotNull(unresolvedMachineType)
            )
        }
    }

    private fun detectMachineType(content: String): MachineType? {
        val turning = turningEvidence.containsMatchIn(content)
        val milling = millingEvidence.containsMatchIn(content)
        // Both kinds of evidence, or neither, leave the type undetermined; e.g. text with G71 and
        // Y10 yields null.
        return when {
            turning && !milling -> MachineType.TURNING
            milling && !turning -> MachineType.MILLING
            else -> null
        }
    }

    // Strict UTF-8 first, then GB18030 as a fallback.
    private fun ByteArray.decodeText(): String? {
        // runCatching turns a missing GB18030 charset into null, so the file is reported as badly
        // encoded.
        return decode(StandardCharsets.UTF_8) ?: runCatching { decode(Charset.forName("GB18030")) }.getOrNull()
    }

    /**
     * REPORT makes the decoder throw on bad bytes instead of substituting characters, so invalid
     * UTF-8 falls through to the next charset.
     */
    private fun ByteArray.decode(charset: Charset): String? = try {
        charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(this))
            .toString()
    } catch (_: CharacterCodingException) {
        null
    }
}
