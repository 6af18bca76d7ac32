package com.torrotix.android.parser.instructions

enum class CustomMappingStatus {
    /**
     * No applicable definition or matching token. The line is returned unchanged and omitted from
     * normalizeProgram results.
     */
    NO_MAPPING,
    /** Source and optional next source link are enabled and the final target is supported. */
    MAPPED,
    /** Enabled source has a blank target, so the line is recognized and emptied. */
    RECOGNIZED_ONLY,
    /** Only a disabled mapping exists for the token. It must not silently fall back to another mapping. */
    DISABLED,
    /** One source token has conflicting enabled targets, or an enabled forward link has conflicting or blank targets. */
    CONFLICT,
    /** Following enabled source-to-source links returns to a code already visited on this line. */
    CYCLE,
    /** The chain ends at a code that no built-in instruction definition supports for the system. */
    TARGET_UNSUPPORTED,
}
