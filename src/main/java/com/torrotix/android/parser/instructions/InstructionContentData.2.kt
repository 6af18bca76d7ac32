package com.torrotix.android.parser.instructions

import com.torrotix.android.parser.contract.CncSystem

// Reference texts for CNC instructions, with localized and English variants.
internal object InstructionContentData {
    /**
     * A List, so codes and aliases are not kept unique here.
     */
    val definitions: List<Content>

    /**
     * Title, usage and detail each have an English counterpart field.
     */
    data class Content(
        val code: String,
        val title: String,
        val englishTitle: String,
        val category: String,
        val systems: Set<CncSystem>,
        val supportLevel: InstructionLibrary.SupportLevel,
        val usage: String,
        val englishUsage: String,
        val detail: String,
        val englishDetail: String,
        val aliases: Set<String>
    )
}
