/*
 * Holds a default ARGB color for every EditorSyntaxKind, plus a separate list of fourteen colors
 * to choose from.
 */
package com.torrotix.android.editor

/**
 * Default syntax colors for each [EditorSyntaxKind].
 */
object EditorSyntaxPalette {
    /**
     * Each of the fifteen EditorSyntaxKind values has a key here, so a lookup by kind finds a
     * color. The literals are written as Long hex with an FF alpha byte and narrowed with toInt,
     * because values above Int.MAX_VALUE are not Int literals in Kotlin.
     */
    val defaultArgb: Map<EditorSyntaxKind, Int> = mapOf(
        EditorSyntaxKind.PLAIN to 0xFF111111.toInt(),
        EditorSyntaxKind.COMMENT to 0xFF16803C.toInt(),
        EditorSyntaxKind.G_COMMAND to 0xFF0A84FF.toInt(),
        EditorSyntaxKind.M_COMMAND to 0xFF0891B2.toInt(),
        EditorSyntaxKind.SEQUENCE to 0xFF64748B.toInt(),
        EditorSyntaxKind.X_COORDINATE to 0xFFD97706.toInt(),
        EditorSyntaxKind.Y_COORDINATE to 0xFF16A34A.toInt(),
        EditorSyntaxKind.Z_COORDINATE to 0xFFDC2626.toInt(),
        EditorSyntaxKind.FEED to 0xFFB45309.toInt(),
        EditorSyntaxKind.SPINDLE to 0xFF4F46E5.toInt(),
        EditorSyntaxKind.TOOL to 0xFFBE185D.toInt(),
        EditorSyntaxKind.OFFSET to 0xFF0F766E.toInt(),
        EditorSyntaxKind.OTHER_ADDRESS to 0xFF475569.toInt(),
        EditorSyntaxKind.MACRO to 0xFF7C3AED.toInt(),
        EditorSyntaxKind.NUMBER to 0xFF6B7280.toInt()
    )

    /**
     * Colors offered for user selection.
     */
    val selectableArgb: List<Int> = listOf(
        0xFF111111.toInt(), 0xFF64748B.toInt(), 0xFF0A84FF.toInt(), 0xFF0891B2.toInt(),
        0xFF16A34A.toInt(), 0xFF16803C.toInt(), 0xFFD97706.toInt(), 0xFFDC2626.toInt(),
        0xFFB45309.toInt(), 0xFF4F46E5.toInt(), 0xFFBE185D.toInt(), 0xFF0F766E.toInt(),
        0xFF7C3AED.toInt(), 0xFF6B7280.toInt()
    )
}
