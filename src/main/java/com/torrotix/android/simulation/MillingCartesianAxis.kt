/*
 * Enumerates the three Cartesian axes X, Y and Z.
 */
package com.torrotix.android.simulation

enum class MillingCartesianAxis {
    X,
    Y,
    Z,
}
