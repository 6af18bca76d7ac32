/*
 * Lists the two machine types that imported programs and candidates carry.
 */
package com.torrotix.android.data

enum class MachineType { MILLING, TURNING }
