package com.torrotix.android.editor

/**
 * Syntax roles assigned to editor tokens. Colors live in [EditorSyntaxPalette].
 */
enum class EditorSyntaxKind {
    /**
     * EditorSyntaxPalette.defaultArgb holds one entry per constant; add both together.
     */
    PLAIN,
    COMMENT,
    G_COMMAND,
    M_COMMAND,
    SEQUENCE,
    X_COORDINATE,
    Y_COORDINATE,
    Z_COORDINATE,
    FEED,
    SPINDLE,
    TOOL,
    OFFSET,
    OTHER_ADDRESS,
    MACRO,
    NUMBER
}
