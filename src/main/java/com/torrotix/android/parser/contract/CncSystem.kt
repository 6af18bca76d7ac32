package com.torrotix.android.parser.contract

/**
 * CNC system identifier.
 */
enum class CncSystem {
    /** Fanuc milling */
    FANUC_MILLING,
    /** Fanuc turning */
    FANUC_TURNING,
    /** Siemens milling */
    SIEMENS_MILLING,
    /** Siemens turning */
    SIEMENS_TURNING;

    /**
     * True for both Siemens variants; the resolver uses it to choose the normalizer controller.
     */
    val isSiemens: Boolean
        get() = this == SIEMENS_MILLING || this == SIEMENS_TURNING

    val isTurning: Boolean
        get() = this == FANUC_TURNING || this == SIEMENS_TURNING
}
