/*
 * Names the categories a ResolvedInstruction can take, from line boundaries and motions to
 * comments.
 */
package com.torrotix.android.simulation

enum class ResolvedInstructionKind {
    LINE_BOUNDARY,
    MOTION,
    CYCLE,
    MACRO_ASSIGN,
    MODAL_CHANGE,
    CONTROL,
    COMMENT,
}
