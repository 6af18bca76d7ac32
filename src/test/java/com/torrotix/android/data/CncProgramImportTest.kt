/*
 * Checks CncProgramImport's two steps: prepare decodes named byte arrays into candidates or
 * failure messages, and finalize turns the candidates into programs once a machine type is known.
 * The tests cover decoding order, extension checks, controller choice by extension, and
 * machine-type detection from the program text.
 */
package com.torrotix.android.data

import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CncProgramImportTest {
    @Test
    fun decodesUtf8ThenGb18030AndChecksExtensions() {
        val chinese = "O1000 (外径粗车)\nG71 U1 R0.5"
        // The inputs cover UTF-8 with a BOM, GB18030, plain ASCII, an unsupported extension, no
        // extension, whitespace only, and a BOM with a newline.
        val preparation = CncProgramImport.prepare(
            listOf(
                "a.NC" to ("\uFEFF" + chinese).toByteArray(Charsets.UTF_8),
                "b.txt" to chinese.toByteArray(Charset.forName("GB18030")),
                "c.MPF" to "G0 X10 Z2\nCYCLE95".toByteArray(),
                "d.docx" to "G0".toByteArray(),
                "noext" to "G0".toByteArray(),
                "e.spf" to " \n".toByteArray(),
                "f.nc" to "\uFEFF\n".toByteArray(),
            ),
        )
        // The BOM is stripped, and the GB18030 bytes decode to the same text once they do not
        // decode as UTF-8.
        assertEquals(listOf(chinese, chinese), preparation.candidates.take(2).map { it.content })
        // The .NC and .txt files get one controller and the .MPF file another, regardless of the
        // extension's case.
        assertEquals(
            listOf(Controller.FANUC, Controller.FANUC, Controller.SIEMENS),
            preparation.candidates.map { it.controller },
        )
        // Fanuc files are never detected; the Siemens one has no evidence either way.
        assertEquals(listOf(null, null, null), preparation.candidates.map { it.detectedMachineType })
        // Each failure message starts with its file name before the first colon, and failures keep
        // input order.
        assertEquals(listOf("d.docx", "noext", "e.spf", "f.nc"), preparation.failures.map { it.substringBefore(':') })
        // Whitespace-only text and a BOM with a newline both count as empty.
        assertTrue(preparation.failures.takeLast(2).all { it.contains("empty") })
        // The extension check ignores case and needs a dot, so a bare "hnc" is refused.
        assertTrue(CncProgramImport.supportsFileName("X.Hnc"))
        assertFalse(CncProgramImport.supportsFileName("hnc"))

        // Without a machine type for any candidate, finalize returns null.
        assertNull(CncProgramImport.finalize(preparation))
        val programs = CncProgramImport.finalize(preparation, MachineType.MILLING)!!
        // Extensions come out in lower case.
        assertEquals(listOf("nc", "txt", "mpf"), programs.map { it.fileExtension })
    }

    @Test
    fun siemensMachineTypeComesFromItsEvidence() {
        fun detect(text: String) = CncProgramImport.prepare(listOf("p.mpf" to text.toByteArray())).candidates.single().detectedMachineType
        assertEquals(MachineType.TURNING, detect("DIAMON\nG0 X20 Z2"))
        assertEquals(MachineType.MILLING, detect("G17 G0 X0 Y0"))
        // When the text gives evidence both ways, no type is detected.
        assertNull(detect("G17 DIAMON"))
        // 0x81 followed by a space is invalid in both UTF-8 and GB18030, so the failure reports
        // the encoding.
        val bad = CncProgramImport.prepare(listOf("x.nc" to byteArrayOf(0x81.toByte(), 0x20)))
        assertTrue(bad.failures.single().contains("encoding"))
    }
}
