/*
 * Enumerates the six program axis letters A, B, C, U, V and W.
 */
package com.torrotix.android.simulation

enum class MillingProgramAxis {
    A,
    B,
    C,
    U,
    V,
    W,
}
