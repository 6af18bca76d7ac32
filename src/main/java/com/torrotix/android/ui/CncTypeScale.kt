package com.torrotix.android.ui

import androidx.compose.ui.unit.sp

/**
 * Font sizes in sp. The lower-case and _XSAIIZE names are the same steps under the spellings
 * callers use; the JVM names keep their getters apart from the capitals'.
 */
object CncTypeScale {
    val S = 13.sp
    val M = 15.sp
    val L = 17.sp
    val XL = 20.sp
    val XXL = 24.sp
    val kpiValue = 15.sp
    @get:JvmName("s") val s = S
    @get:JvmName("m") val m = M
    @get:JvmName("l") val l = L
    @get:JvmName("xl") val xl = XL
    val L_XSAIIZE = L
    val XL_XSAIIZE = XL
    val m_XSAIIZE = M
}
