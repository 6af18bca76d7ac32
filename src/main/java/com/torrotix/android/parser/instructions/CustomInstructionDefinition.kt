/*
 * Describes one custom instruction rule that maps source codes to a target code for chosen CNC
 * systems, and yields a trimmed, uppercased copy for storage.
 */
package com.torrotix.android.parser.instructions

import com.torrotix.android.parser.contract.CncSystem
import java.util.Locale
import java.util.UUID

data class CustomInstructionDefinition(
    val id: String = UUID.randomUUID().toString(),
    val sourceCodes: Set<String>,
    val targetCode: String = "",
    val title: String = "",
    val contentCategory: String = "auxiliary",
    val systems: Set<CncSystem>,
    val usage: String = "",
    val detail: String = "",
    val isEnabled: Boolean = true
) {
    /**
     * 源代码去首尾空格并转大写，同时清理空条目。
     */
    fun normalized(): CustomInstructionDefinition {
        // Trimming runs before the empty filter and the uppercasing, so " g01 " and "G01" collapse
        // into one entry and blank codes vanish; id, systems and isEnabled are copied unchanged.
        return copy(
            sourceCodes = sourceCodes
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { it.uppercase(Locale.ROOT) }
                .toSet(),
            targetCode = targetCode.trim().uppercase(Locale.ROOT),
            title = title.trim(),
            contentCategory = contentCategory.ifBlank { "auxiliary" },
            usage = usage.trim(),
            detail = detail.trim()
        )
    }
}
